/*
 * Checks SessionNavigator's logout, login launch, access-code launch and loading dialog against a
 * home screen with a started session, a stored user name and one saved contact. Logout must clear
 * the session, the stored user name and the saved contacts. It must mark the application as logged
 * out while the application keeps the user name, and it must keep the server address under bwks.
 * It must then start a home that asks for a login. An SSO logout whose SSO login was never
 * launched still clears the login data, but it sends a home with action_logout instead.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.auth.LoginLauncher;
import com.belrito.android.xsilibrary.model.DirectoryContact;
import com.google.gson.Gson;

import java.util.Collections;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.core.SessionManager;
import org.belrito.iris.data.DataStore;
import org.belrito.iris.fragments.LoadingDialogFragment;
import org.belrito.iris.session.SessionController;
import org.belrito.iris.util.AppUtil;
import org.belrito.iris.util.PhoneUtil;
import org.belrito.iris.util.SessionNavigator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SessionNavigatorTest extends AppTestBase {
    private HomeScreenActivity activity;

    @Before
    public void signedIn() {
        // setup() runs the activity through to resume, and the home screen then starts the sign-in
        // for a result. The next line takes that start off the queue, so that later checks see
        // only what each test itself starts.
        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivityForResult();
        // The session is started directly, without a sign-in result, so that logout has a user to
        // clear.
        SessionController.getInstance().startSession("alice", "tok-1");
        PhoneUtil.putString("uName", "alice");
        // Stores one contact that has only an id, so the logout check can see the table go from 1
        // row to 0.
        DataStore.getInstance(activity).addSavedContacts(Collections.singletonList(
                new Gson().fromJson("{\"id\": \"b1\"}", DirectoryContact.class)));
    }

    /** The home that logout starts asks for a login again. */
    private void assertHomeLaunchesLogin(Intent home) {
        // Builds a second home from the started intent. Its first activity started for a result
        // must be the sign-in action.
        HomeScreenActivity next = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        assertEquals(LoginLauncher.ACTION_SIGN_IN, shadowOf(next).getNextStartedActivityForResult().intent.getAction());
    }

    private void assertLoggedOutToLogin() {
        assertNull(SessionManager.getInstance().getLoggedInUser());
        // loggedOut and userName are private fields of the application, read by reflection. The
        // user name stays there after logout, while uName in PhoneUtil is cleared.
        assertEquals(Boolean.TRUE, ReflectionHelpers.getField(activity.getApplication(), "loggedOut"));
        assertEquals("alice", ReflectionHelpers.getField(activity.getApplication(), "userName"));
        assertEquals(0, DatabaseUtils.queryNumEntries(DataStore.getInstance(activity).getReadableDatabase(), "saved_contacts"));
        assertNull(PhoneUtil.getString("uName", null));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("launch_login", false));
        assertTrue(activity.isFinishing());
        assertHomeLaunchesLogin(home);
        // The address passed to logout ends up stored under bwks.
        assertEquals("http://localhost:1", PhoneUtil.getString("bwks", null));
    }

    @Test
    public void logoutEndsSessionAndReturnsToLogin() {
        SessionNavigator.logout(activity, "http://localhost:1");
        assertLoggedOutToLogin();
    }

    @Test
    public void ssoLogoutEndsTheSsoSessionFirst() {
        // launchSsoLogin marks an SSO login as launched in LoginLauncher, so its logout completes
        // instead of failing.
        LoginLauncher.getInstance().launchSsoLogin(activity, "http://sso.test", "code");
        AppUtil.setSsoLogin(true);
        SessionNavigator.logout(activity, "http://localhost:1");
        assertLoggedOutToLogin();
        assertFalse(AppUtil.isSsoLogin());
    }

    @Test
    public void failedSsoLogoutClearsLoginDataAndSendsLogoutHome() {
        // No launchSsoLogin call comes first, so LoginLauncher's logout reports failure. The
        // navigator still clears the SSO flag and the user name, and the home it starts carries
        // action_logout.
        AppUtil.setSsoLogin(true);
        SessionNavigator.logout(activity, "http://localhost:1");
        assertFalse(AppUtil.isSsoLogin());
        assertNull(PhoneUtil.getString("uName", null));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_logout", home.getAction());
        assertTrue(activity.isFinishing());
        assertHomeLaunchesLogin(home);
    }

    @Test
    public void launchLoginWithoutAccessCodesStartsPlainLogin() {
        // With the SSO flag set and no access codes, launchLogin clears the flag and falls back to
        // the plain sign-in action.
        AppUtil.setSsoLogin(true);
        SessionNavigator.launchLogin(activity);
        assertFalse(AppUtil.isSsoLogin());
        assertEquals(LoginLauncher.ACTION_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void launchWithEmptyAccessCodeAsksForTheCode() {
        // No SP_CODE is stored, so PreLoginActivity is opened with no action to ask for one, and
        // nothing is stored under SP_CODE.
        SessionNavigator.launchWithAccessCode(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getAction());
        assertNull(PhoneUtil.getString("SP_CODE", null));
    }

    @Test
    public void loadingDialogIsShownUncancellableThenHidden() {
        SessionNavigator.showLoadingDialog(activity);
        // Fragment transactions are committed asynchronously, so the test waits until a fragment
        // with the tag can be found.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG) != null);
        assertFalse(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG)).isCancelable());
        SessionNavigator.hideLoadingDialog(activity);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG) == null);
        // A second hide, with no dialog left, must not throw.
        SessionNavigator.hideLoadingDialog(activity);
    }
}
