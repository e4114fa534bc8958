package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static org.junit.Assert.assertEquals;

/**
 * Immediate mode from the start, then run-time changes of the mode and the count threshold: the
 * steps run in order on one agent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendModeTest {
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        webapp = AgentTestSupport.startAgent("1 opened\n2 paid\n", "logagent.logcollection.switch.white", "all",
                "shop.logAgent.immediate.send.switch", "true", "shop.logAgent.sendsize.threshold", "2");
    }

    @Test
    public void step1ImmediateModeSendsEachRecordOnItsOwn() throws Exception {
        await("both records", 120, () -> messageWith("1 opened") != null && messageWith("2 paid") != null);
        assertEquals(Collections.singletonList("1 opened"), messageWith("1 opened"));
        assertEquals(Collections.singletonList("2 paid"), messageWith("2 paid"));
    }

    @Test
    public void step2SwitchedOffItSendsBatchesOfTheChangedCount() throws Exception {
        webapp.set("shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "3");
        Thread.sleep(20000);
        webapp.appendLog("app.log", "3 packed\n4 shipped\n5 delivered\n");
        await("the batch", 60, () -> messageWith("5 delivered") != null);
        assertEquals(Arrays.asList("3 packed", "4 shipped", "5 delivered"), messageWith("5 delivered"));
    }

    @Test
    public void step3SwitchedOnAgainItSendsARecordAsSoonAsItIsRead() throws Exception {
        webapp.set("shop.logAgent.immediate.send.switch", "true");
        Thread.sleep(20000);
        webapp.appendLog("app.log", "6 rated\n");
        await("the record", 60, () -> messageWith("6 rated") != null);
        assertEquals(Collections.singletonList("6 rated"), messageWith("6 rated"));
    }
}
