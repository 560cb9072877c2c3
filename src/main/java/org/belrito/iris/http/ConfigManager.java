package org.belrito.iris.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.belrito.iris.util.AppUtil;

/** Loads the configuration from the server and holds it. */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final HttpClientConfig httpClientConfig = new HttpClientConfig();
    private volatile ConfigDetailsBean configDetails;

    public static class HttpClientConfig {
        public final int connectTimeoutSeconds = 15;
        public final int readTimeoutSeconds = 30;
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    public HttpClientConfig getHttpClientConfig() {
        return httpClientConfig;
    }

    /** Answers on the main thread, after a success or a failure. */
    public void loadConfig(Runnable onLoaded) {
        Handler main = new Handler(Looper.getMainLooper());
        AppUtil.httpClientBuilder(httpClientConfig).build().newCall(new Request.Builder().url(AppUtil.serverUrl() + "/config").build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Logger.error("ConfigManager", "Config not loaded", e);
                        main.post(onLoaded);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (response.isSuccessful()) {
                            configDetails = new Gson().fromJson(response.body().string(), ConfigDetailsBean.class);
                        }
                        response.close();
                        main.post(onLoaded);
                    }
                });
    }
}
