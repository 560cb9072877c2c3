/*
 * Runs the app's start-up from end to end. It creates the home screen, answers its sign-in request
 * as alice with a login token, and waits until both the call settings page and a finished contact
 * sync are in. It then prints the toolbar title, the page and the saved contact count. It asserts
 * nothing and does not extend AppTestBase, using only that class's static helpers.
 */
package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.auth.LoginLauncher;
import com.multimedia.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.data.DataStore;
import org.belrito.iris.util.PhoneUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the host against the stand-in server at the default address,
 * signing in as alice, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The home screen asks for sign-in through startActivityForResult when it is created;
        // taking that intent lets the test send a result back to it.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the user id and token extras, as the sign-in screen would.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(LoginLauncher.EXTRA_USER_ID, "alice").putExtra(LoginLauncher.EXTRA_LOGIN_TOKEN, "demo-token"));
        // Both conditions are needed. The page and the sync finish separately, so waiting for only
        // one could print a count of zero or fail on a null page below.
        AppTestBase.idleUntil(() -> AppTestBase.webView(activity).getLastLoadDataWithBaseURL() != null
                && PhoneUtil.getSavedContactSyncTime() != 0);

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Page: " + AppTestBase.webView(activity).getLastLoadDataWithBaseURL().data);
        System.out.println("Saved contacts: "
                + DatabaseUtils.queryNumEntries(DataStore.getInstance(activity).getReadableDatabase(), "saved_contacts"));
    }
}
