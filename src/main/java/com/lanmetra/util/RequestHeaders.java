package com.lanmetra.util;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    /** The HTTP headers of a handler's connection options (header name to value); empty for none. */
    public static Map<String, String> toMap(Map<String, ?> options) {
        Map<String, String> headers = new HashMap<>();
        if (options != null) {
            for (Map.Entry<String, ?> e : options.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    headers.put(e.getKey(), e.getValue().toString());
                }
            }
        }
        return headers;
    }
}
