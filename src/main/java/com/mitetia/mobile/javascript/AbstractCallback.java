/*
 * Single-method callback that receives a result message as a string.
 */
package com.mitetia.mobile.javascript;

public interface AbstractCallback {
    void call(String message);
}
