/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): told of each changed source.
 */
package com.renbeto.confcenter.client.core.callback;

import com.renbeto.confcenter.bean.vo.DataSourceTransport;

public interface DataChangeListener {
    void call(DataSourceTransport dataSourceTransport);
}
