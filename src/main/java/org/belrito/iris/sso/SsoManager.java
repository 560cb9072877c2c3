package org.belrito.iris.sso;

import com.belrito.android.common.auth.LoginLauncher;
import com.belrito.android.common.auth.LogoutCallback;

public class SsoManager {
    private static final SsoManager instance = new SsoManager();

    public static SsoManager getInstance() {
        return instance;
    }

    /** Ends the SSO session through the sign-in service. */
    public void logout(LogoutCallback callback) {
        LoginLauncher.getInstance().logout(callback);
    }
}
