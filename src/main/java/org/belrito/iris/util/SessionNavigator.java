/*
 * Static helpers that move the user through logout and into the right login screen. logout ends an
 * SSO session first when SSO login is in use, and performLogout then ends the session, clears
 * stored data and relaunches HomeScreenActivity with extras asking it to start login. launchLogin
 * chooses between access-code entry, SSO login and plain login from the stored SP code, the
 * access-code setting, the branding's SSO URL and a resource flag. The loading dialog helpers pair
 * through a shared fragment tag.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.auth.LoginLauncher;
import com.belrito.android.common.auth.LogoutCallback;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.multimedia.connect.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.data.DataStore;
import org.belrito.iris.fragments.LoadingDialogFragment;
import org.belrito.iris.fragments.ToolbarActions;
import org.belrito.iris.session.SessionController;
import org.belrito.iris.sso.SsoManager;

public class SessionNavigator {

    /**
     * Process-wide flag; only performLogout sets it here and this class never clears it.
     */
    public static AtomicBoolean loggingOut = new AtomicBoolean(false);

    public static void showLoadingDialog(BaseActivity activity) {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(LoadingDialogFragment.ARG_IS_LOADING, true);
        loadingDialog.setArguments(args);

        activity.getDialogManager().show(loadingDialog, LoadingDialogFragment.TAG);
    }

    public static void hideLoadingDialog(BaseActivity activity) {
        // Looks up the fragment by the tag showLoadingDialog used; if none is found, or it is not
        // a ToolbarActions, nothing is dismissed.
        Fragment progressDialogFragment = activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
        if (progressDialogFragment instanceof ToolbarActions) {
            ((ToolbarActions) progressDialogFragment).dismiss();
        }
    }

    /**
     * bwks is passed through to the relaunched home screen as the launch_bwks extra.
     */
    public static void logout(final Activity activity, final String bwks) {
        if (AppUtil.isSsoLogin()) {
            SsoManager ssoManager = SsoManager.getInstance();

            ssoManager.logout(new LogoutCallback() {
                @Override
                public void onCompleted() {
                    performLogout(activity, bwks);
                }

                @Override
                public void onFailed() {
                    AppUtil.clearLoginData();
                    Intent intent = new Intent(activity, HomeScreenActivity.class);
                    intent.setAction("action_logout");
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

        } else {
            performLogout(activity, bwks);
        }
    }

    private static void performLogout(Activity activity, String bwks) {
        // Set first so the flag is already on while the session is being ended.
        SessionNavigator.loggingOut.set(true);

        SessionController.getInstance().endSession();

        IrisApp irisApp = (IrisApp) activity.getApplication();
        irisApp.setLoggedOut(true);

        // The stored user name is handed to the app object before the data store and login data
        // are cleared.
        applyStoredUserName(activity);

        DataStore.getInstance(activity).clear();
        AppUtil.clearLoginData();

        Intent loginIntent = new Intent(activity, HomeScreenActivity.class);
        loginIntent.putExtra("launch_login", true);
        loginIntent.putExtra("launch_bwks", bwks);
        activity.startActivity(loginIntent);
        // Finishing removes the current activity so back navigation does not return into the
        // logged-out screen.
        activity.finish();
    }

    private static void applyStoredUserName(Activity activity) {
        String storedUserName = PhoneUtil.getString("uName", null);
        IrisApp irisApp = (IrisApp) activity.getApplicationContext();
        irisApp.setUserName(storedUserName);
    }

    public static void launchLogin(Activity activity) {
        String spCode = PhoneUtil.getString("SP_CODE", null);

        // No stored SP code while access codes are enabled sends the user to enter one first.
        if (TextUtils.isEmpty(spCode) && AppUtil.isAccessCodeEnabled()) {
            Intent intent = new Intent(activity, PreLoginActivity.class);
            activity.startActivity(intent);
            return;

        } else {

            DynamicBrandingResponse dynBranding = BrandingUtil.getDynamicBranding();
            // When no branding is cached it is loaded and read again; it can still be null, which
            // rules out the SSO branch below.
            if(dynBranding == null) {
                AppUtil.loadDynamicBranding();
                dynBranding = BrandingUtil.getDynamicBranding();
            }
            boolean isWXTEnable = AppUtil.context().getResources().getBoolean(R.bool.enableWXTMessaging);
            // SSO needs all three conditions, e.g. access codes on and an SSO URL present but the
            // messaging flag false falls to the PreLoginActivity branch.
            if(AppUtil.isAccessCodeEnabled() && dynBranding != null && ! TextUtils.isEmpty(dynBranding.getSsoUrl()) && isWXTEnable) {

                AppUtil.setSsoLogin(true);
                LoginLauncher.getInstance().launchSsoLogin(activity, dynBranding.getSsoUrl(), spCode);

            } else if (AppUtil.isAccessCodeEnabled()) {
                Intent intent = new Intent(activity, PreLoginActivity.class);
                // Reaching here with access codes on means an SP code is stored, so the action
                // asks PreLoginActivity to skip code entry.
                intent.setAction("action_skip_code");
                activity.startActivity(intent);

            } else {
                // The plain login path clears the SSO flag so a later logout skips the SSO step.
                AppUtil.setSsoLogin(false);
                LoginLauncher.getInstance().launchLogin(activity);
            }
        }
    }

    public static void launchWithAccessCode(Activity activity) {
        // A non-empty access code resource is stored as SP_CODE, so a later launchLogin finds a
        // code and skips entry.
        String accessCode = AppUtil.context().getResources().getString(R.string.accessCode);

        Intent intent = new Intent(activity, PreLoginActivity.class);

        if (TextUtils.isEmpty(accessCode)) {
            activity.startActivity(intent);

        } else {
            PhoneUtil.putString("SP_CODE", accessCode);
            intent.setAction("action_skip_code");
            activity.startActivity(intent);
        }
    }
}
