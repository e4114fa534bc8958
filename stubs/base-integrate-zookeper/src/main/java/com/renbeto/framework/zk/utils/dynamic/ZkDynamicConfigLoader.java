/*
 * Stand-in for the maker's base-integrate-zookeper jar: ZooKeeper settings of one name, from the
 * config center's sources zk.<name>.servers and zk.<name>.prefix.
 */
package com.renbeto.framework.zk.utils.dynamic;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.framework.common.ConfigCenterUtil;

import java.util.Properties;

public class ZkDynamicConfigLoader {
    private static final String[] KEYS = {"servers", "prefix"};

    /**
     * The given defaults (null allowed) when the config center holds none of the sources.
     */
    public static Properties getZKProperties(String name, Properties defaults) {
        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();
        if (confCenterApi == null) {
            return defaults;
        }
        Properties properties = null;
        for (String key : KEYS) {
            ClientDataSource source = confCenterApi.getDataSourceByKey("zk." + name + "." + key);
            if (source != null) {
                properties = properties == null ? new Properties() : properties;
                properties.setProperty(key, source.getSourceValue().trim());
            }
        }
        return properties == null ? defaults : properties;
    }
}
