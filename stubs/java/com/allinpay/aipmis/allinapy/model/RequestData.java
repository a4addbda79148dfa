/*
 * Stand-in for the card terminal SDK (not served): only what AllinPayMisPos calls. The real
 * terminal library replaces this file at deployment.
 */
package com.allinpay.aipmis.allinapy.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request fields sent to the terminal, by name.
 */
public class RequestData {

    private final Map<String, String> request = new LinkedHashMap<>();

    public void PutValue(String key, String value) {
        request.put(key, value);
    }

    public Map<String, String> getRequest() {
        return request;
    }
}
