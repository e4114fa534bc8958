/*
 * Stand-in for the maker's base-integrate-zookeper jar: the ZooKeeper session named by the
 * "servers" of PropertiesReader's "zkConfig", connected when this class loads; null without that
 * setting or a connection. notExitCreate creates a node and its missing parents.
 */
package com.renbeto.framework.zk.utils;

import com.renbeto.framework.utils.PropertiesReader;
import com.renbeto.framework.utils.StringUtils;

import java.util.Properties;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZkUtils.class);

    public static final ZkSessionManager ZK_SESSION_MANAGER = connect();

    private static ZkSessionManager connect() {
        Properties zkConfig = PropertiesReader.getProperties("zkConfig");
        String servers = zkConfig == null ? null : zkConfig.getProperty("servers");
        if (StringUtils.isBlank(servers)) {
            LOGGER.warn("zkConfig names no servers");
            return null;
        }
        try {
            return new ZkSessionManager(servers.trim());
        } catch (Exception e) {
            LOGGER.warn("ZooKeeper connection failed", e);
            return null;
        }
    }

    public static ZkSessionManager getZkSessionManager() {
        return ZK_SESSION_MANAGER;
    }

    public static boolean notExitCreate(ZkSessionManager zkSessionManager, String path) throws Exception {
        ZooKeeper zooKeeper = zkSessionManager.getZooKeeper();
        int slash = 0;
        while (slash >= 0) {
            slash = path.indexOf('/', slash + 1);
            String node = slash < 0 ? path : path.substring(0, slash);
            try {
                zooKeeper.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            }
        }
        return zooKeeper.exists(path, false) != null;
    }
}
