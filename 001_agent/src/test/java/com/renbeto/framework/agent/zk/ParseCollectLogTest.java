package com.renbeto.framework.agent.zk;

import com.renbeto.framework.agent.valueobject.LogObject;
import com.renbeto.framework.agent.valueobject.ZkNodeDataObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class ParseCollectLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File logFile(String text) throws Exception {
        return Files.write(new File(folder.getRoot(), "app.log").toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** What the reader put in the queue: each record's data, trimmed, and its offset. */
    private static List<String> queued() {
        List<String> records = new ArrayList<>();
        for (LogObject record; (record = (LogObject) ParseCollectLog.getLogInfoQueue().poll()) != null; ) {
            records.add(record.getLogData().trim() + " @" + record.getOffset());
        }
        return records;
    }

    private List<String> read(String text) throws Exception {
        new ParseCollectLog().realtimeReadLog(logFile(text), 0, "/test/logs", "app.log");
        return queued();
    }

    @Test
    public void anEntryStartsWithADigitAndKeepsItsContinuationLinesUpToItsEndOffset() throws Exception {
        String failed = "2 ERROR failed\njava.lang.IllegalStateException: boom\n\tat A.b(A.java:1)\n";
        assertEquals(Arrays.asList("1 INFO 订单已支付 @23", failed.trim() + " @94", "3 INFO last @106"),
                read("1 INFO 订单已支付\n" + failed + "3 INFO last\n"));
    }

    @Test
    public void theLastLinesOfAFileAreReadWhole() throws Exception {
        assertEquals(Arrays.asList("1 a @4", "2 b @8", "3 c @12"), read("1 a\n2 b\n3 c\n"));
        assertEquals(Arrays.asList("1 a @4", "2 b\nat x\nat y\nat z @23"), read("1 a\n2 b\nat x\nat y\nat z\n"));
    }

    @Test
    public void aFileShorterThanTheStoredOffsetIsReadAgainFromTheStart() throws Exception {
        logFile("1 a\n");
        ZkNodeDataObject node = new ZkNodeDataObject();
        node.setLogFileName("app.log");
        node.setOffset(1000);
        node.setLastModifyTime("0");
        ParseCollectLog parseCollectLog = new ParseCollectLog(node, folder.getRoot().getPath(), "app.log", "/test/logs");
        parseCollectLog.run();
        assertEquals(Arrays.asList(), queued());
        parseCollectLog.run();
        assertEquals(Arrays.asList("1 a @4"), queued());
    }
}
