package org.belrito.iris.app;

import android.app.Application;

import org.belrito.iris.util.AppUtil;

public class IrisApp extends Application {
    private boolean loggedOut;
    private String userName;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.init(this);
    }

    public void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
