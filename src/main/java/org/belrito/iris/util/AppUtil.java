package org.belrito.iris.util;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.google.gson.Gson;
import com.multimedia.connect.R;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.belrito.iris.http.ConfigManager;

public class AppUtil {
    private static Context context;
    private static HandlerThread backgroundThread;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context context() {
        return context;
    }

    public static boolean isSsoLogin() {
        return Boolean.parseBoolean(PhoneUtil.getString("ssoLogin", null));
    }

    public static void setSsoLogin(boolean ssoLogin) {
        PhoneUtil.putString("ssoLogin", String.valueOf(ssoLogin));
    }

    public static void clearLoginData() {
        PhoneUtil.putString("uName", null);
        PhoneUtil.putString("ssoLogin", null);
    }

    /** The server: the one that logout handed on, else the built-in one. */
    public static String serverUrl() {
        return PhoneUtil.getString("bwks", context.getString(R.string.bwksUrl));
    }

    public static boolean isAccessCodeEnabled() {
        return context.getResources().getBoolean(R.bool.accessCodeEnabled);
    }

    public static boolean isDemoMode() {
        return context.getResources().getBoolean(R.bool.demoMode);
    }

    public static boolean isPartialContactCacheEnabled() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        return config != null && config.isPartialContactCache();
    }

    /**
     * Fetches the branding for the stored SP_CODE on a background thread and waits for it, so the
     * caller can read BrandingUtil at once. A failure leaves the branding null.
     */
    public static void loadDynamicBranding() {
        String spCode = PhoneUtil.getString("SP_CODE", null);
        Request request = new Request.Builder().url(serverUrl() + "/branding?spCode=" + spCode).build();
        OkHttpClient client = httpClientBuilder(ConfigManager.getInstance().getHttpClientConfig()).build();
        try {
            BrandingUtil.setDynamicBranding(CompletableFuture.supplyAsync(() -> {
                try (Response response = client.newCall(request).execute()) {
                    return response.isSuccessful() ? new Gson().fromJson(response.body().string(), DynamicBrandingResponse.class) : null;
                } catch (Exception e) {
                    Logger.error("AppUtil", "Branding not loaded", e);
                    return null;
                }
            }).get());
        } catch (Exception e) {
            Logger.error("AppUtil", "Branding not loaded", e);
        }
    }

    public static String userAgent() {
        return context.getString(R.string.internal_app_name) + "/" + context.getString(R.string.internal_app_version)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static synchronized Looper backgroundLooper() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("background");
            backgroundThread.start();
        }
        return backgroundThread.getLooper();
    }

    public static OkHttpClient.Builder httpClientBuilder(ConfigManager.HttpClientConfig config) {
        return new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS);
    }

    public static String color(int colorId) {
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorId));
    }
}
