package com.renbeto.framework.agent.common;

import com.renbeto.framework.agent.filelistener.FileWatcherService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static org.junit.Assert.assertEquals;

public class LogFolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFilesOfAFolderComeInNameOrderWithoutSubfolders() throws Exception {
        folder.newFile("b.log");
        folder.newFolder("archive");
        folder.newFile("a.log.10");
        folder.newFile("a.log.2");
        List<String> names = new ArrayList<>();
        for (File file : FileOperation.getLogDirlogFile(folder.getRoot().getPath())) {
            names.add(file.getName());
        }
        assertEquals(Arrays.asList("a.log.10", "a.log.2", "b.log"), names);
        assertEquals(0, FileOperation.getLogDirlogFile(folder.getRoot().getPath() + "/missing").size());
    }

    @Test
    public void aWatcherThreadCollectsTheNameOfACreatedFile() throws Exception {
        FileWatcherService.createNewThread(folder.getRoot().getPath());
        Thread.sleep(1000);
        folder.newFile("app.2026-12-18.log");
        await("the created file's name", 10, () -> FileWatcherService.getNewLogFileSet().contains("app.2026-12-18.log"));
    }
}
