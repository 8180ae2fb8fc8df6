/*
 * Mutable holder for connection settings: the base URLs for the original and v2 APIs, an API
 * namespace and an application key. Every field starts null after the no-argument constructor and
 * is set one at a time through its setter. No value is checked or derived here.
 */
package me.welretor.api.impl.base;

public class ServiceInfo {

    private String apiUrl;
    private String apiV2Url;
    private String apiNameSpace;
    private String applicationKey;

    public ServiceInfo () {}

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    public void setApiNameSpace(String apiNameSpace) {
        this.apiNameSpace = apiNameSpace;
    }

    public String getApiNameSpace() {
        return this.apiNameSpace;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getApplicationKey() {
        return this.applicationKey;
    }

    /**
     * @return the apiV2Url
     */
    public String getApiV2Url() {
        return apiV2Url;
    }

    /**
     * @param apiV2Url the apiV2Url to set
     */
    public void setApiV2Url(String apiV2Url) {
        this.apiV2Url = apiV2Url;
    }
}
