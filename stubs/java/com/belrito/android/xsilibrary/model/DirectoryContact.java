// Stand-in for the XSI library's directory entry; Gson fills it from GET /directory.
package com.belrito.android.xsilibrary.model;

public class DirectoryContact {
    private String id;
    private String name;
    private String number;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
