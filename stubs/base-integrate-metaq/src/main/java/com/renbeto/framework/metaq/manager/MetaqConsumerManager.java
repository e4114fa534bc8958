/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq), on ZooKeeper (see
 * CommonMessageSend): one consumer per N.consumer.* group (prefix, topic, listener class) of
 * metaConsumer.properties hands each message stored after its start, once, in order, to its listener.
 */
package com.renbeto.framework.metaq.manager;

import com.renbeto.framework.metaq.handler.DefaultExecutorMessageListener;
import com.renbeto.framework.metaq.vo.MessageVO;
import com.renbeto.framework.utils.PropertiesReader;
import com.renbeto.framework.zk.utils.ZkUtils;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaqConsumerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaqConsumerManager.class);
    private static MetaqConsumerManager instance;

    public static synchronized MetaqConsumerManager getInstance() {
        if (instance == null) {
            instance = new MetaqConsumerManager();
        }
        return instance;
    }

    private MetaqConsumerManager() {
        Properties properties = PropertiesReader.getProperties("metaConsumer");
        for (int n = 1; properties != null && properties.getProperty(n + ".consumer.topic") != null; n++) {
            String topicPath = properties.getProperty(n + ".consumer.prefix").trim() + "/" + properties.getProperty(n + ".consumer.topic").trim();
            try {
                DefaultExecutorMessageListener listener = (DefaultExecutorMessageListener) Class
                        .forName(properties.getProperty(n + ".consumer.listener").trim()).getDeclaredConstructor().newInstance();
                ZkUtils.notExitCreate(ZkUtils.getZkSessionManager(), topicPath);
                List<String> stored = ZkUtils.getZkSessionManager().getZooKeeper().getChildren(topicPath, false);
                String last = stored.isEmpty() ? "" : Collections.max(stored);
                Thread consumer = new Thread(() -> consume(topicPath, last, listener), "metaq-consumer-" + topicPath);
                consumer.setDaemon(true);
                consumer.start();
            } catch (Exception e) {
                LOGGER.error("consumer " + n + " of " + topicPath + " not started", e);
            }
        }
    }

    private static void consume(String topicPath, String last, DefaultExecutorMessageListener listener) {
        ZooKeeper zooKeeper = ZkUtils.getZkSessionManager().getZooKeeper();
        while (true) {
            try {
                Thread.sleep(500);
                List<String> messages = zooKeeper.getChildren(topicPath, false);
                Collections.sort(messages);
                for (String message : messages) {
                    if (message.compareTo(last) > 0) {
                        last = message;
                        listener.handlerMessage(new MessageVO(zooKeeper.getData(topicPath + "/" + message, false, null)));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOGGER.error("consuming " + topicPath + " failed", e);
            }
        }
    }
}
