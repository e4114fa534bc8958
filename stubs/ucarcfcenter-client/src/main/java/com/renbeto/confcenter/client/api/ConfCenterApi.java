/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): answers sources from the values
 * that DefaultConfigCenterManager last read from its data file.
 */
package com.renbeto.confcenter.client.api;

import com.renbeto.confcenter.bean.vo.ClientDataSource;

import java.util.Properties;

public class ConfCenterApi {
    private volatile Properties sources;

    public ConfCenterApi(Properties sources) {
        this.sources = sources;
    }

    public ClientDataSource getDataSourceByKey(String key) {
        String value = sources.getProperty(key);
        return value == null ? null : new ClientDataSource(key, value);
    }

    public Properties getSources() {
        return sources;
    }

    public void setSources(Properties sources) {
        this.sources = sources;
    }
}
