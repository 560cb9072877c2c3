package org.belrito.iris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belrito.android.common.auth.LoginLauncher;
import com.multimedia.connect.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.session.SessionController;
import org.belrito.iris.util.BrandingUtil;
import org.belrito.iris.util.PhoneUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The server answers each path prefix with its responses in turn, the last one repeating. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    private final Map<String, Deque<MockResponse>> routes = new LinkedHashMap<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, Deque<MockResponse>> route : routes.entrySet()) {
                    if (request.getPath().startsWith(route.getKey())) {
                        Deque<MockResponse> answers = route.getValue();
                        return answers.size() > 1 ? answers.poll() : answers.peek();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        PhoneUtil.putString("bwks", server.url("").toString().replaceAll("/$", ""));
        SessionController.getInstance().endSession();
        BrandingUtil.setDynamicBranding(null);
        config("\"directoryTypes\": []");
        route("/callsettings", new MockResponse().setBody("<html>settings</html>"));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void route(String pathPrefix, MockResponse... answers) {
        routes.remove(pathPrefix);
        routes.put(pathPrefix, new ArrayDeque<>(Arrays.asList(answers)));
    }

    protected void config(String fields) {
        route("/config", new MockResponse().setBody("{\"webCallSettingsUrl\": \"" + server.url("/callsettings") + "\", " + fields + "}"));
    }

    /** Starts the app and answers its sign-in as user alice with token tok-1. */
    protected HomeScreenActivity signIn() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(LoginLauncher.ACTION_SIGN_IN.equals(signIn.getAction()));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(LoginLauncher.EXTRA_USER_ID, "alice").putExtra(LoginLauncher.EXTRA_LOGIN_TOKEN, "tok-1"));
        return activity;
    }

    /** The requests under the path prefix that the server took since the last call. */
    protected List<RecordedRequest> requests(String pathPrefix) throws InterruptedException {
        List<RecordedRequest> requests = new ArrayList<>();
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().startsWith(pathPrefix)) {
                requests.add(r);
            }
        }
        return requests;
    }

    protected static ShadowWebView webView(Activity activity) {
        idleUntil(() -> activity.findViewById(R.id.webview) != null);
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    protected static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
