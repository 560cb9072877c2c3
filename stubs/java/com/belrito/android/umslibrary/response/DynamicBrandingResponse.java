// Stand-in for the UMS library's branding answer; Gson fills it from GET /branding.
package com.belrito.android.umslibrary.response;

public class DynamicBrandingResponse {
    private String ssoUrl;

    public String getSsoUrl() {
        return ssoUrl;
    }
}
