/*
 * Tests ParseCollectLog's reader. realtimeReadLog splits app.log into entries that start with a
 * digit, together with their continuation lines, and queues each entry with its end offset in
 * bytes. run works from a stored node: it reads backups that are newer than the record, and
 * rereads a file that has become shorter than the stored offset. The queue is static and is
 * drained after each step.
 */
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

    /**
     * Each call overwrites app.log.
     */
    private File logFile(String text) throws Exception {
        return Files.write(new File(folder.getRoot(), "app.log").toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** What the reader put in the queue: each record's data, trimmed, and its offset. */
    private static List<String> queued() {
        List<String> records = new ArrayList<>();
        // Polling until null drains the queue, so records from one step don't leak into the next.
        for (LogObject record; (record = (LogObject) ParseCollectLog.getLogInfoQueue().poll()) != null; ) {
            records.add(record.getLogData().trim() + " @" + record.getOffset());
        }
        return records;
    }

    private List<String> read(String text) throws Exception {
        // Reading starts at offset 0.
        new ParseCollectLog().realtimeReadLog(logFile(text), 0, "/test/logs", "app.log");
        return queued();
    }

    @Test
    public void anEntryStartsWithADigitAndKeepsItsContinuationLinesUpToItsEndOffset() throws Exception {
        String failed = "2 ERROR failed\njava.lang.IllegalStateException: boom\n\tat A.b(A.java:1)\n";
        // Offsets count UTF-8 bytes. The first line is 7 ASCII bytes plus 5 Chinese characters of
        // 3 bytes each plus a newline, giving 23. The failed entry adds 15, 38 and 18 bytes to
        // reach 94, and "3 INFO last\n" adds 12 to reach 106.
        assertEquals(Arrays.asList("1 INFO 订单已支付 @23", failed.trim() + " @94", "3 INFO last @106"),
                read("1 INFO 订单已支付\n" + failed + "3 INFO last\n"));
        // The empty line stays inside the first entry. 4 + 5 + 1 + 5 bytes end it at 15.
        assertEquals(Arrays.asList("1 a\nat x\n\nat y @15", "2 b @19"), read("1 a\nat x\n\nat y\n2 b\n"));
    }

    @Test
    public void theLastLinesOfAFileAreReadWhole() throws Exception {
        // The file's last entry is queued even though no line starting with a digit follows it.
        assertEquals(Arrays.asList("1 a @4", "2 b @8", "3 c @12"), read("1 a\n2 b\n3 c\n"));
        // Trailing continuation lines stay with the last entry, giving 4 + 4 + 5 + 5 + 5 = 23.
        assertEquals(Arrays.asList("1 a @4", "2 b\nat x\nat y\nat z @23"), read("1 a\n2 b\nat x\nat y\nat z\n"));
    }

    /** The task of app.log in a folder of files given as name, text, modify time; its node records app.log as read to its end. */
    private ParseCollectLog rolledFolder(Object... nameTextTimes) throws Exception {
        // Each triple is a name, a text and a last-modified time in milliseconds.
        File dir = folder.newFolder();
        for (int i = 0; i < nameTextTimes.length; i += 3) {
            Files.write(new File(dir, (String) nameTextTimes[i]).toPath(), ((String) nameTextTimes[i + 1]).getBytes(StandardCharsets.UTF_8))
                    .toFile().setLastModified((Long) nameTextTimes[i + 2]);
        }
        File appLog = new File(dir, "app.log");
        ZkNodeDataObject node = new ZkNodeDataObject();
        node.setLogFileName("app.log");
        // The stored offset is app.log's full length, so app.log itself has nothing new.
        node.setOffset(appLog.length());
        node.setLastModifyTime(String.valueOf(appLog.lastModified()));
        return new ParseCollectLog(node, dir.getPath(), "app.log", "/test/logs");
    }

    @Test
    public void backupsNewerThanTheRecordAreReadWholeAndThoseOfLaterDaysOneARunOldestFirst() throws Exception {
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        // app.log.1 was modified after app.log's recorded time, so its single entry is read, with
        // an offset of 4 in its own file. app.log's two lines are not queued.
        rolledFolder("app.log", "1 a\n2 b\n", now - 10000, "app.log.1", "3 c\n", now).run();
        assertEquals(Arrays.asList("3 c @4"), queued());

        // app.log.1 is one day old and app.log.2 is current. The first run reads only app.log.1
        // and the second run reads app.log.2, with offsets counted from each file's own start.
        ParseCollectLog laterDays = rolledFolder("app.log", "1 a\n", now - 2 * day, "app.log.1", "2 b\n2 c\n2 d\n", now - day, "app.log.2", "3 c\n", now);
        laterDays.run();
        assertEquals(Arrays.asList("2 b @4", "2 c @8", "2 d @12"), queued());
        laterDays.run();
        assertEquals(Arrays.asList("3 c @4"), queued());
    }

    @Test
    public void aFileShorterThanTheStoredOffsetIsReadAgainFromTheStart() throws Exception {
        logFile("1 a\n");
        ZkNodeDataObject node = new ZkNodeDataObject();
        node.setLogFileName("app.log");
        // The stored offset of 1000 is past the 4-byte file.
        node.setOffset(1000);
        node.setLastModifyTime("0");
        ParseCollectLog parseCollectLog = new ParseCollectLog(node, folder.getRoot().getPath(), "app.log", "/test/logs");
        parseCollectLog.run();
        // The first run queues nothing. The second run reads the file from the start.
        assertEquals(Arrays.asList(), queued());
        parseCollectLog.run();
        assertEquals(Arrays.asList("1 a @4"), queued());
    }
}
