package com.renbeto.framework.agent.valueobject;

import java.io.Serializable;
import java.util.List;

/**
 * One batch of log data as LogSend sends it: the project and machine it comes from, when it was
 * assembled, and the records.
 */
public class LogDataContent implements Serializable {

    //项目名称
    private String projectName;

    //本机IP
    private String ip;

    //组装时间
    private String currentDataTime;

    //日志数据
    private List<LogObject> logDataList;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCurrentDataTime() {
        return currentDataTime;
    }

    public void setCurrentDataTime(String currentDataTime) {
        this.currentDataTime = currentDataTime;
    }

    public List<LogObject> getLogDataList() {
        return logDataList;
    }

    public void setLogDataList(List<LogObject> logDataList) {
        this.logDataList = logDataList;
    }
}
