/*
 * Drives the home screen through a sign-in and checks what follows. The call settings page must
 * load into the web view under a "Call Settings" toolbar that has a navigation icon, one directory
 * contact must land in the saved_contacts table, and the toolbar's logout item must clear the
 * signed-in user and start a login. Each check waits with idleUntil rather than reading state
 * right after signIn returns.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;

import androidx.appcompat.widget.Toolbar;

import com.multimedia.connect.R;

import okhttp3.mockwebserver.MockResponse;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.SessionManager;
import org.belrito.iris.data.DataStore;
import org.junit.Test;

public class HomeScreenActivityTest extends AppTestBase {
    @Test
    public void signInShowsCallSettingsAndSavesContacts() {
        config("\"directoryTypes\": [\"ENTERPRISE\"]");
        route("/directory", new MockResponse().setBody("{\"total\": 1, \"contacts\": [{\"id\": \"b1\", \"name\": \"Bob\", \"number\": \"100\"}]}"));

        HomeScreenActivity activity = signIn();

        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        // This test sets no /callsettings route, so this is the page served without one.
        assertEquals("<html>settings</html>", webView(activity).getLastLoadDataWithBaseURL().data);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Call Settings", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // Exactly one row is expected, matching the total of 1 and the single contact in the
        // routed directory answer.
        idleUntil(() -> DatabaseUtils.queryNumEntries(DataStore.getInstance(activity).getReadableDatabase(), "saved_contacts") == 1);
    }

    @Test
    public void menuLogoutReturnsToLogin() {
        HomeScreenActivity activity = signIn();
        // Waits for the page first, so that the logout item acts on a loaded home screen. The next
        // line runs that item through performIdentifierAction, as a tap would, without clicking a
        // view.
        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.logout, 0);
        assertNull(SessionManager.getInstance().getLoggedInUser());
        // launch_login marks the started activity as a return to login; the default of false
        // applies when the extra is absent, so a missing extra fails the check.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("launch_login", false));
    }
}
