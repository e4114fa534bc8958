/*
 * Tests LogSend by itself, with records put straight into ParseCollectLog's shared queue. Calling
 * initSendLog a second time keeps the record already buffered, so the next batch holds both
 * records. A lone record is sent once the time threshold has passed.
 */
package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.AgentTestSupport;
import com.renbeto.framework.agent.valueobject.LogObject;
import com.renbeto.framework.agent.zk.ParseCollectLog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static com.renbeto.framework.agent.AgentTestSupport.messageWith;
import static org.junit.Assert.assertEquals;

/**
 * The sender of batches on its own, fed through the reader's queue: a batch of two records, or
 * whatever is buffered once 15 s have passed since the last send.
 */
public class BatchSendTest {
    /**
     * Builds a record with the fields the reader fills in and puts it on the queue that the sender
     * takes from.
     */
    private static void read(String logData) throws Exception {
        LogObject record = new LogObject();
        record.setFilePath("/test/logAgent/shop/logs");
        record.setBasicsLogFileName("app.log");
        record.setFileName("app.log");
        record.setLogData(logData);
        record.setLastModifyTime("0");
        ParseCollectLog.getLogInfoQueue().put(record);
    }

    @Test
    public void aRestartOfTheSenderKeepsTheBufferAndALoneRecordGoesOnceTheTimeIsUp() throws Exception {
        // messageWith reads the sent messages from ZooKeeper under the log topic, so the server
        // has to be running.
        AgentTestSupport.startZooKeeper();
        // The count threshold is 2 records and the time threshold is 15000 ms.
        LogSend.initSendLog(2, 15000);
        read("2 paid");
        // An empty queue means the sender has taken "2 paid" into its buffer. One record is below
        // the count of 2, so nothing has been sent yet.
        await("the record taken from the queue", 15, () -> ParseCollectLog.getLogInfoQueue().isEmpty());
        // initSendLog runs again while "2 paid" is still buffered.
        LogSend.initSendLog(2, 15000);
        read("3 packed");
        await("the batch", 30, () -> messageWith("3 packed") != null);
        // Both records arrive in one message, oldest first.
        assertEquals(Arrays.asList("2 paid", "3 packed"), messageWith("3 packed"));

        read("4 shipped");
        // The 40 s wait covers the 15 s time threshold counted from the previous send.
        await("the lone record", 40, () -> messageWith("4 shipped") != null);
        assertEquals(Collections.singletonList("4 shipped"), messageWith("4 shipped"));
    }
}
