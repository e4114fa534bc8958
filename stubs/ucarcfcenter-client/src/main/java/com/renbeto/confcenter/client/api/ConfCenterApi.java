/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): answers sources from the values
 * that DefaultConfigCenterManager last read from its data file.
 */
package com.renbeto.confcenter.client.api;

import com.renbeto.confcenter.bean.vo.ClientDataSource;

import java.util.Map;

public class ConfCenterApi {
    private volatile Map<String, String> sources;

    public ConfCenterApi(Map<String, String> sources) {
        this.sources = sources;
    }

    public ClientDataSource getDataSourceByKey(String key) {
        String value = sources.get(key);
        return value == null ? null : new ClientDataSource(key, value);
    }

    public Map<String, String> getSources() {
        return sources;
    }

    public void setSources(Map<String, String> sources) {
        this.sources = sources;
    }
}
