/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): one source, a name and its value.
 */
package com.renbeto.confcenter.bean.vo;

public class ClientDataSource {
    private final String sourceName;
    private final String sourceValue;

    public ClientDataSource(String sourceName, String sourceValue) {
        this.sourceName = sourceName;
        this.sourceValue = sourceValue;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceValue() {
        return sourceValue;
    }
}
