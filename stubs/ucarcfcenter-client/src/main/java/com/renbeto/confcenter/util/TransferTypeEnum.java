/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): the kinds of change of a source.
 */
package com.renbeto.confcenter.util;

public enum TransferTypeEnum {
    TRANSFER_ADD(1), TRANSFER_UPDATE(2), TRANSFER_REDUCE(3);

    private final int type;

    TransferTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
