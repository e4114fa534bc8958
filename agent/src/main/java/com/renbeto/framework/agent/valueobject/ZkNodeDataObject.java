/*
 * Holds the progress record for one log file as kept in a ZooKeeper node: file name, processed
 * offset, last-modified time and current size. The node's own path is stored alongside but marked
 * JsonIgnore, so Jackson leaves it out of the node data, and a deserialized object has it null
 * until it is set.
 */
package com.renbeto.framework.agent.valueobject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ZkNodeDataObject implements Serializable {

    //日志文件的名称
    private String logFileName;
    //偏移量
    private long offset;
    //文件最后修改日期
    private String lastModifyTime;
    //文件当前大小
    private long logFileSize;
    //该节点对应到zk上的地址
    @JsonIgnore
    private String zkPathName;

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(String lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getLogFileSize() {
        return logFileSize;
    }

    public void setLogFileSize(long logFileSize) {
        this.logFileSize = logFileSize;
    }

    public String getZkPathName() {
        return zkPathName;
    }

    public void setZkPathName(String zkPathName) {
        this.zkPathName = zkPathName;
    }

    /**
     * Omits zkPathName, so records from different nodes with equal data print the same.
     */
    @Override
    public String toString() {
        return "[logFileName:" + logFileName + ",offset:" + offset + ",lastModifyTime:" + lastModifyTime + ",logFileSize:" + logFileSize + "]";
    }
}
