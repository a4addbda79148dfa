/*
 * Holds four configuration strings (customer id, app id, app key and API URL) behind plain getters
 * and setters, with no defaults or validation. Each value stays null until its setter is called.
 */
package com.belbelio.pos.onlinepay;

public class SybConstants {
    private String SybCustId;

    private String SybAppId;

    private String SybAppKey;

    private String SybApiUrl;

    public String getSybCustId() {
        return SybCustId;
    }

    public void setSybCustId(String sybCustId) {
        SybCustId = sybCustId;
    }

    public String getSybAppId() {
        return SybAppId;
    }

    public void setSybAppId(String sybAppId) {
        SybAppId = sybAppId;
    }

    public String getSybAppKey() {
        return SybAppKey;
    }

    public void setSybAppKey(String sybAppKey) {
        SybAppKey = sybAppKey;
    }

    public String getSybApiUrl() {
        return SybApiUrl;
    }

    public void setSybApiUrl(String sybApiUrl) {
        SybApiUrl = sybApiUrl;
    }
}
