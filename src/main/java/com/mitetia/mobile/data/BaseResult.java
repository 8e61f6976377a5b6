/*
 * Jackson bean for a server reply; unknown JSON fields are skipped, and data stays null when the
 * reply has no data field.
 */
package com.mitetia.mobile.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Map;

/**
 * 服务端返回结果，业务数据在 data 中
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResult {

    private Map<String, Object> data;

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
