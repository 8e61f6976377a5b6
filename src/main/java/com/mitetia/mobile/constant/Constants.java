/*
 * Collects the app's fixed endpoint strings, each web path built from one host constant, plus a
 * separate update-check address and an app identifier.
 */
package com.mitetia.mobile.constant;

public class Constants {
    public static final String HOST = "http://etax.qinghai.chinatax.gov.cn";
    public static final String BASE_APP = HOST + "/app";
    public static final String HOME_PAGE = BASE_APP + "/assets/portal/index.html";
    public static final String CHECK_UPDATE = "https://etax.qinghai.chinatax.gov.cn/appres/apk/version2.json";

    public static final String APP_ID = "YOUR_APP_ID";
}
