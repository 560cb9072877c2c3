package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger;

/** A plain stand-in for an analytics service: screen views go to the log. */
public class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void trackScreen(String name) {
        Logger.debug("Analytics", "Screen viewed: " + name);
    }
}
