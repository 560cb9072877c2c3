// Stand-in for the UMS library's service entry of the configuration.
package com.belrito.android.umslibrary.model;

public class ServiceSettings {
    private String name;
    private boolean visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
