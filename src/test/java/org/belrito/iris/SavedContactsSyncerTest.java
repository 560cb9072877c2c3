/*
 * Checks the saved-contacts sync that sign-in starts. The sync pages through each configured
 * directory type, stores the contacts in the saved_contacts table, and records whether the
 * enterprise directory is fully synced. Each test routes one mock answer per page and waits for
 * the sync time to be set. It then reads back the row count, the synced flag and the order of
 * directory requests. The cases cover the cached limit with and without partial caching, and a
 * page that fails.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.data.DataStore;
import org.belrito.iris.util.PhoneUtil;
import org.belrito.iris.util.SavedContactsSyncer;
import org.junit.Test;

public class SavedContactsSyncerTest extends AppTestBase {
    /**
     * Routes one page, matched on type, query=* and start, and gives each contact the name N plus
     * its id and the number 1. The total covers all pages of the type, and the first test shows
     * that a short page leads to the next request: e1 and e2 out of a total of 3 are followed by
     * start=2.
     */
    private void page(String type, int start, int total, String... ids) {
        String contacts = Arrays.stream(ids).map(id -> "{\"id\": \"" + id + "\", \"name\": \"N" + id + "\", \"number\": \"1\"}")
                .collect(Collectors.joining(","));
        route("/directory?type=" + type + "&query=*&start=" + start,
                new MockResponse().setBody("{\"total\": " + total + ", \"contacts\": [" + contacts + "]}"));
    }

    /** Signs in, which runs the app's own sync, and waits for the sync to end. */
    private HomeScreenActivity syncAfterSignIn() {
        HomeScreenActivity activity = signIn();
        // A sync time of 0 means no sync has finished yet. The wait ends once a finished sync sets
        // the time, even when it saved nothing, as in the over-the-limit case.
        idleUntil(() -> PhoneUtil.getSavedContactSyncTime() != 0);
        // State 0 is expected after every sync here, including the failed and over-the-limit runs.
        assertEquals(0, activity.getContactSyncState());
        return activity;
    }

    private long savedCount(Context context) {
        return DatabaseUtils.queryNumEntries(DataStore.getInstance(context).getReadableDatabase(), "saved_contacts");
    }

    private boolean synced(Context context) {
        // Reads the flag from the "iris" preferences, and gives false when it was never written.
        return context.getSharedPreferences("iris", Context.MODE_PRIVATE).getBoolean("savedEnterpriseContactSynced", false);
    }

    private List<String> directoryRequests() throws InterruptedException {
        // Turns each recorded path into TYPE@start, so that the request order can be compared as a
        // list. For example, /directory?type=GROUP&query=*&start=0 becomes GROUP@0.
        return requests("/directory").stream()
                .map(r -> r.getPath().replaceAll(".*type=(\\w+).*start=(\\d+).*", "$1@$2")).collect(Collectors.toList());
    }

    @Test
    public void pagesEveryTypeIntoDatabaseThenWaitsForTheInterval() throws Exception {
        config("\"directoryTypes\": [\"ENTERPRISE\", \"GROUP\"]");
        page("ENTERPRISE", 0, 3, "e1", "e2");
        page("ENTERPRISE", 2, 3, "e3");
        page("GROUP", 0, 2, "g1", "g2");

        // The three pages give 2+1 enterprise contacts and 2 group contacts, for 5 rows in all.
        HomeScreenActivity activity = syncAfterSignIn();
        assertEquals(Arrays.asList("ENTERPRISE@0", "ENTERPRISE@2", "GROUP@0"), directoryRequests());
        assertEquals(5, savedCount(activity));
        assertTrue(synced(activity));

        // Running the syncer again straight after the first sync must leave the state at 0.
        new SavedContactsSyncer(activity).syncSavedContacts();
        assertEquals(0, activity.getContactSyncState());
    }

    @Test
    public void overTheLimitWithoutPartialCachingSavesNothing() {
        // The limit arrives as a string. A limit of 2 is below the total of 3, so without
        // partialContactCache no row is kept and the synced flag stays false.
        config("\"directoryTypes\": [\"ENTERPRISE\"], \"savedContactCachedLimit\": \"2\"");
        page("ENTERPRISE", 0, 3, "e1", "e2");

        HomeScreenActivity activity = syncAfterSignIn();
        assertEquals(0, savedCount(activity));
        assertEquals(false, synced(activity));
    }

    @Test
    public void partialCachingKeepsTheWholePageThatReachesTheLimit() throws Exception {
        // With a limit of 1 and partial caching, the first page of 2 already reaches the limit.
        // Both of its contacts are kept, and start=2 is never requested.
        config("\"directoryTypes\": [\"ENTERPRISE\"], \"savedContactCachedLimit\": \"1\", \"partialContactCache\": true");
        page("ENTERPRISE", 0, 3, "e1", "e2");
        page("ENTERPRISE", 2, 3, "e3");

        HomeScreenActivity activity = syncAfterSignIn();
        assertEquals(2, savedCount(activity));
        assertEquals(Arrays.asList("ENTERPRISE@0"), directoryRequests());
    }

    @Test
    public void failureSavesWhatWasCollected() {
        config("\"directoryTypes\": [\"ENTERPRISE\"]");
        page("ENTERPRISE", 0, 3, "e1", "e2");
        // The second page fails with a 500. The two contacts from the first page are still stored,
        // and the synced flag is still set.
        route("/directory?type=ENTERPRISE&query=*&start=2", new MockResponse().setResponseCode(500));

        HomeScreenActivity activity = syncAfterSignIn();
        assertEquals(2, savedCount(activity));
        assertTrue(synced(activity));
    }
}
