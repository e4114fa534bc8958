/*
 * Collects log objects that ParseCollectLog places on a shared queue, sends them as JSON through
 * an MQ client, and records in ZooKeeper how far each log file has been sent. A switch value from
 * the config center picks one of two modes. In immediate mode each object is sent alone and
 * retried every 30 seconds until it succeeds. In conditional mode a DataListener thread batches
 * objects until a count, time or size threshold is met. Each successful send fills logFileMap and
 * zkPathSet, which a scheduled task reads to write advanced offsets to ZooKeeper nodes. All fields
 * are static and shared by callers, the listener thread and the scheduled executor.
 */
package com.renbeto.framework.agent.log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.confcenter.util.TransferTypeEnum;
import com.renbeto.flexibleq.utils.JSONUtils;
import com.renbeto.framework.agent.valueobject.LogDataContent;
import com.renbeto.framework.agent.valueobject.LogObject;
import com.renbeto.framework.agent.valueobject.ZkNodeDataObject;
import com.renbeto.framework.agent.valueobject.ZooKeeperConfigObject;
import com.renbeto.framework.agent.zk.ParseCollectLog;
import com.renbeto.framework.agent.zk.ZkNodeManagerService;
import com.renbeto.framework.common.ConfigCenterUtil;
import com.renbeto.framework.common.GlobalMessage;
import com.renbeto.framework.metaq.send.CommonMessageSend;
import com.renbeto.framework.metaq.send.MqSendParVo;
import com.renbeto.framework.metaq.vo.ResultVO;
import com.renbeto.framework.utils.IpUtils;
import com.renbeto.framework.utils.PropertiesReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.data.Stat;

public class LogSend {

