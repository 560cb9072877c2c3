/*
 * Checks how the call settings page is fetched and shown after sign-in. It covers the POST to
 * /callsettings with its headers, session fields, branding and typed configuration parameters. It
 * also covers a single retry of a 401 that carries the cookie the first answer set, the following
 * of a 302, and the error pages shown for a 503 or with no active network. Error pages are read
 * back from the WebView's loadData call, while a page that loads arrives through
 * loadDataWithBaseURL.
 */
package org.belrito.iris;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.util.Base64;


import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.belrito.iris.activity.HomeScreenActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class HubCallSettingsFragmentTest extends AppTestBase {
    /**
     * Waits until the last page given to loadData, as decoded by shown, contains the text.
     */
    private void errorPage(HomeScreenActivity activity, String text) {
        idleUntil(() -> shown(webView(activity).getLastLoadData()).contains(text));
    }

    // What a WebView shows for loadData: base64 is decoded, and other data is a data URL that ends at its first '#'.
    private static String shown(ShadowWebView.LoadData load) {
        // A WebView with no loadData call yet reads as an empty page, so the wait keeps polling
        // instead of failing on null.
        if (load == null) return "";
        // For example, a plain load of "Not reachable#top" shows as "Not reachable", while a
        // base64 load is decoded and its bytes are read as UTF-8.
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), UTF_8) : load.data.split("#")[0];
    }

    @Test
    public void postsSessionConfigAndBrandingThenShowsPage() throws Exception {
        // The parameter types are given in mixed case (Boolean, decimal, integer, text). The
        // assertions below expect each value to be posted as a top-level body field in its native
        // JSON type.
        config("\"services\": [{\"name\": \"CallForwarding\", \"visible\": true}], \"parameters\": ["
                + "{\"key\": \"flag\", \"value\": \"TRUE\", \"type\": \"Boolean\"}, {\"key\": \"rate\", \"value\": \"1.5\", \"type\": \"decimal\"},"
                + "{\"key\": \"count\", \"value\": \"42\", \"type\": \"integer\"}, {\"key\": \"label\", \"value\": \"hi\", \"type\": \"text\"}]");
        HomeScreenActivity activity = signIn();

        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html>settings</html>", webView(activity).getLastLoadDataWithBaseURL().data);
        RecordedRequest post = requests("/callsettings").get(0);
        assertEquals("1.0", post.getHeader("X-BELRITO-PROTOCOL-VERSION"));
        // Only the prefix is fixed; the rest of the User-Agent is not checked.
        assertTrue(post.getHeader("User-Agent").startsWith("Iris/1.0 "));
        JSONObject body = new JSONObject(post.getBody().readUtf8());
        assertEquals("alice", body.getString("userId"));
        // The token is sent behind the BroadWorksSSO scheme prefix in the body, not in a header.
        assertEquals("BroadWorksSSO tok-1", body.getString("authorization"));
        assertEquals("android_Mob", body.getString("platform"));
        assertEquals("#1565C0", body.getJSONObject("branding").getJSONObject("color").getString("PrimaryButton"));
        // The font size comes back as a JSON number, so the check allows a delta of 0.01.
        assertEquals(16.0, body.getJSONObject("branding").getJSONObject("fontSize").getDouble("RestrictiveButtonStyle"), 0.01);
        assertEquals("CallForwarding", body.getJSONArray("services").getJSONObject(0).getString("name"));
        // TRUE, 1.5 and 42 must come back as a Boolean, a Double and an Integer, so the posted
        // JSON must not quote them; only label stays a string.
        assertEquals(Boolean.TRUE, body.get("flag"));
        assertEquals(1.5, body.get("rate"));
        assertEquals(42, body.get("count"));
        assertEquals("hi", body.get("label"));
    }

    @Test
    public void unauthorizedIsRetriedOnceWithCookiesThenShowsAuthenticationFailed() throws Exception {
        // The first 401 sets a cookie and the second answer is another 401. The test expects
        // exactly two POSTs, with the retry carrying that cookie, followed by the authentication
        // error page rather than a third try.
        route("/callsettings", new MockResponse().setResponseCode(401).addHeader("Set-Cookie", "sid=abc"),
                new MockResponse().setResponseCode(401));
        HomeScreenActivity activity = signIn();

        errorPage(activity, "could not authenticate you");
        List<RecordedRequest> posts = requests("/callsettings");
        assertEquals(2, posts.size());
        assertEquals("sid=abc", posts.get(1).getHeader("Cookie"));
    }

    @Test
    public void redirectIsFollowedToTheNewLocation() {
        // server.url gives the full address of /moved on the mock server, so the Location header
        // is absolute.
        route("/callsettings", new MockResponse().setResponseCode(302).addHeader("Location", server.url("/moved")));
        route("/moved", new MockResponse().setBody("<html>moved</html>"));
        HomeScreenActivity activity = signIn();

        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html>moved</html>", webView(activity).getLastLoadDataWithBaseURL().data);
        // The base URL is the address after the redirect, not /callsettings, so relative links in
        // the page resolve against /moved.
        assertEquals(server.url("/moved").toString(), webView(activity).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void serverErrorShowsNotReachable() {
        route("/callsettings", new MockResponse().setResponseCode(503));
        errorPage(signIn(), "Call Settings is not reachable");
    }

    @Test
    public void offlineShowsNotReachableWithoutRequest() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network info makes the connectivity shadow report no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        errorPage(signIn(), "Call Settings is not reachable");
        // The check fails if the app posts even once while offline.
        assertTrue(requests("/callsettings").isEmpty());
    }
}
