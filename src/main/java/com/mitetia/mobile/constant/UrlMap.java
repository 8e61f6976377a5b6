/*
 * Holds one shared, mutable static map from string keys to string values.
 */
package com.mitetia.mobile.constant;

import java.util.HashMap;
import java.util.Map;

public class UrlMap {
    public static Map<String, String> urlMap = new HashMap<String, String>();
}
