// Stand-in for the configuration model of the maker's UMS library; Gson fills it from GET /config.
package com.belrito.android.umslibrary.model;

import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.List;

public class ConfigDetailsBean {
    private String webCallSettingsUrl;
    private String savedContactCachedLimit;
    private String savedContactCacheInterval;
    private List<ServiceSettings> services;
    private List<CallSettingParameter> parameters;
    private List<DirectoryType> directoryTypes;
    private boolean partialContactCache;

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    public List<DirectoryType> getDirectoryTypes() {
        return directoryTypes;
    }

    public boolean isPartialContactCache() {
        return partialContactCache;
    }
}
