/*
 * Stand-in for the maker's base-integrate-zookeper jar: one connected ZooKeeper session.
 */
package com.renbeto.framework.zk.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZkSessionManager {
    private static final int SESSION_TIMEOUT_MILLIS = 30000;
    private static final int CONNECT_TIMEOUT_SECONDS = 15;

    private final ZooKeeper zooKeeper;

    public ZkSessionManager(String servers) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        zooKeeper = new ZooKeeper(servers, SESSION_TIMEOUT_MILLIS, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            zooKeeper.close();
            throw new IllegalStateException("no ZooKeeper answers at " + servers);
        }
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }
}
