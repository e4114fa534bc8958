/*
 * Starts the full agent once, with the whitelist set to "all", batch mode, and a count threshold
 * of 2. app.log holds one single-line entry and one entry of three lines. The tests check the
 * batches sent, the movement of the offset node, and which file names in the log folder get a
 * node.
 */
package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static com.renbeto.framework.agent.AgentTestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;

public class LogCollectionTest {
    private static final String STARTED = "2026-12-17 10:00:00 INFO started";
    /**
     * Only the first of these three lines starts with a digit, so the stack trace lines stay in
     * the same record.
     */
    private static final String FAILED = "2026-12-17 10:00:01 ERROR failed\njava.lang.IllegalStateException: boom\n\tat shop.Order.pay(Order.java:42)";
    private static AgentTestSupport webapp;

    @BeforeClass
    public static void startAgent() throws Exception {
        // With a count of 2, the two entries make up the first batch. AgentTestSupport's time
        // threshold of 600000 ms means batches go by count.
        webapp = AgentTestSupport.startAgent(STARTED + "\n" + FAILED + "\n", "logagent.logcollection.switch.white", "all",
                "shop.logAgent.immediate.send.switch", "false", "shop.logAgent.sendsize.threshold", "2");
        // The dates are computed at run time, so the names below are always dated today or
        // yesterday.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // The names cover today's date after a dot, today's date as eight digits after an
        // underscore, yesterday's date, a numbered backup, an archive, a pid file and a script,
        // each created empty.
        for (String name : Arrays.asList("svc." + today + ".log", "job_" + today.replace("-", "") + ".log", "old." + yesterday + ".log",
                "app.log.1", "app.tar.gz", "app.pid", "restart.sh")) {
            webapp.appendLog(name, "");
        }
    }

    @Test
    public void newLinesReachTheTopicInBatchesAndTheOffsetNodeMovesOn() throws Exception {
        await("the first batch", 120, () -> messageWith(STARTED) != null);
        assertEquals(Arrays.asList(STARTED, FAILED), messageWith(STARTED));
        // The offset node is awaited separately from the message, because it is polled on its own.
        await("the offset of the first batch", 30, () -> webapp.offset("app.log") > 0);
        long firstOffset = webapp.offset("app.log");

        webapp.appendLog("app.log", "3 paid\n4 shipped\n");
        await("the second batch", 60, () -> messageWith("4 shipped") != null);
        assertEquals(Arrays.asList("3 paid", "4 shipped"), messageWith("4 shipped"));
        // The offset only has to grow past the first batch's offset.
        await("the offset of the second batch", 30, () -> webapp.offset("app.log") > firstOffset);
    }

    @Test
    public void onlyUndatedNamesWithoutDigitsAndNamesDatedTodayGetANode() throws Exception {
        await("the log folder's nodes", 120, () -> zooKeeper().exists(webapp.folderNode() + "/app.log", false) != null);
        // Only app.log, job.log and svc.log get a node. The last two are the names dated today
        // with the date removed, and the others get none.
        assertEquals(new TreeSet<>(Arrays.asList("app.log", "job.log", "svc.log")), new TreeSet<>(zooKeeper().getChildren(webapp.folderNode(), false)));
        // svc.log is empty, so its stored offset is 0.
        assertEquals(0, webapp.offset("svc.log"));
    }
}
