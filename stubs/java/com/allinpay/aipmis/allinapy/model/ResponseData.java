/*
 * Stand-in for the card terminal SDK (not served): only what AllinPayMisPos calls. The real
 * terminal library replaces this file at deployment.
 */
package com.allinpay.aipmis.allinapy.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Response fields returned by the terminal, by name.
 */
public class ResponseData {

    private final Map<String, String> response = new LinkedHashMap<>();

    /**
     * The named field, or null when the terminal did not return it.
     */
    public String GetValue(String key) {
        return response.get(key);
    }

    public Map<String, String> getResponse() {
        return response;
    }
}
