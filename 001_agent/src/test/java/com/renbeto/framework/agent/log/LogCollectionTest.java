package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;
import com.renbeto.framework.zk.utils.ZkUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogCollectionTest {
    private static final String STARTED = "2026-12-17 10:00:00 INFO started";
    private static final String FAILED = "2026-12-17 10:00:01 ERROR failed\njava.lang.IllegalStateException: boom\n\tat shop.Order.pay(Order.java:42)";
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        webapp = AgentTestSupport.startAgent(STARTED + "\n" + FAILED + "\n", "logagent.logcollection.switch.white", "all",
                "shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "2");
        long day = 24 * 3600 * 1000L;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - day));
        for (String name : Arrays.asList("svc." + today + ".log", "job_" + today.replace("-", "") + ".log", "old." + yesterday + ".log",
                "app.log.1", "app.tar.gz", "app.pid", "restart.sh")) {
            webapp.appendLog(name, "");
        }
    }

    @Test
    public void newLinesReachTheTopicInBatchesAndTheOffsetNodeMovesOn() throws Exception {
        await("the first batch", 120, () -> messageWith(STARTED) != null);
        assertEquals(Arrays.asList(STARTED, FAILED), messageWith(STARTED));
        await("the offset of the first batch", 30, () -> webapp.offset("app.log") > 0);
        long firstOffset = webapp.offset("app.log");

        webapp.appendLog("app.log", "2026-12-17 10:00:02 INFO paid\n2026-12-17 10:00:03 INFO shipped\n");
        await("the second batch", 60, () -> messageWith("2026-12-17 10:00:03 INFO shipped") != null);
        assertEquals(Arrays.asList("2026-12-17 10:00:02 INFO paid", "2026-12-17 10:00:03 INFO shipped"),
                messageWith("2026-12-17 10:00:03 INFO shipped"));
        await("the offset of the second batch", 30, () -> webapp.offset("app.log") > firstOffset);
    }

    @Test
    public void onlyUndatedNamesWithoutDigitsAndNamesDatedTodayGetANode() throws Exception {
        await("the log folder's nodes", 120, () -> ZkUtils.ZK_SESSION_MANAGER.getZooKeeper().exists(webapp.folderNode() + "/app.log", false) != null);
        List<String> nodes = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper().getChildren(webapp.folderNode(), false);
        Collections.sort(nodes);
        assertEquals(Arrays.asList("app.log", "job.log", "svc.log"), nodes);
        assertTrue(ZkUtils.ZK_SESSION_MANAGER.getZooKeeper().getData(webapp.folderNode() + "/svc.log", false, null).length > 0);
    }
}
