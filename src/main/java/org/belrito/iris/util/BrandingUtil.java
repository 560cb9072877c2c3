package org.belrito.iris.util;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

public class BrandingUtil {
    private static DynamicBrandingResponse dynamicBranding;

    public static DynamicBrandingResponse getDynamicBranding() {
        return dynamicBranding;
    }

    public static void setDynamicBranding(DynamicBrandingResponse branding) {
        dynamicBranding = branding;
    }
}
