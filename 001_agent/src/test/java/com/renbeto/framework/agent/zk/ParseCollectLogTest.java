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
import static org.junit.Assert.assertTrue;

public class ParseCollectLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File logFile(String text) throws Exception {
        File file = new File(folder.getRoot(), "app.log");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** What the reader put in the queue: each record's data, trimmed, and its offset. */
    private static List<String> queued() {
        List<String> records = new ArrayList<>();
        for (Object record; (record = ParseCollectLog.getLogInfoQueue().poll()) != null; ) {
            records.add(((LogObject) record).getLogData().trim() + " @" + ((LogObject) record).getOffset());
        }
        return records;
    }

    private static List<String> read(File file) {
        new ParseCollectLog().realtimeReadLog(file, 0, "/test/logs", "app.log");
        return queued();
    }

    @Test
    public void anEntryStartsWithADigitAndKeepsItsContinuationLinesUpToItsEndOffset() throws Exception {
        String paid = "2026-12-17 10:00:00 INFO 订单已支付\n";
        String next = "2026-12-17 10:00:01 INFO next\n";
        String failed = "2026-12-17 10:00:02 ERROR failed\njava.lang.IllegalStateException: boom\n\tat A.b(A.java:1)\n\tat A.c(A.java:2)\n";
        String last = "2026-12-17 10:00:03 INFO last\n";
        int paidEnd = paid.getBytes(StandardCharsets.UTF_8).length;
        assertEquals(Arrays.asList(paid.trim() + " @" + paidEnd, next.trim() + " @" + (paidEnd + next.length()),
                failed.trim() + " @" + (paidEnd + next.length() + failed.length()),
                last.trim() + " @" + (paidEnd + next.length() + failed.length() + last.length())),
                read(logFile(paid + next + failed + last)));
    }

    @Test
    public void theLastLinesOfAFileAreReadWhole() throws Exception {
        assertEquals(Arrays.asList("1 a @4", "2 b @8", "3 c @12"), read(logFile("1 a\n2 b\n3 c\n")));
        assertEquals(Arrays.asList("1 a @4", "2 b\nat x\nat y\nat z @23"), read(logFile("1 a\n2 b\nat x\nat y\nat z\n")));
    }

    @Test
    public void aFileShorterThanTheStoredOffsetIsReadAgainFromTheStart() throws Exception {
        File file = logFile("1 a\n");
        ZkNodeDataObject node = new ZkNodeDataObject();
        node.setLogFileName("app.log");
        node.setOffset(1000);
        node.setLastModifyTime("0");
        ParseCollectLog parseCollectLog = new ParseCollectLog(node, folder.getRoot().getPath(), "app.log", "/test/logs");
        parseCollectLog.run();
        assertTrue(queued().isEmpty());
        parseCollectLog.run();
        assertEquals(Arrays.asList("1 a @4"), queued());
    }
}
