package com.mitetia.mobile.javascript;

/**
 * 调用原生方法接口
 */
public interface JavascriptHandler {
    /**
     * @param message 调用接口携带的参数
     * @param callback 回调
     * @throws Exception
     */
    void handle(String message, AbstractCallback callback) throws Exception;
}
