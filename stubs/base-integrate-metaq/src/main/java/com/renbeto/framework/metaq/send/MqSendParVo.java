/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq): what to send, and where; read by
 * CommonMessageSend.
 */
package com.renbeto.framework.metaq.send;

public class MqSendParVo {
    String prefix;
    String topic;
    byte[] data;
    String servers;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }
}
