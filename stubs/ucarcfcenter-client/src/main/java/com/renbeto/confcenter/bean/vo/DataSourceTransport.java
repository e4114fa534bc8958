/*
 * Stand-in for the config-center client jar (ucarcfcenter-client): one change of one source, as
 * handed to a DataChangeListener.
 */
package com.renbeto.confcenter.bean.vo;

import com.renbeto.confcenter.util.TransferTypeEnum;

public class DataSourceTransport {
    private final TransferTypeEnum transferTypeEnum;
    private final ClientDataSource clientDataSource;

    public DataSourceTransport(TransferTypeEnum transferTypeEnum, ClientDataSource clientDataSource) {
        this.transferTypeEnum = transferTypeEnum;
        this.clientDataSource = clientDataSource;
    }

    public TransferTypeEnum getTransferTypeEnum() {
        return transferTypeEnum;
    }

    public ClientDataSource getClientDataSource() {
        return clientDataSource;
    }
}
