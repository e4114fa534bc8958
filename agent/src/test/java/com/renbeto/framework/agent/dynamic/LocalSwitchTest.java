/*
 * With no config center available, init still learns the webapp's classes folder. After that, each
 * call of monitorPrivateDataSourceAction with a null source reads switch.properties again and
 * starts or stops ParseCollectLog.
 */
package com.renbeto.framework.agent.dynamic;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.framework.agent.zk.ParseCollectLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalSwitchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutTheProjectsSwitchEachChangeReadsSwitchPropertiesAfresh() throws Exception {
        // The layout is webapps/shop/WEB-INF/classes. The path passed below is the shop folder,
        // because the parent of WEB-INF is shop.
        File classes = folder.newFolder("webapps", "shop", "WEB-INF", "classes");
        File switchFile = new File(classes, "switch.properties");
        Files.write(switchFile.toPath(), "logAgent.switch=true\n".getBytes(StandardCharsets.UTF_8));
        // no config center here: init stops there, with the webapp's classes folder known
        LogAgentInit.init(classes.getParentFile().getParent());

        // A null source means the project's own switch is absent, so the switch file is read
        // instead.
        LogAgentDynamicConfigLoader.monitorPrivateDataSourceAction((ClientDataSource) null);
        assertTrue(ParseCollectLog.isIsRunning());
        // The file is rewritten between the two calls, which shows that its value is not kept from
        // the first read.
        Files.write(switchFile.toPath(), "logAgent.switch=false\n".getBytes(StandardCharsets.UTF_8));
        LogAgentDynamicConfigLoader.monitorPrivateDataSourceAction((ClientDataSource) null);
        assertFalse(ParseCollectLog.isIsRunning());
    }
}
