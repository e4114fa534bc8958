package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static org.junit.Assert.assertNull;

public class RunTimeSwitchTest {
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        webapp = AgentTestSupport.startAgent("1 opened\n", "logagent.logcollection.switch.white", "all",
                "shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "1");
    }

    @Test
    public void switchedOffTheAgentSendsNothingUntilItIsSwitchedOnAgain() throws Exception {
        await("the first record", 120, () -> messageWith("1 opened") != null);
        webapp.set("shop.logAgent.switch", "false");
        Thread.sleep(15000);
        webapp.appendLog("app.log", "2 paid\n");
        Thread.sleep(30000);
        assertNull(messageWith("2 paid"));

        webapp.set("shop.logAgent.switch", "true");
        await("the record appended while off", 120, () -> messageWith("2 paid") != null);
    }
}
