package org.belrito.iris.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.DirectoryContact;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import org.belrito.iris.data.DataStore;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.listener.DirectorySearchListener;
import org.belrito.iris.util.AppUtil;

/** Searches the directory server page by page and keeps the saved contacts. */
public class DirectoryManager {
    private static final DirectoryManager instance = new DirectoryManager();
    private static final int PAGE_SIZE = 50;
    private final Map<Integer, SearchPager> searchPagers = new HashMap<>();
    private final List<DirectoryContact> cachedContacts = new ArrayList<>();

    public static DirectoryManager getInstance() {
        return instance;
    }

    public List<DirectoryType> getSubDirectoryTypes() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        return config == null || config.getDirectoryTypes() == null ? new ArrayList<>() : config.getDirectoryTypes();
    }

    /** Answers the listener on the main thread, never before this call returns. */
    public void searchDirectories(int requestId, String query, List<DirectoryType> types,
                                  DirectorySearchListener listener, boolean cache, int start) {
        SearchPager pager = new SearchPager(query, types, listener, cache);
        searchPagers.put(requestId, pager);
        pager.fetch(start);
    }

    public SearchPager getSearchPager(int requestId) {
        return searchPagers.get(requestId);
    }

    public void clearCachedContacts() {
        cachedContacts.clear();
    }

    public void addSavedContacts(List<DirectoryContact> contacts) {
        DataStore.getInstance(AppUtil.context()).addSavedContacts(contacts);
    }

    public void removeSavedContacts(List<DirectoryContact> contacts) {
        DataStore.getInstance(AppUtil.context()).removeSavedContacts(contacts);
    }

    private static class Page {
        int total;
        ArrayList<DirectoryContact> contacts = new ArrayList<>();
    }

    /** Walks the types in order, each page by page. */
    public class SearchPager {
        private final String query;
        private final List<DirectoryType> types;
        private final DirectorySearchListener listener;
        private final boolean cache;
        private final ArrayList<DirectoryContact> fetched = new ArrayList<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private int typeIndex;
        private int start;
        private int totalCount;

        SearchPager(String query, List<DirectoryType> types, DirectorySearchListener listener, boolean cache) {
            this.query = query;
            this.types = types;
            this.listener = listener;
            this.cache = cache;
        }

        /** The total of the current type, as the server gave it. */
        public int getTotalCount() {
            return totalCount;
        }

        public int getFetchedCount() {
            return fetched.size();
        }

        public boolean hasMore() {
            return start < totalCount || typeIndex < types.size() - 1;
        }

        public void fetchNext() {
            if (start >= totalCount) {
                typeIndex++;
                start = 0;
            }
            fetch(start);
        }

        private void fetch(int from) {
            DirectoryType type = types.get(typeIndex);
            HttpUrl url = HttpUrl.get(AppUtil.serverUrl() + "/directory").newBuilder()
                    .addQueryParameter("type", type.name())
                    .addQueryParameter("query", query)
                    .addQueryParameter("start", String.valueOf(from))
                    .addQueryParameter("results", String.valueOf(PAGE_SIZE))
                    .build();
            AppUtil.httpClientBuilder(ConfigManager.getInstance().getHttpClientConfig()).build()
                    .newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            mainHandler.post(() -> listener.onSearchFailed(new XsiException(e.getMessage())));
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            try (Response r = response) {
                                if (!r.isSuccessful()) {
                                    onFailure(call, new IOException("HTTP " + r.code()));
                                    return;
                                }
                                Page page = new Gson().fromJson(r.body().string(), Page.class);
                                mainHandler.post(() -> deliver(type, from, page));
                            }
                        }
                    });
        }

        private void deliver(DirectoryType type, int from, Page page) {
            start = from + page.contacts.size();
            totalCount = page.total;
            fetched.addAll(page.contacts);
            if (cache) {
                cachedContacts.addAll(page.contacts);
            }
            listener.onSearchUpdated(page.contacts, query, type, page.total);
            if (!hasMore()) {
                listener.onSearchCompleted(fetched, query);
            }
        }
    }
}
