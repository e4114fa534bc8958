/*
 * Carries one read of a log file as a serializable value: the file's location, its name with and
 * without suffix, an integer log type, the data read, how far processing has reached, and the
 * file's size and last-modified time. Every field is a plain property set through the full
 * constructor or the setters, with no checks or derived values, so keeping offset, size and data
 * consistent is left to the caller.
 */
package com.renbeto.framework.agent.valueobject;

import java.io.Serializable;

public class LogObject implements Serializable {

    //全路径(不包含文件名)
    private String filePath;

    //日志文件的基础名称(即除去后缀以后剩余的文件名)
    private String basicsLogFileName;

    //文件名
    private String fileName;

    //日志文件类型
    private int logType;

    //日志数据
    private String logData;

    //该文件已经处理到的文件偏移量
    private long offset;

    //文件的最后修改时间
    private String lastModifyTime;

    //文件大小
    private long fileSize;


    /**
     * Leaves strings null and numbers zero, so an object filled only partly through setters
     * reports offset 0 and size 0.
     */
    public LogObject() {
    }

    /**
     * Arguments come in a different order from the field declarations, with file name first, path
     * sixth and size last; swapping two String arguments still compiles, so positional callers
     * must follow this signature exactly.
     */
    public LogObject(String fileName, int logType, String logData, long offset, String lastModifyTime, String filePath, String basicsLogFileName, long fileSize) {
        this.fileName = fileName;
        this.logType = logType;
        this.logData = logData;
        this.offset = offset;
        this.lastModifyTime = lastModifyTime;
        this.filePath = filePath;
        this.basicsLogFileName = basicsLogFileName;
        this.fileSize = fileSize;
    }

    public String getBasicsLogFileName() {
        return basicsLogFileName;
    }

    public void setBasicsLogFileName(String basicsLogFileName) {
        this.basicsLogFileName = basicsLogFileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(String lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getLogData() {
        return logData;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Writes every field as name:value separated by commas, in declaration order except that
     * fileSize comes before lastModifyTime, and includes logData in full.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("filePath:" + filePath + ",");
        sb.append("basicsLogFileName:" + basicsLogFileName + ",");
        sb.append("fileName:" + fileName + ",");
        sb.append("logType:" + logType + ",");
        sb.append("logData:" + logData + ",");
        sb.append("offset:" + offset + ",");
        sb.append("fileSize:" + fileSize + ",");
        sb.append("lastModifyTime:" + lastModifyTime);
        return sb.toString();
    }

}
