/*
 * Stand-in for the maker's base-integrate-zookeper jar: one connected ZooKeeper session.
 */
package com.renbeto.framework.zk.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZkSessionManager {
    private final ZooKeeper zooKeeper;

    public ZkSessionManager(String servers) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        zooKeeper = new ZooKeeper(servers, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(15, TimeUnit.SECONDS)) {
            zooKeeper.close();
            throw new IllegalStateException("no ZooKeeper answers at " + servers);
        }
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }
}
