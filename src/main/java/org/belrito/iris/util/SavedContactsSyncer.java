/*
 * Refreshes a locally stored copy of enterprise directory contacts once the cached copy is older
 * than a configured interval. syncSavedContacts checks the home screen's sync state and the last
 * sync time, then fetchDirectoryContacts starts a wildcard search over the sub-directory types and
 * keeps its pager. The DirectorySearchListener callbacks gather each page into savedContacts and
 * request the next page until the pager runs out or the size limit applies, and then
 * saveContactsToDatabase stores the result and records the sync time. The home screen's contact
 * sync state is 1 while a search runs and is set back to 0 when it ends, fails or has nothing to
 * search.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.DirectoryContact;
import com.multimedia.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.DirectoryManager;
import org.belrito.iris.core.SessionManager;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.listener.DirectorySearchListener;

public class SavedContactsSyncer implements DirectorySearchListener {
    private List<DirectoryType> directoryTypes;
    private DirectoryManager.SearchPager searchPager;
    private ArrayList<DirectoryContact> savedContacts = new ArrayList<DirectoryContact>();
    private HomeScreenActivity homeScreenActivity;
    /**
     * Upper bound on how many directory contacts are cached; it starts from a resource value and
     * the server config may override it.
     */
    public int maxEnterpriseContact;
    public long cacheIntervalSeconds;

    public SavedContactsSyncer(HomeScreenActivity activity) {
        homeScreenActivity = activity;
        // Resource defaults are read first so they stay in effect when the config is absent or a
        // value fails to parse.
        maxEnterpriseContact = activity.getResources().getInteger(R.integer.savedContactCachelimit);
        cacheIntervalSeconds = activity.getResources().getInteger(R.integer.savedContactCacheInterval);

        ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            // One try covers both parses, so if the limit is not a number the interval parse is
            // skipped and the interval keeps its resource default too.
            try
            {
                if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCachedLimit())) {
                    maxEnterpriseContact = Integer.parseInt(configDetailsBean.getSavedContactCachedLimit());
                }
                if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCacheInterval())) {
                    cacheIntervalSeconds = Long.parseLong(configDetailsBean.getSavedContactCacheInterval());
                }
            } catch (Exception e) {
                Logger.error("SyncDirectorySavedContacts", "Error while parse", e);
            }
        }

        Logger.debug("SyncDirectorySavedContacts", "Cache contact limit " + maxEnterpriseContact);
        Logger.debug("SyncDirectorySavedContacts", "Cache contact interval " + cacheIntervalSeconds);
    }

    public void syncSavedContacts() {
        // State 1 means a search started by fetchDirectoryContacts is still running; returning
        // here keeps a second search from appending into the same savedContacts list.
        if(homeScreenActivity.getContactSyncState() == 1) {
            Logger.debug("SyncDirectorySavedContacts", "Contact sync in progress");
            return;
        }

        long lastSyncTime = PhoneUtil.getSavedContactSyncTime();

        // The interval is in seconds and the clock is in milliseconds, e.g. an interval of 3600
        // with a last sync 4,000,000 ms ago gives 4,000,000 > 3,600,000 and triggers a refetch; a
        // stored time of 0 means no sync was recorded yet.
        if (System.currentTimeMillis() - lastSyncTime > cacheIntervalSeconds * 1000 || lastSyncTime == 0) {
            Logger.debug("SyncDirectorySavedContacts", "Delete and re-fetch cache contacts");
            savedContacts.clear();

            directoryTypes = DirectoryManager.getInstance().getSubDirectoryTypes();

            Logger.debug("SyncDirectorySavedContacts", "subdirectory types :: " + directoryTypes.size() );
            fetchDirectoryContacts();

            // This runs as soon as fetchDirectoryContacts returns, not when the paged search
            // finishes.
            DirectoryManager.getInstance().clearCachedContacts();
        }
    }

    public void fetchDirectoryContacts() {
        // Without a logged-in user no search starts and the sync state is left as it was.
        if (SessionManager.getInstance().getLoggedInUser() == null) { //not login no need go further
            return;
        }

        // With no sub-directory types, the state is reset to 0 so a later syncSavedContacts is not
        // blocked.
        if(directoryTypes.size() > 0) {
            homeScreenActivity.setContactSyncState(1);
            Logger.debug("SyncDirectorySavedContacts", "Set Contact sync state to progress");

            Logger.debug("SyncDirectorySavedContacts", "Get directory contacts for all directory type ");
            DirectoryManager.getInstance().searchDirectories(3, "*", directoryTypes,
                    this,
                    false,
                    0);

            // The same id 3 passed to searchDirectories is used here; the callbacks read totals,
            // fetched counts and paging from this pager.
            searchPager = DirectoryManager.getInstance().getSearchPager(3);
        } else {
            directoryTypes = null;
            homeScreenActivity.setContactSyncState(0);
            Logger.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");
        }

    }

    /**
     * Always clears the sync state and records the sync time, so even an empty result waits a full
     * interval before the next refetch; the boolean records whether any contacts were stored.
     */
    private void saveContactsToDatabase() {
        homeScreenActivity.setContactSyncState(0);
        Logger.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");

        if (savedContacts != null && savedContacts.size() > 0) {
            Logger.debug("SyncDirectorySavedContacts", "Search completed add to database " + savedContacts.size());

            // The collected contacts are copied, removed from storage and then added back, after
            // which both lists are emptied.
            ArrayList<DirectoryContact> contactToSave = new ArrayList<DirectoryContact>(savedContacts);
            DirectoryManager.getInstance().removeSavedContacts(contactToSave);

            DirectoryManager.getInstance().addSavedContacts(contactToSave);

            PhoneUtil.putLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
            PhoneUtil.putBoolean("savedEnterpriseContactSynced", true);
            savedContacts.clear();
            contactToSave.clear();
        } else {
            PhoneUtil.putLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
            PhoneUtil.putBoolean("savedEnterpriseContactSynced", false);
        }
    }


    /**
     * Saves only when the pager reports no further pages; the list argument is not used because
     * each page was already gathered in onSearchUpdated.
     */
    @Override
    public synchronized void onSearchCompleted(ArrayList<DirectoryContact> contactToSave, String name) {
        Logger.debug("SyncDirectorySavedContacts", "onSearchCompleted " + name);
        // A finishing or destroyed home screen gets no save, and the sync state stays as it was.
        if (homeScreenActivity == null || homeScreenActivity.isFinishing() || homeScreenActivity.isActivityDestroyed()) {
            return;
        }

        if (!searchPager.hasMore()) {
            saveContactsToDatabase();
        }
    }

    @Override
    public void onSearchCancelled(ArrayList<DirectoryContact> contacts, String name) {
    }

    /**
     * Called once per page; requesting the next page at the end drives the loop until the pager
     * has no more.
     */
    @Override
    public void onSearchUpdated(ArrayList<DirectoryContact> contacts, String name, DirectoryType directoryType, int totalDirectoryEntry) {

        Logger.debug("SyncDirectorySavedContacts", "onSearchUpdated " + name);

        int totalAvailable = searchPager.getTotalCount();
        Logger.debug("SyncDirectorySavedContacts", "total available records in current type : " + totalAvailable +
                "Fetched :" + searchPager.getFetchedCount());

        if (homeScreenActivity == null || homeScreenActivity.isFinishing() || homeScreenActivity.isActivityDestroyed()) {
            Logger.debug("SyncDirectorySavedContacts", "Returning");
            return;
        }

        // With partial caching off, a directory larger than the limit caches nothing, e.g. limit
        // 500 and total 800 empties the list and saveContactsToDatabase marks the sync as false.
        if(totalAvailable > maxEnterpriseContact && !AppUtil.isPartialContactCacheEnabled()){
            savedContacts.clear();
            saveContactsToDatabase();
            Logger.debug("SyncDirectorySavedContacts", "Returning");
            return;
        } else {

            // With partial caching on, once the fetched count reaches the limit the current page
            // is kept, saved, and no further page is requested.
            if (searchPager.getFetchedCount() >= maxEnterpriseContact && AppUtil.isPartialContactCacheEnabled()) {
                savedContacts.addAll(contacts);
                saveContactsToDatabase();
                return;
            }

            Logger.debug("SyncDirectorySavedContacts", "Search result size :  " + contacts.size());
            savedContacts.addAll(contacts);

            if (searchPager.hasMore()) {
                searchPager.fetchNext();
            }
        }
    }

    /**
     * The sync time is recorded on failure, so the next attempt waits a full interval.
     */
    @Override
    public void onSearchFailed(XsiException e) {
        Logger.debug("SyncDirectorySavedContacts", "onSearchFailed");
        if (homeScreenActivity == null || homeScreenActivity.isFinishing() || homeScreenActivity.isActivityDestroyed()) {
            return;
        }

        homeScreenActivity.setContactSyncState(0);
        Logger.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");

        PhoneUtil.putLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());

        // The same over-limit rule as onSearchUpdated applies; otherwise whatever pages arrived
        // before the failure are saved.
        if (searchPager.getTotalCount() > maxEnterpriseContact && !AppUtil.isPartialContactCacheEnabled()) {
            PhoneUtil.putBoolean("savedEnterpriseContactSynced", false);
        } else {
            saveContactsToDatabase();
        }

        // syncSavedContacts reloads the directory types before the next fetch.
        directoryTypes = null;
    }
}
