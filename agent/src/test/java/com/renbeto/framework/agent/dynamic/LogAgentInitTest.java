/*
 * Checks that LogAgentInit.init returns false for each of three unusable paths and leaves the
 * config-center manager uninitialised.
 */
package com.renbeto.framework.agent.dynamic;

import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;

public class LogAgentInitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBlankPathTheWebappsFolderOrNoConfigCenterFileStartsNothing() throws Exception {
        File shop = folder.newFolder("webapps", "shop", "WEB-INF", "classes").getParentFile().getParentFile();
        // A blank path.
        assertFalse(LogAgentInit.init(" "));
        // The webapps folder itself, given with a trailing slash.
        assertFalse(LogAgentInit.init(shop.getParent() + "/"));
        // The shop webapp, which has WEB-INF/classes but no conf_center.properties in it.
        assertFalse(LogAgentInit.init(shop.getPath()));
        assertFalse(DefaultConfigCenterManager.getInstance().isIsInitSuccess());
    }
}
