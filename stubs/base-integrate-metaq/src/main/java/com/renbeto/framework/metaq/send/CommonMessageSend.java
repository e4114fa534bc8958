/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq), with ZooKeeper as the broker: each
 * message is stored as a persistent sequential node <prefix>/<topic>/<sequence> on the ZooKeeper
 * named by servers, or on ZkUtils' session when servers is empty.
 */
package com.renbeto.framework.metaq.send;

import com.renbeto.framework.metaq.vo.ResultVO;
import com.renbeto.framework.utils.StringUtils;
import com.renbeto.framework.zk.utils.ZkSessionManager;
import com.renbeto.framework.zk.utils.ZkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

public class CommonMessageSend {
    private static final Map<String, ZkSessionManager> SESSIONS = new ConcurrentHashMap<>();

    public static ResultVO sendMessage(String prefix, String topic, byte[] data) {
        MqSendParVo mqSendParVo = new MqSendParVo();
        mqSendParVo.setPrefix(prefix);
        mqSendParVo.setTopic(topic);
        mqSendParVo.setData(data);
        return sendMessage(mqSendParVo);
    }

    public static ResultVO sendMessage(MqSendParVo mqSendParVo) {
        try {
            String servers = mqSendParVo.servers;
            ZkSessionManager session = StringUtils.isBlank(servers) ? ZkUtils.getZkSessionManager()
                    : SESSIONS.computeIfAbsent(servers.trim(), CommonMessageSend::connect);
            if (session == null) {
                return new ResultVO(false, 0, -1, "no ZooKeeper session for servers " + servers);
            }
            String topicPath = mqSendParVo.prefix + "/" + mqSendParVo.topic;
            ZkUtils.notExitCreate(session, topicPath);
            String node = session.getZooKeeper().create(topicPath + "/", mqSendParVo.data,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            return new ResultVO(true, 0, Long.parseLong(node.substring(node.lastIndexOf('/') + 1)), null);
        } catch (Exception e) {
            return new ResultVO(false, 0, -1, String.valueOf(e));
        }
    }

    private static ZkSessionManager connect(String servers) {
        try {
            return new ZkSessionManager(servers);
        } catch (Exception e) {
            return null;
        }
    }
}
