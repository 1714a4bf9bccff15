package com.iflytek.msc.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek speech SDK's session parameters: the "key=value,key=value" text a
 * session is started with.
 */
public class e {

    private final Map<String, String> values = new HashMap<String, String>();

    public e(String text) {
        if (text != null) {
            for (String pair : text.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public int a(String key, int def) {
        String v = values.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    public boolean c(String key) {
        String v = values.get(key);
        return "1".equals(v) || "true".equals(v);
    }
}
