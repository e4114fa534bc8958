/*
 * Stand-in for the config-center client jar (ucarcfcenter-client). The config center is served from
 * a data file, a properties file of source name = value, named by "confcenter.data.file" in
 * conf_center.properties. dynamicLoad reads it, then re-reads it every few seconds and tells each
 * listener of each added, changed or removed source, each call on a thread of its own.
 */
package com.renbeto.confcenter.client.manager;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.util.TransferTypeEnum;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultConfigCenterManager {
    public static final String DATA_FILE_KEY = "confcenter.data.file";
    private static final long REFRESH_MILLIS = 2000L;
    private static final DefaultConfigCenterManager INSTANCE = new DefaultConfigCenterManager();

    private final List<DataChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ConfCenterApi confCenterApi;
    private volatile boolean isInitSuccess = false;

    public static DefaultConfigCenterManager getInstance() {
        return INSTANCE;
    }

    public boolean isIsInitSuccess() {
        return isInitSuccess;
    }

    public ConfCenterApi getConfCenterApi() {
        return confCenterApi;
    }

    public void addDataChangeListenerList(DataChangeListener dataChangeListener) {
        listeners.add(dataChangeListener);
    }

    public synchronized boolean dynamicLoad(Properties confCenterProperties) {
        if (isInitSuccess) {
            return true;
        }
        String dataFile = confCenterProperties == null ? null : confCenterProperties.getProperty(DATA_FILE_KEY);
        if (dataFile == null || dataFile.trim().isEmpty()) {
            return false;
        }
        Path dataPath = Paths.get(dataFile.trim());
        try {
            confCenterApi = new ConfCenterApi(read(dataPath));
        } catch (IOException e) {
            return false;
        }
        Thread refresher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(REFRESH_MILLIS);
                    refresh(read(dataPath));
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    // the file is being rewritten or is gone for a moment: keep the last values
                }
            }
        }, "confcenter-refresh");
        refresher.start();
        isInitSuccess = true;
        return true;
    }

    private void refresh(Map<String, String> now) {
        Map<String, String> before = confCenterApi.getSources();
        confCenterApi.setSources(now);
        Set<String> names = new HashSet<>(before.keySet());
        names.addAll(now.keySet());
        for (String name : names) {
            String oldValue = before.get(name);
            String newValue = now.get(name);
            if (Objects.equals(oldValue, newValue)) {
                continue;
            }
            TransferTypeEnum type = oldValue == null ? TransferTypeEnum.TRANSFER_ADD
                    : newValue == null ? TransferTypeEnum.TRANSFER_REDUCE : TransferTypeEnum.TRANSFER_UPDATE;
            DataSourceTransport transport = new DataSourceTransport(type,
                    new ClientDataSource(name, newValue == null ? oldValue : newValue));
            for (DataChangeListener listener : listeners) {
                new Thread(() -> listener.call(transport), "confcenter-callback").start();
            }
        }
    }

    private static Map<String, String> read(Path dataPath) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dataPath, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> sources = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            sources.put(name, properties.getProperty(name));
        }
        return sources;
    }
}