    private static final Logger logger = Logger.getLogger(LogSend.class);

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). DataListener compares it against
     * differences of System.currentTimeMillis().
     */
    private static final long DEFAULT_PUSH_MESSAGE_TIME_INTERVAL = 5 * 60 * 1000L;

    /**
     * Default batch size: a batch of 20 objects is sent without waiting for the time threshold.
     */
    private static final long DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD = 20L;

    private static final String LOGAGENT_MQZK_SERVERS_PREFIX = "logAgent.mqzk.servers";

    private static final String LOCAL_IP = IpUtils.getLocalIp();

    private static final String SLASH = "/";

    /**
     * Read once at class load; every project-specific config key below is built from this value at
     * that moment.
     */
    private static String PROJECT_NAME = GlobalMessage.getProjectNameNew();

    private final static String DOT = ".";

    /**
     * Project-specific key tried first by getZkConfig; for a project named "order" it is
     * "order.logagent.zk.config.info". The shared key below is the fallback.
     */
    private final static String PRIVATE_DATA_SOURCE_LOGAGENT_ZKCONFIG_INFO = PROJECT_NAME + DOT + "logagent.zk.config.info";

    private final static String PUBLIC_DATA_SOURCE_LOGAGENT_ZKCONFIG_INFO = "logagent.zk.config.info";

    /**
     * Used when the switch data source exists but its value is null or empty, which selects
     * conditional mode.
     */
    private static String PRIVATE_DATA_SOURCE_LOG_REPORT_DEFAULT_SWITCH_VALUE = "false";

    /**
     * Switch key: "true" selects immediate mode and "false" conditional mode. The start and stop
     * methods treat any other value as conditional, but initReportLogInfoConfig starts nothing for
     * such a value.
     */
    private static String PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX = PROJECT_NAME + DOT + "logAgent.immediate.send.switch";

    private static String PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_TRUE = "true";

    private static String PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_FALSE = "false";

    /**
     * Its value is parsed as a long in milliseconds by getDataSourceThreshold.
     */
    private static String PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX = PROJECT_NAME + DOT + "logAgent.sendtime.threshold";

    /**
     * Its value is parsed as a long object count by getDataSourceThreshold.
     */
    private static String PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX = PROJECT_NAME + DOT + "logAgent.sendsize.threshold";

    /**
     * A single thread runs every scheduled task here, so one slow ZooKeeper pass delays the next
     * task.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * Loop flag for realtimePushLogInfo. It is volatile so that config callbacks on other threads
     * can stop the loop.
     */
    private static volatile boolean isImmediatePush = false;

    /**
     * Set by pushLogInfo. While it is false, DataListener stops polling new objects and resends
     * the batch it already holds.
     */
    private static volatile boolean isSendSuccess = true;

    /**
     * Handle of the conditional-mode worker. initSendLog and againInitSendLog check whether it
     * exists and is alive before they start another one.
     */
    private static Thread dataListenerThread = null;

    /**
     * 1 MiB (1024 × 1024 = 1048576 bytes), compared with the byte length of the batch list's
     * toString().
     */
    private static final long MAX_SEND_SIZE = 1024 * 1024L;

    /**
     * Created lazily by stringTransfoBean on first use.
     */
    private static ObjectMapper objectMapper;

    /**
     * The current batch. It is replaced with a new list, never emptied in place, by clearList,
     * getQueueLogDataList, immediatePushLogInfo and initSendLog. A reference taken earlier still
     * sees the old objects.
     */
    private static List<LogObject> logObjectList;

    /**
     * File name to latest LogObject for the current batch, so the last object per file wins.
     * writeDataToZkNode turns it into pending ZooKeeper offsets.
     */
    private static Map<String, Object> logObjectMap;

    /**
     * Basics log file name to the pending node data. Sender threads write to it and the scheduled
     * task reads it, hence a concurrent map. Nothing in this class removes entries, so each pass
     * compares every file ever sent.
     */
    private static Map<String, Object> logFileMap = new ConcurrentHashMap<String, Object>();

    /**
     * Folder paths whose child nodes the scheduled writeLogDataToZk task scans. It is filled by
     * writeDataToZkNode.
     */
    private static Set<String> zkPathSet = ConcurrentHashMap.newKeySet();

    /**
     * Assigned only by initZkConfig. If that fails it stays null and is passed as is to
     * MqSendParVo.
     */
    private static String LOGAGENT_MQZK_SERVER_VALUE;

    //初始默认值
    private static String LOGAGENT_MQZK_PREFIX_VALUE = "/meta_urFrameUcar";

    /**
     * These defaults hold until initZkConfig copies the parsed config over them. If the copied
     * prefix or topic is empty, mqSendLogData returns false for every message.
     */
    private static String LOGAGENT_MQZK_TOPIC_VALUE = "framework_log_agent";

    static {
        //初始化日志上报的zkConfig相关信息
        initZkConfig();
    }


    /**
     * 组装日志数据
     *
     * @param logObjectList
     * @return
     */
    public static Map<String, Object> assembleLogData(List<LogObject> logObjectList) {
        // Wraps the batch with the project name, local IP and current time. mqSendLogData
        // serializes the whole map, so the JSON has one top-level "logDataContent" field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        String projectName = PROJECT_NAME;
        String ip = IpUtils.getLocalIp();
        LogDataContent logDataContent = new LogDataContent();
        logDataContent.setProjectName(projectName);
        logDataContent.setIp(ip);
        logDataContent.setCurrentDataTime(dateFormat.format(new Date()));
        // A null batch becomes an empty list, so the message always carries a list.
        logDataContent.setLogDataList(logObjectList == null ? new LinkedList<LogObject>() : logObjectList);

        Map<String, Object> dataContentMap = new HashMap<String, Object>();
        dataContentMap.put("logDataContent", logDataContent);

        return dataContentMap;

    }

    /**
     * 获取队列中的数据
     *
     * @param logDataQueue
     * @return
     */
    private static List<LogObject> getQueueLogDataList(LinkedBlockingQueue<Object> logDataQueue) {
        // Assigns the shared field rather than a local variable, so any batch DataListener was
        // filling is dropped from the field.
        logObjectList = new LinkedList<LogObject>();

        if (null == logDataQueue || logDataQueue.size() == 0) {
            return logObjectList;
        }

        // The size is captured once, so at most that many items are drained. Items added meanwhile
        // wait for the next call, and a null from poll is skipped.
        int logDataQueueSize = logDataQueue.size();
        for (int i = 0; i < logDataQueueSize; i++) {
            try {
                Object logDataObj = logDataQueue.poll();
                if (null == logDataObj || "".equals(logDataObj)) {
                    continue;
                }
                LogObject logObject = (LogObject) logDataObj;
                logObjectList.add(logObject);

                // Needs logObjectMap to exist. If it is null, the exception is caught below, and
                // the object stays in the list but is missing from the map.
                logObjectMap.put(logObject.getFileName(), logObject);
            } catch (Exception e) {
                logger.error("InterruptedException:", e);
            }
        }
        return logObjectList;
    }

    /**
     * MQ发送日志数据
     *
     * @param logData
     * @return
     */
    private static boolean mqSendLogData(Object logData) {
        // Returns true only when the MQ client reports success. Null input, a serialization
        // failure, an empty prefix or topic, or any thrown error all give false.
        if (logData == null || "".equals(logData)) {
            return false;
        }
        //以下代码是mq发送的逻辑
        String data = null;
        try {
            // Throwable is caught so that a serialization error ends as an empty data string and a
            // false result.
            data = JSONUtils.serializeObject(logData);
        } catch (Throwable e) {
            logger.error("data json serialize fail " + e);
        }
        if (StringUtils.isEmpty(data)) {
            return false;
        }

        String prefix = LOGAGENT_MQZK_PREFIX_VALUE;
        if (StringUtils.isEmpty(prefix)) {
            return false;
        }

        String topic = LOGAGENT_MQZK_TOPIC_VALUE;
        if (StringUtils.isEmpty(topic)) {
            return false;
        }

        MqSendParVo mvo = new MqSendParVo();
        mvo.setPrefix(prefix);
        mvo.setTopic(topic);
        // getBytes() encodes with the platform default charset.
        mvo.setData(data.getBytes());
        mvo.setServers(LOGAGENT_MQZK_SERVER_VALUE);

        try {
            // Logs the full JSON payload before every send attempt.
            logger.error("testSendData:" + data);
            ResultVO resultVO = CommonMessageSend.sendMessage(mvo);
            boolean result = resultVO.isSuccess();
            if (!result) {
                // The partition, offset and error message come from the client's result and
                // explain the failed send.
                logger.error("Failed to send to partition " + resultVO.getPartition() + " at offset " + resultVO.getOffset() + ": " + resultVO.getErrorMessage());
            }
            return result;
        } catch (Throwable e) {
            logger.error("mq发送消息异常：" + e);
            return false;
        }
    }

    /**
     * 获取连接url和数据源信息
     *
     * @param clusterKey
     * @return
     */
    private static String loadServers(String clusterKey) {
        // Returns the trimmed data-source value for the key. It returns null for an empty key, a
        // missing API or a missing source, and it returns the value untrimmed when that value is
        // empty. Exceptions are logged and end as null.
        String servers = null;
        try {
            if (StringUtils.isEmpty(clusterKey)) {
                return servers;
            }
            ConfCenterApi confCenterApi = DefaultConfigCenterManager.getInstance().getConfCenterApi();
            if (confCenterApi == null) {
                logger.error("confCenterApi is empty!");
                return servers;
            }
            ClientDataSource clientDataSource = confCenterApi.getDataSourceByKey(clusterKey);
            if (null == clientDataSource) {
                return servers;
            }
            servers = clientDataSource.getSourceValue();
            if (StringUtils.isEmpty(servers)) {
                return servers;
            }

            servers = servers.trim();
        } catch (Exception e) {
            logger.error("loadServers 异常：", e);
        }

        return servers;
    }

    /**
     * 初始化zkConfig信息的方法
     */
    private static void initZkConfig() {
        // Runs once from the static initializer. Any failure leaves the default prefix and topic
        // and a null server value, and is only logged.
        try {
            String zkConfigKey = getZkConfig();
            if (StringUtils.isEmpty(zkConfigKey)) {
                logger.error("从配置中心获取zkConfig相关的数据失败");
                return;
            }
            // The JSON text is parsed by Jackson; a parse error yields null.
            ZooKeeperConfigObject zooKeeperConfigObject = stringTransfoBean(zkConfigKey, ZooKeeperConfigObject.class);
            if (null == zooKeeperConfigObject) {
                logger.error("从配置中心获取zkConfig相关的数据失败");
                return;
            }

            LOGAGENT_MQZK_SERVER_VALUE = zooKeeperConfigObject.getMqzkServerAddressPrefix();
            LOGAGENT_MQZK_PREFIX_VALUE = zooKeeperConfigObject.getMqzkPrefix();
            LOGAGENT_MQZK_TOPIC_VALUE = zooKeeperConfigObject.getMqzkTopic();
        } catch (Exception e) {
            logger.error("从配置中心获取zkConfig相关的数据失败",e);
        }
    }

    /**
     * 获取zk相关的配置信息
     *
     * @return
     */
    private static String getZkConfig() {
        // The shared key is tried only when the project-specific data source is absent. If the
        // private source exists with an empty value, that empty value is returned and the shared
        // key is not consulted.
        String zkConfig = null;
        try {
            ConfCenterApi confCenterApi = DefaultConfigCenterManager.getInstance().getConfCenterApi();
            if (confCenterApi == null) {
                logger.error("confCenterApi is empty!");
                return zkConfig;
            }
            ClientDataSource privateClientDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOGAGENT_ZKCONFIG_INFO);
            if (null == privateClientDataSource) {
                ClientDataSource publicClientDataSource = confCenterApi.getDataSourceByKey(PUBLIC_DATA_SOURCE_LOGAGENT_ZKCONFIG_INFO);
                if (null == publicClientDataSource) {
                    logger.error(PUBLIC_DATA_SOURCE_LOGAGENT_ZKCONFIG_INFO + ": public and private data sources is empty! ");
                    return zkConfig;
                }
                zkConfig = publicClientDataSource.getSourceValue();
            } else {
                zkConfig = privateClientDataSource.getSourceValue();
            }

            if (StringUtils.isEmpty(zkConfig)) {
                return zkConfig;
            }

            zkConfig = zkConfig.trim();
        } catch (Exception e) {
            logger.error("getZkConfig 异常：", e);
        }

        return zkConfig;
    }

    /**
     * Returns null on any parse error instead of throwing, so every caller checks for null. The
     * mapper is reused across calls.
     */
    private static <T> T stringTransfoBean(String dataContent, Class<T> valueType) {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        try {
            return objectMapper.readValue(dataContent, valueType);
        } catch (Exception e) {
            logger.error("json字符串转换为JavaBean对象异常：", e);
            return null;
        }
    }

    /**
     * 读取MQ的配置文件
     *
     * @return
     */
    private static Properties getMetaConsumerPropertiesFromLocal() {
        // Loads the property set named "metaConsumer" through PropertiesReader.
        return PropertiesReader.getProperties("metaConsumer");
    }

    /**
     * 获取MQ配置文件的值
     *
     * @param keyName
     * @return
     */
    private static String getMetaConsumerPropertiesKeyValue(String keyName) {
        Properties ps = getMetaConsumerPropertiesFromLocal();
        return ps.getProperty(keyName);
    }

    private static void immediatePushLogInfoBak() {
        // Drains the whole queue into one batch and sends it once. It neither retries nor records
        // offsets in ZooKeeper.
        LinkedBlockingQueue<Object> logInfoQueue = ParseCollectLog.getLogInfoQueue();
        if (null == logInfoQueue || logInfoQueue.size() == 0) {
            return;
        }

        List<LogObject> logObjList = getQueueLogDataList(logInfoQueue);
        if (null == logObjList || logObjList.size() == 0) {
            return;
        }

        Map<String, Object> dataContentMap = assembleLogData(logObjList);
        if (null == dataContentMap || dataContentMap.size() == 0) {
            return;
        }
        mqSendLogData(dataContentMap);
    }

    /**
     * 实时上报日志信息
     */
    private static void realtimePushLogInfo() {
        // Blocks the calling thread for as long as isImmediatePush stays true, so
        // initReportLogInfoConfig and the config callback do not return while immediate mode is
        // on.
        while (isImmediatePush) {
            immediatePushLogInfo();
        }
    }

    /**
     * 实时上报日志信息
     */
    private static void immediatePushLogInfo() {
        // Handles at most one queued object per call.
        LinkedBlockingQueue<Object> logDataQueue = ParseCollectLog.getLogInfoQueue();
        if (null == logDataQueue || logDataQueue.size() == 0) {
            // With an empty queue it waits 10 seconds and then returns. The return in finally runs
            // even if the sleep throws, so the outer loop rechecks its flag about every 10 seconds
            // while idle.
            try {
                Thread.sleep(10 * 1000);
            } catch (Exception e) {
                logger.error("", e);
            } finally {
                return;
            }
        }
        try {
            Object logDataObj = logDataQueue.poll();
            if (null == logDataObj || "".equals(logDataObj)) {
                return;
            }
            LogObject logObject = (LogObject) logDataObj;

            String zkPath = logObject.getFilePath();

            // Replaces the shared map and list with single-object ones, so writeDataToZkNode
            // records exactly this object's offset.
            logObjectMap = new HashMap<String, Object>();
            logObjectMap.put(logObject.getFileName(), logObject);

            logObjectList = new ArrayList<LogObject>();
            logObjectList.add(logObject);
            Map<String, Object> dataContentMap = assembleLogData(logObjectList);
            if (null == dataContentMap || dataContentMap.size() == 0) {
                return;
            }
            boolean result = mqSendLogData(dataContentMap);
            if (result) {
                //写数据到zk节点
                writeDataToZkNode(zkPath);
            } else {
                // Retries every 30 seconds with no limit and never checks isImmediatePush, so a
                // mode switch takes effect only after this object is delivered.
                while (true) {
                    Thread.sleep(30 * 1000);
                    boolean isSuccess = mqSendLogData(dataContentMap);
                    if (isSuccess) {
                        //写数据到zk节点
                        writeDataToZkNode(zkPath);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("立即发送信息异常：", e);
        }

    }

    /**
     * 根据时间间隔来上报日志
     *
     * @param timeThreshold
     */
    private static void pushLogInfoByTimeThreshold(final long timeThreshold) {
        // Runs with no initial delay and a period in seconds, unlike DataListener's milliseconds.
        // Each run drains the whole queue into one message, with no retry and no ZooKeeper write.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedBlockingQueue<Object> logInfoQueue = ParseCollectLog.getLogInfoQueue();
                    if (logInfoQueue != null && logInfoQueue.size() > 0) {
                        mqSendLogInfo(logInfoQueue);
                    }
                } catch (Exception e) {
                    logger.error("send logInfo  error, : ", e);
                }

            }
        }, 0, timeThreshold, TimeUnit.SECONDS);

    }

    private static void pushLogInfoBySendSizeThreshold(final long sendSizeThreshold) {
        // Drains the queue first and sends only if at least sendSizeThreshold objects came out.
        // With a threshold of 20 and 12 queued objects, all 12 are polled but not sent, and they
        // stay in the shared list until it is replaced.
        LinkedBlockingQueue<Object> logInfoQueue = ParseCollectLog.getLogInfoQueue();
        if (logInfoQueue != null && logInfoQueue.size() > 0) {
            List<LogObject> logObjectList = getQueueLogDataList(logInfoQueue);
            if (logObjectList == null || logObjectList.isEmpty()) {
                return;
            }
            int logObjectListSize = logObjectList.size();
            if (logObjectListSize >= sendSizeThreshold) {
                Map<String, Object> dataContentMap = assembleLogData(logObjectList);
                mqSendLogData(dataContentMap);
            }
        }
    }


    /**
     * 上报日志信息的方法
     *
     * @param logDataList
     * @return
     */
    private static long pushLogInfo(List<LogObject> logDataList, String zkPath) {
        // Sends one batch. On success it records offsets, swaps in an empty list and map, and
        // allows polling again. On failure it blocks polling and waits 30 seconds, leaving the
        // batch in place for DataListener to resend.
        Map<String, Object> dataContentMap = assembleLogData(logDataList);
        boolean result = mqSendLogData(dataContentMap);
        if (result) {
            writeDataToZkNode(zkPath);
            clearList();
            clearMap();
            isSendSuccess = true;
        } else {
            isSendSuccess = false;
            try {
                // An interrupted sleep is ignored and the method returns early.
                Thread.sleep(30 * 1000);
            } catch (Exception e) {
            }
        }
        // The returned time becomes DataListener's new window start on both paths, so a failed
        // send also restarts the time window.
        long currentTime = System.currentTimeMillis();
        return currentTime;
    }


    private static void mqSendLogInfo(LinkedBlockingQueue<Object> logDataQueue) {
        // Drains the queue and sends once; the send result is ignored.
        List<LogObject> logObjectList = getQueueLogDataList(logDataQueue);
        Map<String, Object> dataContentMap = assembleLogData(logObjectList);
        mqSendLogData(dataContentMap);
    }


    /**
     * 根据时间间隔写日志数据到zk
     *
     * @param timeThreshold
     */
    private static void writeLogDataToZkByTimeThreshold(final long timeThreshold, final String basicsLogFileName) {
        // For the one given file name, writes the node only when the local offset is strictly
        // greater than the stored one. Equal or smaller offsets are left as they are.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (logFileMap == null || logFileMap.size() <= 0) {
                        return;
                    }
                    Iterator iterator = logFileMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        Object fileName = entry.getKey();
                        if (fileName == null) {
                            continue;
                        }
                        Object object = entry.getValue();
                        if (object == null) {
                            continue;
                        }
                        ZkNodeDataObject zkNodeDataObject = (ZkNodeDataObject) object;
                        if (null == zkNodeDataObject ||
                                !basicsLogFileName.equals(fileName.toString())) {
                            continue;
                        }
                        // Reads the node's current data. A missing node is skipped, so this task
                        // never creates nodes.
                        ZkNodeDataObject existZkNodeDataObject = ZkNodeManagerService.getZkNodeDataObject(zkNodeDataObject.getZkPathName());

                        if (null == existZkNodeDataObject) {
                            continue;
                        }
                        if (zkNodeDataObject.getOffset() <= existZkNodeDataObject.getOffset()) {
                            continue;
                        }
                        Stat stat = ZkNodeManagerService.setZkNodeValue(zkNodeDataObject.getZkPathName(), zkNodeDataObject.getLogFileName(), zkNodeDataObject.getOffset(), zkNodeDataObject.getLastModifyTime(), zkNodeDataObject.getLogFileSize());
                        if (stat == null) {
                            logger.error("write zkNode fail!");
                        }
                    }

                } catch (Exception e) {
                    logger.error("write log data to zk  error : ", e);
                }

            }
        }, 0, timeThreshold, TimeUnit.SECONDS);
    }

    /**
     * 写日志数据到zk
     */
    public static void writeLogDataToZk() {
        // Must be called to start ZooKeeper writing. Every 10 seconds, starting at once, it lists
        // the children of each known folder path and passes each child name to the single-argument
        // overload. Each extra call schedules another such task.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (zkPathSet == null || zkPathSet.size() == 0) {
                        return;
                    }
                    for (String zkPath : zkPathSet) {
                        if (null == zkPath || 0 == zkPath.length()) {
                            continue;
                        }

                        // Child node names are looked up as keys of logFileMap (basics log file
                        // names). A file with no child node under a known path is never written.
                        List<String> basicsLogFilezkNodeList = ZkNodeManagerService.getZkChildrenNodeData(zkPath);

                        if (null == basicsLogFilezkNodeList ||
                                0 == basicsLogFilezkNodeList.size()) {
                            continue;
                        }

                        for (String basicsLogFileName : basicsLogFilezkNodeList) {
                            if (null == basicsLogFileName ||
                                    0 == basicsLogFileName.length()) {
                                continue;
                            }

                            writeLogDataToZk(basicsLogFileName);
                        }
                    }
                } catch (Exception e) {
                    logger.error("write log data to zk  error : ", e);
                }

            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * 写日志数据到zk
     *
     * @param existBasicsLogFileName
     */
    private static void writeLogDataToZk(String existBasicsLogFileName) {
        // Scans the map for the entry whose key equals the given name. When the stored node names
        // the same file, it writes only if the offset grew. When the node names a different file,
        // it writes whenever the offsets differ. For example, stored "a.log" at 5000 and local
        // "b.log" at 120 gives a write of 120.
        if (logFileMap == null || logFileMap.size() <= 0) {
            return;
        }
        Iterator iterator = logFileMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object basicsLogFileName = entry.getKey();
            if (basicsLogFileName == null) {
                continue;
            }
            Object object = entry.getValue();
            if (object == null) {
                continue;
            }
            ZkNodeDataObject zkNodeDataObject = (ZkNodeDataObject) object;
            if (null == zkNodeDataObject ||
                    !existBasicsLogFileName.equals(basicsLogFileName.toString())) {
                continue;
            }
            ZkNodeDataObject existZkNodeDataObject = ZkNodeManagerService.getZkNodeDataObject(zkNodeDataObject.getZkPathName());

            if (null == existZkNodeDataObject) {
                continue;
            }

            if (zkNodeDataObject.getLogFileName().
                    equals(existZkNodeDataObject.getLogFileName())) {
                if (zkNodeDataObject.getOffset() > existZkNodeDataObject.getOffset()) {
                    Stat stat = ZkNodeManagerService.setZkNodeValue(zkNodeDataObject.getZkPathName(), zkNodeDataObject.getLogFileName(), zkNodeDataObject.getOffset(), zkNodeDataObject.getLastModifyTime(), zkNodeDataObject.getLogFileSize());
                    if (stat == null) {
                        logger.error("write zkNode fail!");
                    }
                }
                continue;
            } else {
                if (zkNodeDataObject.getOffset() != existZkNodeDataObject.getOffset()) {
                    Stat stat = ZkNodeManagerService.setZkNodeValue(zkNodeDataObject.getZkPathName(), zkNodeDataObject.getLogFileName(), zkNodeDataObject.getOffset(), zkNodeDataObject.getLastModifyTime(), zkNodeDataObject.getLogFileSize());
                    if (stat == null) {
                        logger.error("write zkNode fail!");
                    }
                }

            }
        }
    }

    /**
     * Only stages data in memory; the scheduled writeLogDataToZk task does the ZooKeeper writes.
     * The given path is added even when the map is empty.
     */
    private static void writeDataToZkNode(String zkPath) {
        if (StringUtils.isEmpty(zkPath)) {
            return;
        }
        zkPathSet.add(zkPath);
        if (logObjectMap == null || logObjectMap.size() <= 0) {
            return;
        }

        Set<Map.Entry<String, Object>> entrySet = logObjectMap.entrySet();

        for (Map.Entry<String, Object> entry : entrySet) {
            if (entry == null || "".equals(entry)) {
                continue;
            }

            String logFileName = entry.getKey();

            if (null == logFileName || "".equals(logFileName)) {
                continue;
            }

            Object object = entry.getValue();
            if (null == object) {
                continue;
            }

            LogObject logObject = (LogObject) object;
            if (null == logObject) {
                continue;
            }

            // The offset, time and size written to ZooKeeper all come from the latest object for
            // that file in the batch.
            long offset = logObject.getOffset();
            String basicsLogFileName = logObject.getBasicsLogFileName();
            if (StringUtils.isEmpty(basicsLogFileName)) {
                continue;
            }
            String lastModifyTime = logObject.getLastModifyTime();
            if (StringUtils.isEmpty(lastModifyTime)) {
                continue;
            }
            long fileSize = logObject.getFileSize();

            // Each object's own folder node: for example, "/logs/app" + "/" + "app.log" gives
            // "/logs/app/app.log". A later object with the same basics name replaces the earlier entry.
            zkPathSet.add(logObject.getFilePath());
            String zkPathName = logObject.getFilePath() + SLASH + basicsLogFileName;
            ZkNodeDataObject zkNodeDataObject = new ZkNodeDataObject();
            zkNodeDataObject.setLogFileSize(fileSize);
            zkNodeDataObject.setLastModifyTime(lastModifyTime);
            // The node stores the current file name (the map key), which writeLogDataToZk compares
            // to choose between its offset rules.
            zkNodeDataObject.setLogFileName(logFileName);
            zkNodeDataObject.setOffset(offset);
            zkNodeDataObject.setZkPathName(zkPathName);
            // Keyed by basics name, so a later object with the same basics name replaces the
            // earlier pending entry.
            logFileMap.put(basicsLogFileName, zkNodeDataObject);
        }
    }


    private static void againInitSendLog(long sendSizeThreshold, long timeThreshold) {
        // Acts only after a listener thread has been created. It turns the run flag back on and
        // starts a new thread only if the old one has exited. When the old thread is still alive,
        // the thresholds passed here are not applied.
        if (dataListenerThread != null) {
            DataListener.isRunByCondition = true;
            if (!dataListenerThread.isAlive()) {
                DataListener dataListener = new DataListener(sendSizeThreshold, timeThreshold);
                dataListenerThread = new Thread(dataListener);
                dataListenerThread.setDaemon(false);
                dataListenerThread.start();
            }
        }
    }

    /**
     * Entry point for conditional mode. The thread is non-daemon, so it keeps the JVM running
     * while it loops.
     */
    public static void initSendLog(long sendSizeThreshold, long timeThreshold) {

        logger.info("-------------开启一个线程监控消息队列数据数量变化情况，同时根据指定的条件上报日志信息-------------");

        // Replaces the shared buffers unless a live listener thread still holds objects in them
        // to send.
        if (dataListenerThread == null || !dataListenerThread.isAlive()) {
            logObjectList = new ArrayList<LogObject>();
            logObjectMap = new HashMap<String, Object>();
        }
        // The first call creates the thread; later calls reuse or restart it through
        // againInitSendLog.
        if (dataListenerThread == null) {
            DataListener dataListener = new DataListener(sendSizeThreshold, timeThreshold);
            dataListenerThread = new Thread(dataListener);
            dataListenerThread.setDaemon(false);
            dataListenerThread.start();
        } else {
            againInitSendLog(sendSizeThreshold, timeThreshold);
        }


    }

    public static void clearList() {
        // Assigns a new list rather than clearing the old one, so the list pushLogInfo just sent
        // keeps its objects for any holder of that reference.
        logObjectList = null;
        logObjectList = new LinkedList<LogObject>();
    }

    public static void clearMap() {
        logObjectMap = null;
        logObjectMap = new HashMap<String, Object>();
    }

    public void start(long sendSizeThreshold, long timeThreshold) {
        // Starts an extra listener that is not stored in dataListenerThread, so initSendLog and
        // againInitSendLog do not see it. logObjectMap is left as it is.
        logObjectList = new ArrayList<LogObject>();

        DataListener dataListener = new DataListener(sendSizeThreshold, timeThreshold);
        new Thread(dataListener).start();
    }

    public static void stopSendLogInfo() {

        // "true" stops immediate mode. Any other value, including null when the config center is
        // unavailable, stops conditional mode.
        String reportSwitchValue = getReportSwitchValue();

        if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_TRUE.equals(reportSwitchValue)) {
            stopImmediateSendLogInfo();
        } else if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_FALSE.equals(reportSwitchValue)) {
            stopSendLogByCondition();
        } else {
            stopSendLogByCondition();
        }
    }

    public static void startSendLogInfo() {

        // "true" waits for the batch to empty and then sets the immediate flag, without starting
        // realtimePushLogInfo itself. Any other value only re-enables the conditional flag.
        String reportSwitchValue = getReportSwitchValue();

        if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_TRUE.equals(reportSwitchValue)) {
            startImmediateSendLogInfo();
        } else if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_FALSE.equals(reportSwitchValue)) {
            startSendLogByCondition();
        } else {
            startSendLogByCondition();
        }
    }

    /**
     * 动态获取日志上报开关值
     *
     * @return
     */
    private static String getReportSwitchValue() {
        // Returns null when the API or the switch data source is missing; otherwise it returns the
        // raw, untrimmed value.
        String reportSwitchValue = null;
        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();
        if (confCenterApi == null) {
            logger.error("confCenterApi is empty!");
            return reportSwitchValue;
        }

        ClientDataSource reportSwitchDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX);
        if (null == reportSwitchDataSource) {
            return reportSwitchValue;
        }
        reportSwitchValue = reportSwitchDataSource.getSourceValue();
        return reportSwitchValue;
    }


    public static void startSendLogByCondition() {
        // Only sets the flag. It does not revive a listener that has already exited; initSendLog
        // is needed for that.
        DataListener.isRunByCondition = true;
    }

    public static void stopSendLogByCondition() {
        // The listener finishes its current iteration, which can include a 10-second sleep or a
        // 30-second failure wait, then exits and flushes its remaining batch once.
        DataListener.isRunByCondition = false;
    }


    public static void startImmediateSendLogInfo() {
        // Blocks the caller, checking every 5 seconds, until the shared batch exists and is empty,
        // which means the stopped listener's last batch went out. While sends keep failing the
        // batch never empties, so this never returns.
        while (true) {
            try {
                Thread.sleep(5000);
                if (logObjectList == null || logObjectList.size() != 0) {
                    continue;
                }
                isImmediatePush = true;
                break;
            } catch (Exception e) {
                logger.error("", e);
            }

        }

    }


    public static void initStartImmediateSendLogInfo() {
        // Sets the flag without waiting, for use at startup when no batch exists yet.
        isImmediatePush = true;
    }

    public static void stopImmediateSendLogInfo() {
        isImmediatePush = false;
    }


    /**
     * Conditional-mode worker. Its flag and thresholds are static, so every instance and the outer
     * setters share them, and constructing an instance with thresholds changes them for a running
     * listener too.
     */
    static class DataListener implements Runnable {

        /**
         * Starts true. Once the run loop sees false it ends, and the same thread cannot be
         * resumed.
         */
        private static volatile boolean isRunByCondition = true;

        /**
         * Compared with the batch size. With 0, any non-empty batch is sent on the next iteration,
         * because every size is >= 0.
         */
        private static volatile long sendSizeThreshold;

        /**
         * In milliseconds, compared with the time elapsed since the last send.
         */
        private static volatile long timeThreshold;

        public static boolean isIsRunByCondition() {
            return isRunByCondition;
        }

        public static void setIsRunByCondition(boolean isRunByCondition) {
            DataListener.isRunByCondition = isRunByCondition;
        }

        /**
         * Leaves the static thresholds as they are, which is 0 if they were never set.
         */
        public DataListener() {

        }

        /**
         * Writes the shared static fields, which also changes any listener already running.
         */
        public DataListener(long sendSizeThreshold, long timeThreshold) {
            DataListener.sendSizeThreshold = sendSizeThreshold;
            DataListener.timeThreshold = timeThreshold;
        }


        @Override
        public void run() {

            // Holds the path of the latest polled object; pushLogInfo and the final flush use it.
            String zkPath = null;
            // Window start for the time threshold, reset by each pushLogInfo call.
            long startTime = System.currentTimeMillis();
            while (isRunByCondition) {
                LinkedBlockingQueue<Object> logDataQueue = ParseCollectLog.getLogInfoQueue();
                // With an empty queue it sleeps 10 seconds, then skips the rest only when nothing
                // is buffered.
                if (logDataQueue == null || logDataQueue.size() == 0) {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        // With objects buffered, the time check below still runs.
                        if (logObjectList.isEmpty()) {
                            continue;
                        }
                    }
                }
                try {
                    // Adds at most one object per iteration, and only after a successful or first
                    // send. After a failure the same batch is resent unchanged.
                    if (isSendSuccess) {
                        Object logDataObj = logDataQueue.poll();
                        if (null != logDataObj && !"".equals(logDataObj)) {
                            LogObject logObject = (LogObject) logDataObj;

                            zkPath = logObject.getFilePath();

                            logObjectList.add(logObject);

                            logObjectMap.put(logObject.getFileName(), logObject);
                        }

                    }

                    // Triggers are checked in order: count, then time, then size. With thresholds
                    // 20 and 300000, the 20th object sends at once. Five objects with 300000 ms
                    // elapsed since the window start also send. Otherwise the batch is sent when
                    // its toString() exceeds 1048576 bytes.
                    int logObjectListSize = logObjectList.size();

                    if (logObjectListSize > 0) {
                        if (logObjectListSize >= sendSizeThreshold) {
                            // After a failed send the count still meets the threshold, so the next
                            // iteration resends right away. Since pushLogInfo waits 30 seconds on
                            // failure, retries come about every 30 seconds.
                            startTime = pushLogInfo(logObjectList, zkPath);
                            continue;
                        } else {
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - startTime) >= timeThreshold) {
                                startTime = pushLogInfo(logObjectList, zkPath);
                                continue;
                            }

                            // Builds and encodes the whole batch's string on every iteration,
                            // using the platform default charset.
                            if (logObjectList.toString().getBytes().length > MAX_SEND_SIZE) {
                                logger.info("list中的数据大于 1M,就发送");
                                startTime = pushLogInfo(logObjectList, zkPath);
                            }
                        }
                    }

                } catch (Exception e) {
                    logger.error("发送日志数据异常:", e);
                }
            }
            // Flushes whatever is still buffered once when the loop ends; a failure here is not
            // retried.
            switchImmediatePushLogInfo(zkPath);
        }
    }

    private static void switchImmediatePushLogInfo(String zkPath) {
        // Sends only with a known path, a non-empty batch and a non-empty map, in a single
        // attempt.
        if (StringUtils.isEmpty(zkPath)) {
            return;
        }

        if (logObjectList == null || logObjectList.size() == 0) {
            return;
        }

        if (logObjectMap == null || logObjectMap.size() == 0) {
            return;
        }

        pushLogInfo(logObjectList, zkPath);
    }

    private static DataListener dataListenerInstance() {
        // Returns a listener that keeps the current thresholds.
        return new DataListener();
    }

    public static String millisecondParseTimeStr(long currentTimeMillis) {
        // Uses the JVM default time zone. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = dateformat.format(currentTimeMillis);
        return dateStr;
    }

    public static void initReportLogInfoConfig() {
        // Startup entry point that picks the reporting mode from the config center.
        if (null == PROJECT_NAME || "".equals(PROJECT_NAME)) {
            logger.error("project name is empty!");
            return;
        }
        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();
        if (confCenterApi == null) {
            logger.error("confCenterApi is empty!");
            return;
        }
        ClientDataSource reportSwitchDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX);
        // With no switch key at all, conditional mode starts with the defaults: 20 objects or
        // 300000 ms.
        if (reportSwitchDataSource == null) {
            long numberThreshold = DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD;
            long timeThreshold = DEFAULT_PUSH_MESSAGE_TIME_INTERVAL;
            initSendLog(numberThreshold, timeThreshold);
        } else {
            String reportSwitchValue = reportSwitchDataSource.getSourceValue();
            // An empty value is treated as "false".
            reportSwitchValue = reportSwitchValue != null && reportSwitchValue.length() != 0 ? reportSwitchValue : PRIVATE_DATA_SOURCE_LOG_REPORT_DEFAULT_SWITCH_VALUE;
            if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_TRUE.equals(reportSwitchValue)) {
                initStartImmediateSendLogInfo();
                // Blocks until immediate mode is stopped. When it returns, the check below still
                // tests the same "true" value, so nothing more starts.
                realtimePushLogInfo();
            }

            if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_FALSE.equals(reportSwitchValue)) {

                ClientDataSource timeThresholdDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX);
                // A non-numeric value throws NumberFormatException out of this method, so no
                // listener starts.
                long timeThreshold = getDataSourceThreshold(timeThresholdDataSource, DEFAULT_PUSH_MESSAGE_TIME_INTERVAL);

                ClientDataSource numberThresholdDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX);
                long numberThreshold = getDataSourceThreshold(numberThresholdDataSource, DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD);
                initSendLog(numberThreshold, timeThreshold);
            }
        }
    }

    public static void dataSourceChangeListener(final ConfCenterApi confCenterApi) {
        // Each change event runs both handlers; one acts only on add and update events, the other
        // only on removal. The captured API is used to re-read thresholds. Turning the switch on
        // blocks the thread delivering the callback inside realtimePushLogInfo.
        DefaultConfigCenterManager defaultConfigCenterManager = DefaultConfigCenterManager.getInstance();
        if (defaultConfigCenterManager == null) {
            return;
        }
        defaultConfigCenterManager.addDataChangeListenerList(new DataChangeListener() {
            @Override
            public void call(DataSourceTransport dataSourceTransport) {
                if (dataSourceTransport == null) {
                    return;
                }
                TransferTypeEnum transferTypeEnum = dataSourceTransport.getTransferTypeEnum();
                if (transferTypeEnum == null) {
                    return;
                }
                ClientDataSource clientDataSource = dataSourceTransport.getClientDataSource();
                if (clientDataSource == null) {
                    return;
                }
                dataSourceUpdateListener(confCenterApi, clientDataSource, transferTypeEnum);
                dataSourceReduceListener(confCenterApi, clientDataSource, transferTypeEnum);
            }
        });
    }


    private static long getDataSourceThreshold(ClientDataSource clientDataSource, long defaultThresholdValue) {
        // A null source or empty value gives the default. Otherwise the value goes to
        // Long.valueOf, which does not trim: "60000" gives 60000, while " 60" throws
        // NumberFormatException to the caller.
        long thresholdValue = defaultThresholdValue;
        if (clientDataSource == null) {
            return thresholdValue;
        }

        String dataSourceValue = clientDataSource.getSourceValue();

        if (dataSourceValue == null || dataSourceValue.length() == 0) {
            return thresholdValue;
        }

        return Long.valueOf(dataSourceValue);
    }

    private static long getDataSourceTimeIntervalThreshold(ConfCenterApi confCenterApi) {

        // Re-reads the key from the config center rather than taking the value from the change
        // event.
        if (null == confCenterApi || "".equals(confCenterApi)) {
            return DEFAULT_PUSH_MESSAGE_TIME_INTERVAL;
        }

        ClientDataSource timeThresholdDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX);
        long timeThreshold = getDataSourceThreshold(timeThresholdDataSource, DEFAULT_PUSH_MESSAGE_TIME_INTERVAL);
        return timeThreshold;
    }

    private static long getDataSourceNumberThreshold(ConfCenterApi confCenterApi) {
        // Like the time lookup, it falls back to the default of 20 when the API or value is
        // missing.
        if (null == confCenterApi) {
            return DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD;
        }
        ClientDataSource numberThresholdDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX);
        long numberThreshold = getDataSourceThreshold(numberThresholdDataSource, DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD);

        return numberThreshold;
    }


    public static void dataSourceUpdateListener(final ConfCenterApi confCenterApi, ClientDataSource clientDataSource, TransferTypeEnum transferTypeEnum) {

        // Handles add and update events for the switch and the two threshold keys; events for
        // other keys do nothing here.
        final String dataSourceName = clientDataSource.getSourceName();
        final String dataSourceValue = clientDataSource.getSourceValue();

        boolean isPrivateSourceReportSwitchName = PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX.equals(dataSourceName);
        boolean isPushMessageTimeInterval = PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX.equals(dataSourceName);
        boolean isPushMessageNumberThreshold = PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX.equals(dataSourceName);

        // For "true", the listener is stopped first because startImmediateSendLogInfo waits for
        // the listener's final flush to empty the batch. This thread then stays in the immediate
        // loop.
        if (isPrivateSourceReportSwitchName && (transferTypeEnum.equals(TransferTypeEnum.TRANSFER_UPDATE) || transferTypeEnum.equals(TransferTypeEnum.TRANSFER_ADD))) {

            String reportSwitchValue = dataSourceValue;
            reportSwitchValue = (reportSwitchValue == null || reportSwitchValue.length() == 0) ? PRIVATE_DATA_SOURCE_LOG_REPORT_DEFAULT_SWITCH_VALUE : reportSwitchValue;
            if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_TRUE.equals(reportSwitchValue)) {

                stopSendLogByCondition();

                startImmediateSendLogInfo();

                realtimePushLogInfo();
            }
            // For "false", the immediate loop is stopped and conditional mode is enabled. The
            // thresholds are re-read, and initSendLog starts a new listener only if the old thread
            // has exited.
            if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_VALUE_IS_FALSE.equals(reportSwitchValue)) {

                stopImmediateSendLogInfo();

                startSendLogByCondition();

                long numberThreshold = getDataSourceNumberThreshold(confCenterApi);

                long timeThreshold = getDataSourceTimeIntervalThreshold(confCenterApi);

                initSendLog(numberThreshold, timeThreshold);
            }
        }

        // An empty value restores the default. Otherwise the value is re-read and parsed; a
        // running listener picks it up on its next iteration.
        if (isPushMessageTimeInterval && (transferTypeEnum.equals(TransferTypeEnum.TRANSFER_UPDATE) || transferTypeEnum.equals(TransferTypeEnum.TRANSFER_ADD))) {

            if (dataSourceValue == null || dataSourceValue.length() == 0){

                long timeThreshold =  DEFAULT_PUSH_MESSAGE_TIME_INTERVAL;

                setTimeThreshold(timeThreshold);
            } else {

                long timeThreshold = getDataSourceTimeIntervalThreshold(confCenterApi);

                setTimeThreshold(timeThreshold);
            }


        }
        // Same rule as the time threshold: empty means the default of 20, otherwise the stored
        // value is parsed.
        if (isPushMessageNumberThreshold && (transferTypeEnum.equals(TransferTypeEnum.TRANSFER_UPDATE) || transferTypeEnum.equals(TransferTypeEnum.TRANSFER_ADD))) {

            if (dataSourceValue == null || dataSourceValue.length() == 0){
                long numberThreshold = DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD;
                setNumberThreshold(numberThreshold);
            } else {

                long numberThreshold = getDataSourceNumberThreshold(confCenterApi);

                setNumberThreshold(numberThreshold);
            }

        }
    }

    public static void dataSourceReduceListener(final ConfCenterApi confCenterApi, ClientDataSource clientDataSource, TransferTypeEnum transferTypeEnum) {

        // Handles removal events only.
        final String dataSourceName = clientDataSource.getSourceName();

        boolean isPrivateSourceReportSwitchName = PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX.equals(dataSourceName);
        boolean isPushMessageTimeInterval = PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX.equals(dataSourceName);
        boolean isPushMessageNumberThreshold = PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX.equals(dataSourceName);

        // Removing the switch key restores both default thresholds but does not change which mode
        // is running.
        if (isPrivateSourceReportSwitchName && transferTypeEnum.equals(TransferTypeEnum.TRANSFER_REDUCE)) {
            long numberThreshold = DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD;
            long timeThreshold = DEFAULT_PUSH_MESSAGE_TIME_INTERVAL;
            alterSendSizeOrTime(numberThreshold, timeThreshold);
        }

        // Removing the time key restores 300000 ms.
        if (isPushMessageTimeInterval && transferTypeEnum.equals(TransferTypeEnum.TRANSFER_REDUCE)) {

            long timeThreshold = DEFAULT_PUSH_MESSAGE_TIME_INTERVAL;
            setTimeThreshold(timeThreshold);
        }

        // Removing the count key restores 20 objects.
        if (isPushMessageNumberThreshold && transferTypeEnum.equals(TransferTypeEnum.TRANSFER_REDUCE)) {
            long numberThreshold = DEFAULT_PUSH_MESSAGE_NUMBER_THRESHOLD;

            setNumberThreshold(numberThreshold);
        }

    }

    private static void alterSendSizeOrTime(long numberThreshold, long timeThreshold) {
        // Both fields are volatile, so a running listener reads the new values on its next
        // iteration.
        DataListener.sendSizeThreshold = numberThreshold;
        DataListener.timeThreshold = timeThreshold;
    }

    private static void setNumberThreshold(long numberThreshold) {
        // Changes only the count threshold, shared by every listener.
        DataListener.sendSizeThreshold = numberThreshold;
    }

    private static void setTimeThreshold(long timeThreshold) {
        // Changes only the time threshold, in milliseconds.
        DataListener.timeThreshold = timeThreshold;
    }

}
