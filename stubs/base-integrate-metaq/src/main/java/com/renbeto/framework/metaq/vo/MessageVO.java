/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq): one received message.
 */
package com.renbeto.framework.metaq.vo;

public class MessageVO {
    private final byte[] data;

    public MessageVO(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
