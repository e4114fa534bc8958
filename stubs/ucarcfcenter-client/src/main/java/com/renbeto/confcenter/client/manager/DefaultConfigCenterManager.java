/*
 * Stand-in for the config-center client jar (ucarcfcenter-client), served from the properties file
 * (source name = value) that "confcenter.data.file" of conf_center.properties names. dynamicLoad
 * reads it, then re-reads it every 2 s and tells each listener of each added, changed or removed
 * source, each call on a thread of its own.
 */
package com.renbeto.confcenter.client.manager;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.util.TransferTypeEnum;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultConfigCenterManager {
    private static final DefaultConfigCenterManager INSTANCE = new DefaultConfigCenterManager();

    private final List<DataChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ConfCenterApi confCenterApi;

    public static DefaultConfigCenterManager getInstance() {
        return INSTANCE;
    }

    public boolean isIsInitSuccess() {
        return confCenterApi != null;
    }

    public ConfCenterApi getConfCenterApi() {
        return confCenterApi;
    }

    public void addDataChangeListenerList(DataChangeListener dataChangeListener) {
        listeners.add(dataChangeListener);
    }

    public synchronized boolean dynamicLoad(Properties confCenterProperties) {
        String dataFile = confCenterProperties == null ? null : confCenterProperties.getProperty("confcenter.data.file");
        if (confCenterApi != null || dataFile == null || dataFile.trim().isEmpty()) {
            return confCenterApi != null;
        }
        Path dataPath = Paths.get(dataFile.trim());
        try {
            confCenterApi = new ConfCenterApi(read(dataPath));
        } catch (IOException e) {
            return false;
        }
        new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(2000);
                    refresh(read(dataPath));
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    // the file is being rewritten or is gone for a moment: keep the last values
                }
            }
        }, "confcenter-refresh").start();
        return true;
    }

    private void refresh(Properties now) {
        Properties before = confCenterApi.getSources();
        confCenterApi.setSources(now);
        Set<String> names = new HashSet<>(before.stringPropertyNames());
        names.addAll(now.stringPropertyNames());
        for (String name : names) {
            String oldValue = before.getProperty(name);
            String newValue = now.getProperty(name);
            if (!Objects.equals(oldValue, newValue)) {
                TransferTypeEnum type = oldValue == null ? TransferTypeEnum.TRANSFER_ADD
                        : newValue == null ? TransferTypeEnum.TRANSFER_REDUCE : TransferTypeEnum.TRANSFER_UPDATE;
                DataSourceTransport transport = new DataSourceTransport(type, new ClientDataSource(name, newValue == null ? oldValue : newValue));
                for (DataChangeListener listener : listeners) {
                    new Thread(() -> listener.call(transport), "confcenter-callback").start();
                }
            }
        }
    }

    private static Properties read(Path dataPath) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dataPath)) {
            properties.load(reader);
        }
        return properties;
    }
}
