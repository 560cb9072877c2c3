// Stand-in for the maker's sign-in service, which is not rebuilt here. The launches start its
// sign-in screen for a result; that screen belongs to the host and answers RESULT_OK with
// EXTRA_USER_ID and EXTRA_LOGIN_TOKEN. Ending an SSO session works only after an SSO login.
package com.belrito.android.common.auth;

import android.app.Activity;
import android.content.Intent;

public class LoginLauncher {
    public static final String ACTION_SIGN_IN = "com.belrito.android.common.auth.SIGN_IN";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_LOGIN_TOKEN = "loginToken";
    public static final int REQUEST_LOGIN = 7001;
    private static final LoginLauncher instance = new LoginLauncher();
    private boolean ssoLaunched;

    public static LoginLauncher getInstance() {
        return instance;
    }

    public void launchLogin(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_LOGIN);
    }

    public void launchSsoLogin(Activity activity, String ssoUrl, String spCode) {
        ssoLaunched = true;
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN)
                .putExtra("ssoUrl", ssoUrl).putExtra("spCode", spCode), REQUEST_LOGIN);
    }

    public void logout(LogoutCallback callback) {
        if (ssoLaunched) {
            ssoLaunched = false;
            callback.onCompleted();
        } else {
            callback.onFailed();
        }
    }
}
