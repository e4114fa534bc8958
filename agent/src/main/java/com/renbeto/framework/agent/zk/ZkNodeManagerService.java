/*
 * Keeps ZooKeeper nodes for the log files in the configured log directories and schedules one
 * parse task per tracked file. startCollectionLog makes sure a shared scheduled pool exists, then
 * starts a non-daemon thread that runs readyCollectionLog every 60 seconds. For each directory,
 * readyCollectionLog builds a parent node path from the local IP, the project name and the
 * directory, and creates that node if it is missing. It then creates a persistent child node
 * holding JSON metadata for each qualifying log file, and schedules a ParseCollectLog for each
 * child not yet in basicsLogFileSet. The pool, the name set and the isCollection flag are static
 * state shared by the collection thread, the pool's tasks and the start and stop methods.
 */
package com.renbeto.framework.agent.zk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbeto.framework.agent.common.DateUtil;
import com.renbeto.framework.agent.common.FileOperation;
import com.renbeto.framework.agent.dynamic.LogAgentInit;
import com.renbeto.framework.agent.filelistener.FileWatcherService;
import com.renbeto.framework.agent.valueobject.ZkNodeDataObject;
import com.renbeto.framework.common.GlobalMessage;
import com.renbeto.framework.utils.IpUtils;
import com.renbeto.framework.zk.utils.ZkUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkNodeManagerService {

    private static final Logger logger = Logger.getLogger(ZkNodeManagerService.class);

    private static ScheduledExecutorService scheduledExecutorService = null;

    /**
     * Resolved once, when the class loads.
     */
    private static String LOCAL_IP = IpUtils.getLocalIp();

    private static final String SLASH = "/";
    private static final String UNDERLINE = "_";
    private static final String DOT = ".";
    private static final String EMPTY_STRING = "";
    private static String ZK_PATH_NAME_PREFIX = LogAgentInit.getZkPrefix() + SLASH + "logAgent/" + LOCAL_IP + "_";
    /**
     * Written from inside the file filter in searchFile and returned by it; being static, it keeps
     * the last match between calls.
     */
    private static File newAddLogFile = null;

    /**
     * Created lazily by the two JSON helpers and then reused for every serialization and parse.
     */
    private static ObjectMapper objectMapper;

    private static Set<String> noSyncBasicsLogFileSet = new HashSet<String>();
    /**
     * Holds child node names that already have a parse task scheduled; regexPatternMatcherFileName
     * also checks it so those names get no new node.
     */
    private static Set<String> basicsLogFileSet = Collections.synchronizedSet(noSyncBasicsLogFileSet);

    /**
     * The thread running CollectionLog; againStartParseCollectionLog replaces it only after it has
     * exited.
     */
    private static Thread collectionLogThread = null;

    private static byte[] getZkNodeInitData(ZkNodeDataObject zkNodeDataObject) {
        // Returns an empty array for a null object or failed serialization, and createZkChildNode
        // then skips the create.
        byte[] data = new byte[0];
        if (null == zkNodeDataObject) {
            return data;
        }

        String zkNodeData = beanTransfoString(zkNodeDataObject);

        try {
            if (null != zkNodeData && zkNodeData.length() > 0) {
                data = zkNodeData.getBytes("UTF-8");
            }
        } catch (Exception e) {
            logger.error("获取zkNode 数据异常：", e);
        }
        return data;
    }

    /**
     * Returns the created path, or null when the object, its JSON or the create fails. A create on
     * an existing path or under a missing parent throws and is logged.
     */
    private static String createZkChildNode(ZkNodeDataObject zkNodeDataObject, String zkPathName) {
        ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
        String zkPath = null;
        if (null != zkNodeDataObject) {
            byte[] data = getZkNodeInitData(zkNodeDataObject);
            try {
                if (null != data && data.length > 0) {
                    // PERSISTENT keeps the node after the agent's session ends, so saved progress
                    // outlives restarts.
                    zkPath = zooKeeper.create(zkPathName, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                }
            } catch (Exception e) {
                logger.error("创建zk 子节点异常：", e);
            }
        }
        return zkPath;
    }

    /**
     * 根据文件名搜索文件
     */
    private static File searchFile(File logFileFolder, final String keyWord) {
        if (null == logFileFolder || logFileFolder.listFiles().length == 0) {
            return null;
        }
        if (null == keyWord || keyWord.length() == 0) {
            return null;
        }

        logFileFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    String fileName = pathname.getName();
                    if (null != fileName && fileName.length() > 0) {
                        if (fileName.toLowerCase().contains(keyWord.toLowerCase())) {
                            newAddLogFile = pathname;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return newAddLogFile;
    }

    /**
     * 开启一个线程每隔30s监听日志文件锁代表的新的日志文件创建zk节点
     *
     * @param logFilePath
     * @param zkPathName
     */
    private static void createNewAddLogFileZkNode(final String logFilePath, final String zkPathName) {
        scheduledExecutorService = Executors.newScheduledThreadPool(3);
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                File folder = new File(logFilePath);
                Set<String> newFileNameSet = FileWatcherService.getNewLogFileSet();

                if (newFileNameSet != null && newFileNameSet.size() > 0) {
                    for (String logFileName : newFileNameSet) {
                        if (logFileName != null && logFileName.length() > 0) {
                            File file = searchFile(folder, logFileName);
                            if (null != file) {
                                regexPatternMatcherFileName(file, zkPathName);
                            }
                        }
                    }
                    // Empties the set that getNewLogFileSet returned, so the same names are not
                    // searched again on the next run.
                    newFileNameSet.clear();
                }
            }
        }, 0, 30, TimeUnit.SECONDS);

    }

    /**
     * 获取zkNode节点的数据
     *
     * @return
     */
    private static String getZkNodeData() {
        String pathName = "/ucar/logAgent/10.99.65.10_zkdoctor/xjp";
        String zkData = null;
        try {
            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
            byte[] zkDataArray = zooKeeper.getData(pathName, false, null);
            zkData = new String(zkDataArray);
        } catch (Exception e) {
            logger.error("获取zkNode节点数据失败，节点对应信息：" + pathName, e);
        }
        return zkData;
    }

    /**
     * 判断zkNode节点是否存在:
     * 如果返回null，说明节点不存在。如果返回Stat,说明节点存在
     *
     * @return
     */
    private static Stat isExistsZkNode(String zkPathName) {
        Stat isExistsStat = null;
        try {
            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
            isExistsStat = zooKeeper.exists(zkPathName, false);
        } catch (Exception e) {
            logger.error("判断zkNode节点是否存在异常：", e);
        }
        return isExistsStat;
    }

    private static String getProjectName() {
        return GlobalMessage.getProjectNameNew();
    }

    /**
     * 转化程对应的zkNode 节点数据对象
     *
     * @param zkFilePathName
     * @return
     */
    public static ZkNodeDataObject getZkNodeDataObject(String zkFilePathName) {
        ZkNodeDataObject zkNodeDataObject = null;
        try {
            if (null == zkFilePathName || zkFilePathName.length() == 0) {
                return null;
            }

            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
            byte[] zkNodeDataArray = zooKeeper.getData(zkFilePathName, false, null);
            String zkNodeData = new String(zkNodeDataArray, "UTF-8");
            if (null == zkNodeData || zkNodeData.length() == 0) {
                return null;
            }

            zkNodeDataObject = stringTransfoBean(zkNodeData, ZkNodeDataObject.class);

        } catch (Exception e) {
            logger.error("获取zkNode中的数据失败，节点对应信息：" + zkFilePathName, e);
        }
        return zkNodeDataObject;

    }

    /**
     * @param zkPathName
     * @param logFileName
     * @param offset
     * @param lastModifyTime
     * @param fileSize
     * @return
     */
    public static Stat setZkNodeValue(String zkPathName, String logFileName, long offset, String lastModifyTime, long fileSize) {
        Stat stat = null;
        byte[] data = new byte[0];
        ZkNodeDataObject zkNodeDataObject = new ZkNodeDataObject();
        zkNodeDataObject.setLogFileName(logFileName);
        zkNodeDataObject.setOffset(offset);
        zkNodeDataObject.setLastModifyTime(lastModifyTime);
        zkNodeDataObject.setLogFileSize(fileSize);

        String zkNodeData = beanTransfoString(zkNodeDataObject);
        if (zkNodeData == null) {
            return stat;
        }

        try {
            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
            data = zkNodeData.getBytes("utf-8");
            // Returns the node's new Stat, or null when the write fails, for example when the node
            // does not exist.
            stat = zooKeeper.setData(zkPathName, data, -1);// -1 基于任意版本上传
        } catch (Exception e) {
            logger.error("设置ZK节点数据异常：", e);
        }

        return stat;
    }

    /**
     * 设置zk节点数据
     *
     * @param zkPathName
     * @param zkNodeDataObject
     * @return
     */
    public static Stat setZkNodeValue(String zkPathName, ZkNodeDataObject zkNodeDataObject) {
        Stat stat = null;
        byte[] data = new byte[0];

        String zkNodeData = beanTransfoString(zkNodeDataObject);

        if (zkNodeData == null) {
            return stat;
        }
        try {
            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
            data = zkNodeData.getBytes("utf-8");
            stat = zooKeeper.setData(zkPathName, data, -1);// -1 基于任意版本上传
        } catch (Exception e) {
            logger.error("", e);
        }

        return stat;
    }

    /**
     * 对象转换为json字符串
     */
    private static String beanTransfoString(Object object) {
        if (object == null) {
            return null;
        }

        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.error("JavaBean转换为json字符串异常:", e);
            return null;
        }
    }

    /**
     * json字符串转换为javabean对象
     */
    private static <T> T stringTransfoBean(String dataContent, Class<T> valueType) {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        try {
            return objectMapper.readValue(dataContent, valueType);
        } catch (Exception e) {
            logger.error("json字符串转换为JavaBean对象异常：", e);
        }
        return null;
    }

    /**
     * 获取zk指定节点下的所有子节点
     *
     * @param zkPathName
     * @return
     */
    public static List<String> getZkChildrenNodeData(String zkPathName) {
        if (null == zkPathName || zkPathName.length() == 0) {
            logger.error("This node :" + zkPathName + " has no children");
            return new ArrayList<String>();
        }

        try {
            ZooKeeper zooKeeper = ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();

            List<String> zkNodeDataList = zooKeeper.getChildren(zkPathName, false);
            return zkNodeDataList;

        } catch (Exception e) {
            logger.error("获取zk指定节点下的所有子节点异常：", e);
        }
        return new ArrayList<String>();
    }


    /**
     * 读取指定目录下的子文件，不读取子目录
     *
     * @param logFilePathName 目录地址
     */
    public static List<String> getLogDirLogFileName(String logFilePathName) {
        File logFile = new File(logFilePathName);
        if (logFile.isDirectory()) {

            String[] logFileNames = logFile.list();
            if (null == logFileNames || logFileNames.length == 0) {
                return null;
            }
            List<String> logFileList = Arrays.asList(logFileNames);
            return logFileList;
        }
        return null;

    }

    /**
     * The flag is cleared first, so the collection loop exits once its current sleep or pass ends.
     * The pool is stopped next, which cancels every parse task. The set is cleared last, so a
     * later start schedules every child again.
     */
    public static void stopParseCollectionLog() {
        CollectionLog.isCollection = false;

        //完成线程池的关闭
        stopThreadPool();

        clearBasicsLogFileSet();

    }

    /**
     * Only sets the flag; it starts no thread and creates no pool.
     */
    public static void startParseCollectionLog() {
        CollectionLog.isCollection = true;
    }

    /**
     * Acts only after a thread has existed and collection is stopped. If the old thread is still
     * inside its sleep, setting the flag back to true keeps its loop going, so a second thread is
     * started only when the old one has exited.
     */
    public static void againStartParseCollectionLog() {
        if (collectionLogThread != null && !CollectionLog.isCollection) {
            CollectionLog.isCollection = true;
            if (!collectionLogThread.isAlive()) {
                CollectionLog collectionLog = new CollectionLog();
                collectionLogThread = new Thread(collectionLog);
                collectionLogThread.setDaemon(false);
                collectionLogThread.start();
            }
        }

    }

    /**
     * Expected entry point. The first call starts the thread; later calls go through
     * againStartParseCollectionLog.
     */
    public static void startCollectionLog() {
        logger.info("-------------开启一个线程开始解析日志文件名称、初始化zk节点等操作-------------");

        // The pool must exist before a collection pass, since matchLogFileName schedules nothing
        // without a live pool. A live one is kept, so stop still reaches its parse tasks.
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(3);
        }
        if (collectionLogThread == null) {
            CollectionLog collectionLog = new CollectionLog();
            collectionLogThread = new Thread(collectionLog);
            collectionLogThread.setDaemon(false);
            collectionLogThread.start();
        } else {
            againStartParseCollectionLog();
        }
    }

    /**
     * Loop body of the collection thread; the static flag is shared by every instance and by the
     * start and stop methods.
     */
    static class CollectionLog implements Runnable {
        /**
         * volatile, so writes from the start and stop methods on other threads are seen by the
         * loop without locking.
         */
        private volatile static boolean isCollection = true;


        public static boolean isIsCollection() {
            return isCollection;
        }

        @Override
        public void run() {
            // Computed once per thread, so a project name that changes later is only picked up by
            // a new thread.
            String zkPathNamePrefix = ZK_PATH_NAME_PREFIX + getProjectName() + SLASH;

            while (isCollection) {
                try {
                    // Sleeps before each pass, so the first pass comes 60 seconds after start. An
                    // interrupt lands in the catch and the loop keeps going while the flag is
                    // true.
                    Thread.sleep(60 * 1000);
                    readyCollectionLog(zkPathNamePrefix);
                } catch (Exception e) {
                    logger.error("解析日志文件名称或初始化zk节点异常", e);
                }
            }
        }
    }


    /**
     * For each non-blank directory, makes sure its parent node exists, creates child nodes for its
     * qualifying files, then schedules parsing for the children.
     */
    private static void readyCollectionLog(String zkPathNamePrefix) {

        //从配置文件上下获取日志目录路径
        String[] logFilePaths = FileWatcherService.getLogFilePaths();
        if (null == logFilePaths || logFilePaths.length == 0) {
            logger.error("日志目录为空，无法进行日志收集!");
            return;
        }

        // The character class matches a backslash, '|' or '/'. Trace for "/data/logs/app/":
        // ".data.logs.app." loses its leading dot, then its trailing dot, giving "data.logs.app".
        // That is appended to the prefix to form the parent node path.
        String dotReplaceSlashRegex = "[\\\\|/]";
        for (String logFilePath : logFilePaths) {
            if (StringUtils.isNotBlank(logFilePath)) {

                //生成 zkNode 节点名称
                String logFileParentNode = logFilePath.replaceAll(dotReplaceSlashRegex, DOT);
                if (logFileParentNode.startsWith(DOT)) {
                    logFileParentNode = logFileParentNode.replaceFirst("^" + "\\" + DOT, EMPTY_STRING);
                }
                if (logFileParentNode.endsWith(DOT)) {
                    logFileParentNode = logFileParentNode.substring(0, logFileParentNode.length() - 1);
                }

                String zkPathName = zkPathNamePrefix + logFileParentNode;

                // When the node is absent, files are scanned only if its creation succeeds;
                // otherwise the directory waits for the next pass.
                Stat stat = isExistsZkNode(zkPathName);
                if (null == stat) {
                    boolean createZkNodeResult = createZkNodeIsSuccess(zkPathName);
                    if (createZkNodeResult) {
                        parseLogFileNameAndInitZkNodeData(logFilePath, zkPathName);
                        matchLogFileName(logFilePath, zkPathName);
                    }

                } else {
                    parseLogFileNameAndInitZkNodeData(logFilePath, zkPathName);
                    matchLogFileName(logFilePath, zkPathName);
                }

            }

        }
    }

    /**
     * Returns false for an empty path or when ZkUtils.notExitCreate throws; otherwise it returns
     * that method's result.
     */
    private static boolean createZkNodeIsSuccess(String zkPathName) {
        logger.info(" 开始 创建名称为" + zkPathName + "的节点");
        if (StringUtils.isEmpty(zkPathName)) {
            return false;
        }
        try {
            return ZkUtils.notExitCreate(ZkUtils.getZkSessionManager(), zkPathName);
        } catch (Exception e) {
            logger.error("创建名称为" + zkPathName + "的节点异常", e);
            return false;
        }
    }

    /**
     * Returns 0 for an empty or unparsable date. A new SimpleDateFormat is built on each call
     * because that class is not thread-safe.
     */
    private static long dateStringParseMillisecond(String dateFormat, String date) {
        long time = 0;
        if (null == date || date.length() == 0) {
            return time;
        }
        try {
            SimpleDateFormat yearMonthDayDateFormat = new SimpleDateFormat(dateFormat);
            time = yearMonthDayDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            logger.error("日期转换异常:", e);
        }
        return time;
    }

    /**
     * 获取目前最新的日志文件名称数据
     *
     * @param logFilePathName
     * @param zkPathName
     */
    private static void parseLogFileNameAndInitZkNodeData(String logFilePathName, String zkPathName) {
        if (StringUtils.isEmpty(logFilePathName)) {
            return;
        }

        List<File> logFileList = FileOperation.getLogDirLogFile(logFilePathName);

        if (null == logFileList || logFileList.size() == 0) {
            return;
        }

        for (int i = 0; i < logFileList.size(); i++) {
            File logFile = logFileList.get(i);
            if (logFile == null) {
                continue;
            }

            // The suffix checks run on the File's path string, so they apply to the full path.
            if (!(logFile.toString().equals("nginx.pid")) && !logFile.toString().endsWith(".tar") && !logFile.toString().endsWith(".zip")
                    && !logFile.toString().endsWith(".tgz") && !logFile.toString().endsWith(".tbz") && !logFile.toString().endsWith(".tar.gz") && !logFile.toString().endsWith(".gz")
                    && !logFile.toString().endsWith(".swp") && !logFile.toString().endsWith(".pid") && !logFile.toString().endsWith(".sh") && !logFile.toString().endsWith(".rar")) {
                regexPatternMatcherFileName(logFile, zkPathName);
            }
        }
    }

    /**
     * Sorts names into two kinds. Dated names get a node under their name with the date removed,
     * and only when the date is not before today. Undated names get a node under their own name,
     * and only when they contain no digit.
     */
    private static void regexPatternMatcherFileName(File logFile, String zkPathName) {
        if (logFile == null) {
            return;
        }

        // Matches a '.' or '_' separator, four digits, a digit or '-' (the class also admits '|'),
        // one or two digits, a digit or '-', and one or two digits.
        String excludeDateRegex = "[.|_][0-9]{4}[\\d|-][0-9]{1,2}[\\d|-][0-9]{1,2}";
        String excludeFigureRegex = "[\\d]";
        String dateFormat = "yyyy-MM-dd";
        String ymdDateFormat = "yyyyMMdd";

        long nowYearMonthDayMillisecond = DateUtil.getNowYearMonthDayMillisecond();//当前年月日
        long logFileSize = logFile.length();

        String logFileName = logFile.getName();
        String lastModifyTime = String.valueOf(logFile.lastModified());


        String newLogFileName = null;
        Pattern pattern = Pattern.compile(excludeDateRegex);
        Matcher matcher = pattern.matcher(logFileName);
        boolean matchDateResult = matcher.find();
        if (matchDateResult) {
            String groupData = matcher.group();
            long yearMonthDayDateMillisecond = 0;
            // A dotted date is parsed as yyyy-MM-dd and an underscored one as yyyyMMdd. For "app_"
            // plus eight digits plus ".log", the match is "_" and the eight digits, which are
            // parsed as yyyyMMdd.
            if (groupData.startsWith(".")) {
                String yearMonthDay = groupData.replace(".", "");
                yearMonthDayDateMillisecond = dateStringParseMillisecond(dateFormat, yearMonthDay);
            }
            if (groupData.startsWith("_")) {
                String yearMonthDay = groupData.replace("_", "");
                yearMonthDayDateMillisecond = dateStringParseMillisecond(ymdDateFormat, yearMonthDay);
            }
            // Removes every dated segment, so all rotated files of one log share one base name and
            // one child node; the example above becomes "app.log".
            newLogFileName = logFileName.replaceAll(excludeDateRegex, "");
            if (!basicsLogFileSet.contains(newLogFileName)) {
                // An unparsable date yields 0 from dateStringParseMillisecond and is compared as
                // such.
                if (yearMonthDayDateMillisecond >= nowYearMonthDayMillisecond) {

                    setZkNodeData(zkPathName, matchDateResult, logFileName, newLogFileName, lastModifyTime, logFileSize);
                }
            }
        } else {
            // An undated name containing any digit, such as "app.log.1", gets no node; "app.log"
            // does.
            Pattern patternSize = Pattern.compile(excludeFigureRegex);
            Matcher matcherSize = patternSize.matcher(logFileName);
            boolean matchSizeResult = matcherSize.find();
            if (!matchSizeResult) {
                if (!basicsLogFileSet.contains(logFileName)) {
                    setZkNodeData(zkPathName, matchSizeResult, logFileName, logFileName, lastModifyTime, logFileSize);
                }
            }
        }


    }


    /**
     * 匹配子节点名称，生成对应线程解析日志需要 手机的日志信息
     *
     * @param logFilePathName 日志文件全路径
     * @param zkPathName      本机 应用服务DN点
     */
    private static void matchLogFileName(String logFilePathName, String zkPathName) {
        if (StringUtils.isEmpty(logFilePathName)) {
            return;
        }
        if (StringUtils.isEmpty(zkPathName)) {
            return;
        }
        List<String> zklogFileList = getZkChildrenNodeData(zkPathName);
        if (null == zklogFileList || zklogFileList.isEmpty()) {
            return;
        }

        for (String zklogFileName : zklogFileList) {
            if (StringUtils.isEmpty(zklogFileName)) {
                continue;
            }

            // The set holds names that already have a parse task, so each child is scheduled at
            // most once per start. Nothing is scheduled once stopThreadPool has shut down or
            // cleared the pool.
            if (!basicsLogFileSet.contains(zklogFileName)) {
                if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                    basicsLogFileSet.add(zklogFileName);
                    threadParseCollectLog(logFilePathName, zklogFileName, zkPathName);
                }
            }

        }
    }

    /**
     * 解析 日志 内容   存入zk 节点
     *
     * @param logFilePathName     日志文件全路径
     * @param zkBasicLogFileName  基本匹配文件名称
     * @param zkPathName          本机应用服务父节点
     */
    public static void threadParseCollectLog(String logFilePathName, String zkBasicLogFileName, String zkPathName) {
        if (StringUtils.isEmpty(zkBasicLogFileName)) {
            return;
        }
        ZkNodeDataObject zkNodeDataObject = getZkNodeDataObject(zkPathName + SLASH + zkBasicLogFileName.trim());
        if (null == zkNodeDataObject) {
            return;
        }

        ParseCollectLog parseCollectLog = new ParseCollectLog(zkNodeDataObject, logFilePathName, zkBasicLogFileName, zkPathName);
        scheduledExecutorService.scheduleWithFixedDelay(parseCollectLog, 3, 10, TimeUnit.SECONDS);

    }

    /**
     * The node name is the base name when a date was matched, otherwise the file name. The stored
     * data keeps the original file name, modification time and size, and offset is left unset. An
     * existing node is left untouched, so its saved progress is not reset.
     */
    private static void setZkNodeData(String zkPathName, boolean isMatch, String logFileOldName, String logFileNewName,
                                      String fileLastModifyTime, long logFileSize) {

        String logFileName = isMatch ? logFileNewName : logFileOldName;

        Stat isExistsStat = isExistsZkNode(zkPathName + SLASH + logFileName);
        if (isExistsStat == null) {
            ZkNodeDataObject zkNodeDataObject = new ZkNodeDataObject();
            zkNodeDataObject.setLogFileName(logFileOldName);
            zkNodeDataObject.setLastModifyTime(fileLastModifyTime);
            zkNodeDataObject.setLogFileSize(logFileSize);

            createZkChildNode(zkNodeDataObject, zkPathName + SLASH + logFileName);
            logger.info("创建名称为[" + logFileName + "]的日志文件 zk节点 succces");
        }
    }

    /**
     * Swaps in a new synchronized set, so readers that come later see an empty set.
     */
    private static void clearBasicsLogFileSet() {
        basicsLogFileSet.clear();
        basicsLogFileSet = null;
        basicsLogFileSet = Collections.synchronizedSet(new HashSet<String>());
    }


    /**
     * Allows running tasks 5 seconds to finish, then calls shutdownNow, which interrupts them. The
     * field is set to null in finally, so matchLogFileName schedules nothing until
     * startCollectionLog creates a new pool.
     */
    private static void stopThreadPool() {
        try {
            if (scheduledExecutorService != null) {
                try {
                    scheduledExecutorService.shutdown();
                    boolean isTermination = scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
                    if (!isTermination) {
                        scheduledExecutorService.shutdownNow();
                    }
                } catch (Exception e) {
                    scheduledExecutorService.shutdownNow();

                }finally {
                    scheduledExecutorService = null;
                }
            }
        } catch (Exception e) {

        }


    }

    /**
     * Stops new submissions without waiting and keeps the field set. matchLogFileName's isShutdown
     * check then skips scheduling, and startCollectionLog replaces the pool.
     */
    private static void shutdown() {
        try {
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        } catch (Exception e) {
            scheduledExecutorService.shutdown();

        }
    }

}
