/*
 * Sends each message to the bridge's callbackJs together with the id fixed at construction, so
 * every reply carries its request id.
 */
package com.mitetia.mobile.javascript;

public class CommonCallback implements AbstractCallback {

    private JavascriptBridge bridge;
    private final Integer id;

    public CommonCallback(JavascriptBridge bridge, final Integer id) {
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public void call(String message) {
        bridge.callbackJs(id, message);
    }
}
