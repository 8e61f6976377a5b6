/*
 * Reads the "key" entry of the map returned by getData as a string.
 */
package com.mitetia.mobile.data;

public class Signature extends BaseResult {

    public String getKey() {
        return (String) getData().get("key");
    }

}
