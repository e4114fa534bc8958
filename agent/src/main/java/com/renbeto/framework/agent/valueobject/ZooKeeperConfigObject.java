/*
 * Holds three string settings for reaching the message queue through ZooKeeper: root path, topic
 * name and server address prefix, each read and written through plain accessors.
 */
package com.renbeto.framework.agent.valueobject;

import java.io.Serializable;

/**
 * There are no defaults or checks, so each field stays null until its setter runs.
 */
public class ZooKeeperConfigObject implements Serializable{

    //ZooKeeper根路径
    private String mqzkPrefix;

    //主题名称
    private String mqzkTopic;
    //mq域名前缀
    private String mqzkServerAddressPrefix;

    public String getMqzkPrefix() {
        return mqzkPrefix;
    }

    public void setMqzkPrefix(String mqzkPrefix) {
        this.mqzkPrefix = mqzkPrefix;
    }

    public String getMqzkTopic() {
        return mqzkTopic;
    }

    public void setMqzkTopic(String mqzkTopic) {
        this.mqzkTopic = mqzkTopic;
    }

    public String getMqzkServerAddressPrefix() {
        return mqzkServerAddressPrefix;
    }

    public void setMqzkServerAddressPrefix(String mqzkServerAddressPrefix) {
        this.mqzkServerAddressPrefix = mqzkServerAddressPrefix;
    }
}
