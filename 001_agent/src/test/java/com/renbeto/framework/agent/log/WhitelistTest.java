package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.sentRecords;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static org.junit.Assert.assertTrue;

public class WhitelistTest {
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        webapp = AgentTestSupport.startAgent("1 opened\n", "logagent.logcollection.switch.white", "crm",
                "shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "1");
    }

    @Test
    public void aProjectLeftOutCollectsOnlyOnceTheWhitelistNamesIt() throws Exception {
        Thread.sleep(75000);
        assertTrue(sentRecords().isEmpty());

        webapp.set("logagent.logcollection.switch.white", "crm, shop");
        await("the record", 120, () -> messageWith("1 opened") != null);
    }
}
