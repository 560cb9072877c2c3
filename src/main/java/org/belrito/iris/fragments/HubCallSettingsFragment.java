/*
 * Shows the call settings web page for the signed-in user inside a WebView. bindViews starts
 * loading: a login token from SessionManager is turned into a JSON body (user, app, locale,
 * branding fonts and colours, configured services and parameters). That body is POSTed to the
 * settings URL with OkHttp, and the returned HTML is loaded into the WebView with that URL as its
 * base. Every failure path, whether no network, an HTTP status, a WebView load error or an auth
 * challenge, ends in showError, which replaces the page with a small HTML message. authRetryCount,
 * shared by all these paths, allows a single reload through loadCallSettingsUrl over the
 * fragment's life; currentUrl, set as each page starts, limits WebView error handling to the page
 * on screen.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.multimedia.connect.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.core.NetworkMonitor;
import org.belrito.iris.core.SessionManager;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.PhoneUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubCallSettingsFragment extends BaseFragment {
    public static final String TAG = "HubCallSettingsFragment";
    private WebView webview;
    /**
     * URL of the page most recently started in the WebView; the error callbacks act only when the
     * failing URL equals it, ignoring case, and otherwise leave the error to the default handling.
     */
    private String currentUrl;
    /**
     * JSON body for the authentication POST, built from the login token in createAuthObservable
     * and read later by performAuthRequest on the request thread and by loadContent.
     */
    private String requestBody;
    private ProgressBar progressBar;
    /**
     * Goes from 0 to 1 on the first authentication retry and is never decremented, so every later
     * authentication failure shows an error instead of reloading; it is touched from WebView
     * callbacks and from the background request path.
     */
    private AtomicInteger authRetryCount = new AtomicInteger();
    /**
     * Kept so hideKeyboard can reach the window token in onDestroy.
     */
    private View rootView;

    //region Life cycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is used only on phone layouts; tablets get none.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the parent's layout parameters are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // bindViews already starts the network load, so it runs before the init methods, whose
        // bodies are empty.
        bindViews(v);
        initData();
        initState();
        initListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needs both the activity and rootView; requireNonNull in hideKeyboard throws if the
        // fragment is already detached.
        hideKeyboard();
    }

    //endregion

    //region UI related

    @SuppressLint("SetJavaScriptEnabled")
    public void bindViews(View rootView) {
        removeToolbar();
        setupToolbar(getString(R.string.call_settings), null, null, null, null);

        progressBar =  rootView.findViewById(R.id.progressBar);
        webview =  rootView.findViewById(R.id.webview);

        // The clients must be installed before the first load so that onPageStarted records
        // currentUrl and the error callbacks can match against it.
        configureWebView();

        loadCallSettingsUrl();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void configureWebView() {

        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // File and content access are turned off, while JavaScript and DOM storage are turned on
        // for the settings page.
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        // With multiple windows enabled, window.open and target links from the page reach
        // onCreateWindow below instead of replacing the current page.
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setUserAgentString(AppUtil.userAgent());

        // Software layer for all versions below KITKAT,
        // Hardware layer for the current androids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the console message as handled, so it goes only to this
                // debug log.
                Logger.debug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId()+"\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The popup gets a new WebView that is not added to any layout; handing it through
                // the transport and sending the message completes the page's window request.
                WebView newWebView = new WebView( AppUtil.context());
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished, URL : " + url);
                // Hides the spinner for every finished page, including the error pages written by
                // showError.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug(TAG, "onPageStarted : " + url);
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.debug(TAG, "onReceivedSslError");
                // The default handling cancels the load, so a certificate problem leaves the page
                // unloaded.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                Logger.debug(TAG, "onReceivedHttpAuthRequest");

                String urlString = view.getUrl();
                // For example, the first challenge while the current page is shown moves the count
                // from 0 to 1 and starts a fresh authenticated load; a second challenge, or one
                // for another URL, shows the authentication-failed message.
                if ((authRetryCount.get() == 0) && (urlString != null) && urlString.equalsIgnoreCase(currentUrl) ) {
                    authRetryCount.incrementAndGet();
                    loadCallSettingsUrl();
                } else {
                    String error = String.format(AppUtil
                            .context().getString(R.string.hub_authentication_failed), AppUtil
                            .context().getString(R.string.call_settings));

                    showError(error);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger.debug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);

            }

            // Error callback for API levels before M; newer levels call the WebResourceRequest
            // overload further down.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Logger.debug(TAG, "onReceivedError");
                Logger.debug(TAG, "Error Code: " + errorCode + " Description: " + description);


                String urlString = view.getUrl();
                if ((urlString != null) && urlString.equalsIgnoreCase(currentUrl)) {

                    // Codes other than the connection and authentication ones fall through with no
                    // action, leaving the WebView's own error page.
                    switch (errorCode) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT: {

                            String error = String.format(AppUtil.context().getString(R.string.hub_not_reachable_error),
                                    AppUtil.context().getString(R.string.call_settings));

                            showError(error);
                            break;
                        }
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION: {
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadCallSettingsUrl();
                            } else {
                                String error = String.format(AppUtil
                                        .context().getString(R.string.hub_authentication_failed), AppUtil
                                        .context().getString(R.string.call_settings));

                                showError(error);
                            }
                            break;
                        }
                    }

                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger.debug(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    Logger.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                Uri url = request.getUrl();
                // The request URL is preferred, so a failing image or script on the page has a URL
                // other than currentUrl and goes to the default handling.
                String urlString = url != null ? url.toString() : view.getUrl();
                // With no response the code is 0, which matches neither branch below.
                int errorCode = errorResponse != null ? errorResponse.getStatusCode() : 0;

                if ((urlString != null) && urlString.equalsIgnoreCase(currentUrl)) {

                    // For example, 503 or 404 shows the not-reachable message, 401 or 403 retries
                    // once and then shows the authentication error, and other statuses such as 400
                    // are left alone.
                    if ((errorCode >= 500 && errorCode <= 599) || (errorCode == HttpURLConnection.HTTP_NOT_FOUND)) {
                        String error = String.format(AppUtil.context().getString(R.string.hub_not_reachable_error),
                                        AppUtil.context().getString(R.string.call_settings));

                        showError(error);

                    } else if (( errorCode == HttpURLConnection.HTTP_UNAUTHORIZED ) || ( errorCode == HttpURLConnection.HTTP_FORBIDDEN )) {
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String error = String.format(AppUtil
                                    .context().getString(R.string.hub_authentication_failed), AppUtil
                                    .context().getString(R.string.call_settings));

                            showError(error);
                        }
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.debug(TAG, "onReceivedError M");
                if (error != null) {
                    Logger.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }

                String urlString = view.getUrl();
                // A null error gives code 0, which matches no case in the switch.
                int errorCode = error != null ? error.getErrorCode() : 0;

                // Unlike onReceivedHttpError, this compares the view's URL rather than the request
                // URL, so a failing subresource of the current page is handled here too.
                if ((urlString != null) && urlString.equalsIgnoreCase(currentUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT: {

                            String errorMsg = String.format(AppUtil.context().getString(R.string.hub_not_reachable_error),
                                    AppUtil.context().getString(R.string.call_settings));

                            showError(errorMsg);
                            break;
                        }
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION: {
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadCallSettingsUrl();
                            } else {
                                String errorMsg = String.format(AppUtil
                                        .context().getString(R.string.hub_authentication_failed), AppUtil
                                        .context().getString(R.string.call_settings));

                                showError(errorMsg);
                            }
                            break;
                        }
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }


    /**
     * Replaces the WebView contents with a one-paragraph page; the spinner is then hidden by
     * onPageFinished. A null message appears on the page as the text "null".
     */
    public void showError(String errorMessage) {
        Logger.debug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        // The message may come from the server, so it is escaped before being placed in the page
        String safeMessage = errorMessage != null ? TextUtils.htmlEncode(errorMessage) : null;
        String data = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>" + safeMessage + "</p></div>";

        // Base64, so that the '#' of the style colour does not end the data URL.
        webview.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
    }

    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected void populateToolbar(Toolbar toolbar, ToolbarActions toolbarActions, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        // Running onPrepareOptionsMenu on the toolbar's menu gives inflated items the same state
        // as the fragment's options menu.
        toolbarActions.inflateMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        toolbarActions.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Toolbar menu clicks go through the fragment's normal options handling.
        return onOptionsItemSelected(item);
    }

    /**
     * Casts the host to HomeScreenActivity, so this fragment only works inside that activity; the
     * top-nav arrow is always used as the icon.
     */
    @Override
    protected void updateNavigationButton(boolean visible, int colorId, View.OnClickListener onClickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationButton(visible, onClickListener, R.drawable.action_top_nav_arrow);
    }
    //endregion

    //region Data


    public void initData() {}
    //endregion

    public void initState() {

    }

    public void initListeners() {

    }

    /**
     * Demo mode uses the URL bundled in resources; otherwise the URL comes from the downloaded
     * configuration. Used for the first load and for every authentication retry.
     */
    private void loadCallSettingsUrl() {
        authenticateAndLoad(AppUtil.isDemoMode() ? getString(R.string.webCallSettingsUrl) : ConfigManager.getInstance()
                .getConfigDetails().getWebCallSettingsUrl());
    }

    /**
     * Also called with a redirect's Location header from performAuthRequest, so a redirect chain
     * repeats the whole token and POST sequence for each new URL.
     */
    private void authenticateAndLoad(final String url) {

        // Offline, the error page is shown at once and no token or request is made.
        if(!NetworkMonitor.getInstance().isConnected( AppUtil.context())) {
            Logger.debug(TAG, "no internet connection");

            String errorMsg = String.format(AppUtil.context().getString(R.string.hub_not_reachable_error),
                    AppUtil.context().getString(R.string.call_settings));

            showError(errorMsg);

            return;
        }
        Logger.debug(TAG, "fetch login token");

        // The spinner stays until a page finishes loading or handleFailure hides it.
        setProgressVisibility(View.VISIBLE);
        Observable<String> observable = SessionManager.getInstance().getLoginToken().flatMap(token -> createAuthObservable(url, token));
        // Subscription happens on the app's background looper and results are delivered on the
        // main thread.
        observable = observable.subscribeOn(AndroidSchedulers.from(AppUtil.backgroundLooper()));
        observable = observable.observeOn(AndroidSchedulers.mainThread());

        // Results arrive on the UI thread; both paths also post their work to it themselves.
        observable.subscribe(s ->  {
            // s is the HTML body returned by the successful POST.
            loadContent(url, s);

        }, this::handleError );
    }

    /**
     * Stores the request body in the shared field and defers the POST until subscription; with an
     * empty token it returns null instead of an Observable.
     */
    Observable<String> createAuthObservable(String url, String token) {

        if (!TextUtils.isEmpty(token)) {
            Logger.debug(TAG, "Hub::log authenticateHubUser token received");
            requestBody = buildCallSettingsJson(token);
            return  Observable.create(emitter -> performAuthRequest( url, emitter));
        }

        return null;

    }

    /**
     * Each call builds a new client with a cookie jar persisted in shared preferences, and with
     * redirects turned off so that 3xx responses reach the branches below.
     */
    private void performAuthRequest( String url, ObservableEmitter<String> emitter) throws Exception {
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(webview.getContext()));
        OkHttpClient client = AppUtil.httpClientBuilder(ConfigManager.getInstance().getHttpClientConfig()).cookieJar(cookieJar).followRedirects(false).build();

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody))
                .header("X-BELRITO-PROTOCOL-VERSION", getString(R.string.x_belrito_protocol_version))
                .header("User-Agent", AppUtil.userAgent())
                .build();

        Response response;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                String message = response.message();
                // The response is closed before branching; only its status, message and headers
                // are read afterwards.
                response.close();
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On the first 401 a new load is posted to the UI thread and this chain still
                    // ends with an error carrying the server's message; on later 401s the message
                    // becomes the authentication-failed text.
                    if (authRetryCount.get() == 0) {
                        authRetryCount.incrementAndGet();
                        runOnUiThread(this::loadCallSettingsUrl);
                    } else {
                        message = String.format(AppUtil.context().getString(R.string.hub_authentication_failed),
                                AppUtil.context().getString(R.string.call_settings));
                    }
                    emitter.onError(new Exception(message));
                } else if ((response.code() == HttpURLConnection.HTTP_MOVED_PERM)
                        || (response.code() == HttpURLConnection.HTTP_MOVED_TEMP)
                        || (response.code() == 307)) {
                    String locationHeader = response.header("Location");
                    Logger.debug(TAG, "URL Redirect " + response.code() + " new location " + locationHeader);

                    // For example, a 302 with Location pointing to another URL starts
                    // authenticateAndLoad for it and completes without emitting, so loadContent is
                    // not called for this chain; a missing Location or one equal to url is an
                    // error.
                    if ((locationHeader != null) && (!locationHeader.equalsIgnoreCase(url))) {
                        runOnUiThread(() -> authenticateAndLoad(locationHeader));
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception(message));
                    }

                } else if ( (response.code() >= 500 && response.code() <= 599) ||
                        (response.code() == HttpURLConnection.HTTP_NOT_FOUND)   ||
                        (response.code() == HttpURLConnection.HTTP_BAD_METHOD )) {
                    // 5xx, 404 and 405 are all shown as the settings hub being unreachable.
                    message = String.format(AppUtil.context().getString(R.string.hub_not_reachable_error),
                            AppUtil.context().getString(R.string.call_settings));
                    emitter.onError(new Exception(message));

                } else {
                    emitter.onError(new Exception(message));
                }
            } else {
                // Reads the whole body as a string for loadContent; a null body would throw here.
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            // Network failures such as timeouts or refused connections reach the page with the
            // IOException's own message through handleFailure.
            emitter.onError(e);
        }
    }

    private void handleError(Throwable throwable) throws Exception {
        // observeOn already delivers errors on the main thread; the extra post keeps the UI work
        // on it whichever thread calls this.
        runOnUiThread(() -> handleFailure(throwable));
    }


    private void handleFailure(Throwable throwable) {
        Logger.error(TAG, throwable.getMessage(), throwable);
        // Hidden here because a failure before any page loads would otherwise leave the spinner
        // showing.
        setProgressVisibility(View.GONE);
        showError(throwable.getMessage());
    }

    private void loadContent(String url, String html) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestBody != null) {
                    // The settings URL serves as both base and history URL, so relative links and
                    // resources in the returned HTML resolve against it.
                    webview.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url );
                }
            }
        });
    }

    /**
     * Builds the POST body. If a JSONException is thrown, the keys added so far are still
     * returned. Parameters are added last, so a configured parameter with the same name as an
     * earlier key replaces its value.
     */
    private String buildCallSettingsJson(String auth) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", SessionManager.getInstance().getLoggedInUser().getId());
            json.put("authorization", "BroadWorksSSO "+ auth );
            json.put("appName", getString(R.string.internal_app_name));
            json.put("appVersion", getString(R.string.internal_app_version));
            json.put("deviceMobileNo",  PhoneUtil.normalize(""));
            // Locale.toString gives forms such as "en_US".
            json.put("language", Locale.getDefault().toString());
            json.put("platform", getResources().getBoolean(R.bool.isTablet) ? "android_Tab" : "android_Mob");

            addServicesJson(json);

            JSONObject brand = new JSONObject();

            // Reads fontFamily from the app theme; if the theme sets none, the value is null and
            // put leaves the fontStyle key out.
            TypedArray ta = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            String fontFamily = ta.getString(0);
            ta.recycle();

            brand.put("fontStyle", fontFamily );
            JSONObject sizeObj = new JSONObject();
            // Dimensions in pixels are divided by scaledDensity to give sp values; for example 28
            // px with a scaledDensity of 2.0 is sent as 14.0.
            sizeObj.put("RestrictiveButtonStyle", this.getResources().getDimension(R.dimen.RestrictiveButtonStyle) / this.getResources().getDisplayMetrics().scaledDensity );
            sizeObj.put("RestrictiveLabelStyle", this.getResources().getDimension(R.dimen.RestrictiveLabelStyle) / this.getResources().getDisplayMetrics().scaledDensity );
            sizeObj.put("RestrictiveSmallLabelStyle", this.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / this.getResources().getDisplayMetrics().scaledDensity);

            brand.put("fontSize", sizeObj );
            JSONObject colorObj = new JSONObject();

            // Each branding colour is sent as the value AppUtil.color returns for that resource.
            colorObj.put("PrimaryButton", AppUtil.color(R.color.PrimaryButton));
            colorObj.put("ContentBackground", AppUtil.color(R.color.ContentBackground));
            colorObj.put("ControlBackground", AppUtil.color(R.color.ControlBackground));
            colorObj.put("PrimaryBackground", AppUtil.color(R.color.PrimaryBackground));
            colorObj.put("PrimaryText", AppUtil.color(R.color.PrimaryText));
            colorObj.put("PrimaryContentText", AppUtil.color(R.color.PrimaryContentText));
            colorObj.put("SecondaryContentText", AppUtil.color(R.color.SecondaryContentText));
            colorObj.put("TertiaryContentText", AppUtil.color(R.color.TertiaryContentText));
            colorObj.put("DimmedText", AppUtil.color(R.color.DimmedText));
            colorObj.put("Separators", AppUtil.color(R.color.Separators));
            colorObj.put("SymbolicGreen", AppUtil.color(R.color.SymbolicGreen));
            colorObj.put("SymbolicRed", AppUtil.color(R.color.SymbolicRed));

            brand.put("color", colorObj );

            json.put("branding", brand);

            addParametersJson(json);

        } catch (JSONException e) {
            Logger.error(TAG, "Error while create call settings param", e);
        }

        return json.toString();
    }

    /**
     * Adds a "services" array of name and visible pairs; with no configuration or an empty list
     * the key is left out, and a service that fails to serialise is logged and skipped while the
     * rest are kept.
     */
    private void addServicesJson(JSONObject json) {
        ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
        if(configDetailsBean != null) {
            List<ServiceSettings> serviceSettingsList = configDetailsBean.getServices();
            if(serviceSettingsList != null && serviceSettingsList.size() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (ServiceSettings serviceSettings : serviceSettingsList){
                        try {
                            String name = serviceSettings.getName();
                            boolean visible = serviceSettings.isVisible();
                            JSONObject settingJsonObject = new JSONObject();
                            settingJsonObject.put("name",name);
                            settingJsonObject.put("visible",visible);
                            jsonArray.put(settingJsonObject);
                        } catch (JSONException e) {
                            Logger.error(TAG, e.getMessage(), e );
                        }
                    }
                    json.put("services",jsonArray);
                } catch (JSONException e){
                    Logger.error(TAG, e.getMessage(), e );
                }
            }
        }
    }

    /**
     * Each parameter becomes a top-level key whose JSON type follows its declared type, matched
     * without regard to case; parameters with a null value or type are skipped.
     */
    private void addParametersJson(JSONObject json) {
        ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
        if(configDetailsBean != null) {
            List<CallSettingParameter> parameterList= configDetailsBean.getParameters();
            if(parameterList != null && parameterList.size() >0) {
                for (CallSettingParameter param : parameterList){
                    try {
                        String key = param.getKey();
                        String value = param.getValue();
                        String type = param.getType();
                        if (value != null && type != null) {
                            switch (type.toLowerCase()) {
                                case "boolean":
                                    json.put(key, Boolean.parseBoolean(value));
                                    break;
                                case "decimal":
                                    // A value of "NaN" parses but is rejected by JSONObject.put;
                                    // it, like text that does not parse, is logged and skipped.
                                    json.put(key, Double.parseDouble(value));
                                    break;
                                case "integer":
                                    // For example, type "Integer" with value "42" adds the number
                                    // 42, while value "abc" throws NumberFormatException, is
                                    // logged, and only that parameter is dropped.
                                    json.put(key, Long.parseLong(value));
                                    break;
                                default:
                                    // Unknown types such as "string" keep the value as text.
                                    json.put(key, value);
                                    break;
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        Logger.error(TAG, e.getMessage(), e );
                    }
                }
            }
        }
    }

    private void hideKeyboard() {
        // Throws if the fragment is no longer attached to an activity.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root view's window token, so it works without knowing which view holds focus.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

}
