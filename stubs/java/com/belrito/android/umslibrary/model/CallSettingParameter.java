// Stand-in for the UMS library's typed call settings parameter of the configuration.
package com.belrito.android.umslibrary.model;

public class CallSettingParameter {
    private String key;
    private String value;
    private String type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
