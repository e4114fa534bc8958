/*
 * Tests FileOperation's listing of a log folder and FileWatcherService's static set of log file
 * names. The tests cover name order and the exclusion of subfolders, a type filter, a watcher
 * thread that notices a newly created file, and a config-center path setting that names several
 * folders separated by commas.
 */
package com.renbeto.framework.agent.common;

import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.framework.agent.filelistener.FileWatcherService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogFolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void projectName() {
        // The log path key in the third test carries the prefix "shop", which matches this project
        // name, so the property is set before any test runs.
        System.setProperty("sz.framework.projectName", "shop");
    }

    @Test
    public void theFilesOfAFolderComeInNameOrderWithoutSubfolders() throws Exception {
        folder.newFile("b.log");
        folder.newFolder("archive");
        folder.newFile("a.log.10");
        folder.newFile("a.log.2");
        List<String> names = new ArrayList<>();
        for (File file : FileOperation.getLogDirLogFile(folder.getRoot().getPath())) {
            names.add(file.getName());
        }
        // Names sort as plain strings, so "a.log.10" comes before "a.log.2" because '1' is less
        // than '2'. The "archive" folder is not listed.
        assertEquals(Arrays.asList("a.log.10", "a.log.2", "b.log"), names);
        // A missing folder gives an empty list, not an exception.
        assertEquals(0, FileOperation.getLogDirLogFile(folder.getRoot().getPath() + "/missing").size());

        List<String> aLogs = new ArrayList<>();
        for (File file : FileOperation.getLogDirLogFileByType(folder.getRoot().getPath(), "a.log")) {
            aLogs.add(file.getName());
        }
        // The results are compared as sets, so only which files match "a.log" is checked, not
        // their order. "b.log" is excluded.
        assertEquals(new HashSet<>(Arrays.asList("a.log.10", "a.log.2")), new HashSet<>(aLogs));
    }

    @Test
    public void aWatcherThreadCollectsTheNameOfACreatedFile() throws Exception {
        FileWatcherService.createNewThread(folder.getRoot().getPath());
        // The watcher thread gets a second to start before the file is created.
        Thread.sleep(1000);
        folder.newFile("app.2026-12-18.log");
        // The set is filled by another thread, so this polls once a second for up to 10 s.
        await("the created file's name", 10, () -> FileWatcherService.getNewLogFileSet().contains("app.2026-12-18.log"));
    }

    @Test
    public void theLogFolderSettingListsEachFolderAndEachFoldersFilesAreTakenIn() throws Exception {
        File a = folder.newFolder("a");
        File b = folder.newFolder("b");
        new File(a, "a.log").createNewFile();
        new File(b, "b.log").createNewFile();
        File data = folder.newFile("conf_center_data.properties");
        // The two folder paths are joined by a comma with no space.
        Files.write(data.toPath(), ("shop.logagent.logfile.path=" + a + "," + b + "\n").getBytes(StandardCharsets.UTF_8));
        Properties confCenter = new Properties();
        confCenter.setProperty("confcenter.data.file", data.getPath());
        // The config center loads this data file in the same way conf_center.properties points to
        // it in AgentTestSupport.
        DefaultConfigCenterManager.getInstance().dynamicLoad(confCenter);

        // There is one entry per comma-separated folder, in the order given.
        assertArrayEquals(new String[] {a.getPath(), b.getPath()}, FileWatcherService.initLogPathConfig());
        FileWatcherService.addInitLogFileToSet();
        // The check uses containsAll because the set is static and may already hold names added by
        // the other tests.
        assertTrue(FileWatcherService.getNewLogFileSet().containsAll(Arrays.asList("a.log", "b.log")));
    }
}
