/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq): what to send, and where.
 */
package com.renbeto.framework.metaq.send;

public class MqSendParVo {
    private String prefix;
    private String topic;
    private byte[] data;
    private String servers;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }
}
