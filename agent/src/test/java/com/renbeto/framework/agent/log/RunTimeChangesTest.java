/*
 * The test methods run in name order on one agent that starts with a whitelist naming only "crm".
 * Each step rewrites the config-center data file through set, which moves the new file into place
 * in one step. It then waits, or sleeps, before appending lines and checking the topic.
 */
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
import static org.junit.Assert.assertNull;

/**
 * Run-time changes of the config center, in order on one agent: the whitelist, the send mode and
 * the count threshold, and the project's own switch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTimeChangesTest {
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The whitelist leaves "shop" out, so the agent starts without collecting.
        webapp = AgentTestSupport.startAgent("1 opened\n2 paid\n", "logagent.logcollection.switch.white", "crm",
                "shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "2");
    }

    @Test
    public void step1AProjectLeftOutOfTheWhitelistCollectsOnlyOnceItIsNamed() throws Exception {
        // This 75 s pause shows that nothing is sent while the project is not listed.
        Thread.sleep(75000);
        assertNull(messageWith("2 paid"));
        // The space after the comma is removed by the trim, so " shop" matches.
        webapp.set("logagent.logcollection.switch.white", "crm, shop");
        await("the first batch", 120, () -> messageWith("2 paid") != null);
        // The lines written before the whitelist change are sent after it.
        assertEquals(Arrays.asList("1 opened", "2 paid"), messageWith("2 paid"));
    }

    @Test
    public void step2ImmediateModeSendsARecordAsSoonAsItIsRead() throws Exception {
        webapp.set("shop.logAgent.immediate.send.switch", "true");
        // The pause gives the agent time to pick up the change before the line is appended.
        Thread.sleep(20000);
        webapp.appendLog("app.log", "3 packed\n");
        await("the record", 60, () -> messageWith("3 packed") != null);
        // A single record arrives alone, even though the count threshold is still 2.
        assertEquals(Collections.singletonList("3 packed"), messageWith("3 packed"));
    }

    @Test
    public void step3SwitchedOffItSendsBatchesOfTheChangedCount() throws Exception {
        // Both settings change in one write of the data file.
        webapp.set("shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "3");
        Thread.sleep(20000);
        webapp.appendLog("app.log", "4 shipped\n5 delivered\n6 rated\n");
        await("the batch", 60, () -> messageWith("6 rated") != null);
        assertEquals(Arrays.asList("4 shipped", "5 delivered", "6 rated"), messageWith("6 rated"));
    }

    /**
     * This step uses the project's own switch, a key separate from the whitelist.
     */
    @Test
    public void step4TheProjectSwitchedOffSendsNothingUntilItIsSwitchedOnAgain() throws Exception {
        webapp.set("shop.logAgent.switch", "false");
        Thread.sleep(15000);
        webapp.appendLog("app.log", "7 returned\n8 refunded\n9 closed\n");
        Thread.sleep(30000);
        // Thirty seconds after the append, still nothing has been sent.
        assertNull(messageWith("9 closed"));
        webapp.set("shop.logAgent.switch", "true");
        // The lines appended while the switch was off are sent once it is turned back on.
        await("the records appended while off", 120, () -> messageWith("9 closed") != null);
    }
}
