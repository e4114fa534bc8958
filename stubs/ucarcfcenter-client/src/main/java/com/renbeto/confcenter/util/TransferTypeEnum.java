/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): the kinds of change of a source.
 */
package com.renbeto.confcenter.util;

public enum TransferTypeEnum {
    TRANSFER_ADD, TRANSFER_UPDATE, TRANSFER_REDUCE;

    public int getType() {
        return ordinal() + 1;
    }
}
