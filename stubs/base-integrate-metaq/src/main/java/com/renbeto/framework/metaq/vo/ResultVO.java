/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq): the outcome of one send.
 */
package com.renbeto.framework.metaq.vo;

public class ResultVO {
    private final boolean success;
    private final int partition;
    private final long offset;
    private final String errorMessage;

    public ResultVO(boolean success, int partition, long offset, String errorMessage) {
        this.success = success;
        this.partition = partition;
        this.offset = offset;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
