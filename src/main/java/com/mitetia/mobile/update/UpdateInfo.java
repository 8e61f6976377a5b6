/*
 * Serializable holder of one release's version data. Field visibility ANY lets Jackson fill the
 * private fields directly without setters. Force is the only flag callers can change after
 * parsing.
 */
package com.mitetia.mobile.update;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import java.io.Serializable;

/**
 * 版本信息，由服务端的 version2.json 读出
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UpdateInfo implements Serializable {

    private String versionName;
    private int versionCode;
    private String updateMessage;
    private boolean force;
    private String apkUrl;
    private int size;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public boolean isForce() {
        return force;
    }

    public void setIsForce(boolean force) {
        this.force = force;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getSize() {
        return size;
    }
}
