/*
 * Stand-in for the maker's base-util-framework jar: the loaded config center's client, null before
 * it is loaded.
 */
package com.renbeto.framework.common;

import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;

public class ConfigCenterUtil {
    public static ConfCenterApi getConfCenterApi() {
        return DefaultConfigCenterManager.getInstance().getConfCenterApi();
    }
}
