/*
 * Collects the names of files that appear in configured log directories into one shared set.
 * Directory paths come from a config-center key built from the project name, as a comma-separated
 * value, and getLogFilePaths always puts a default directory first. onApplicationEvent starts one
 * non-daemon thread per path, each running a WatchService loop that adds the bare names of newly
 * created entries to newLogFileSet, while addInitLogFileToSet seeds that set with names already
 * present. The volatile isWatch flag governs the watcher loops. initLogPathConfig and
 * dataSourceChangeListener keep logFilePathNameArray in step with config-change callbacks,
 * separately from getLogFilePaths, which queries the center on each call.
 */
package com.renbeto.framework.agent.filelistener;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.confcenter.util.TransferTypeEnum;
import com.renbeto.framework.common.ConfigCenterUtil;
import com.renbeto.framework.common.GlobalMessage;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcherService{
    private static final Logger logger = LoggerFactory.getLogger(FileWatcherService.class);
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    private static String PROJECT_NAME = GlobalMessage.getProjectNameNew();
    /**
     * Built once at class initialization from the project name; every config-center lookup in this
     * class uses this key.
     */
    private static String PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX = PROJECT_NAME + ".logagent.logfile.path";
    private static String LOG_FILE_PATH ;
    /**
     * Watched in every case: getLogFilePaths prepends it to any configured list, and it is the
     * fallback when the config center, key or value is unavailable.
     */
    private static final String DEFAULT_LOG_FILE_DIR="/usr/local/tomcat/work/zeusping"; //默认值
    /**
     * Holds bare file names without directories, so equal names from different watched directories
     * become a single entry. Watcher threads add to it while the collection task reads and clears it.
     */
    private static Set<String> newLogFileSet = ConcurrentHashMap.newKeySet();
    /**
     * Replaced by initLogPathConfig and by the config-change callback; the watcher threads take
     * their directories from getLogFilePaths instead.
     */
    private static String[] logFilePathNameArray =new String[0];
    /**
     * Volatile so a stopWatch call on one thread is seen by every watcher loop.
     */
    private static volatile boolean isWatch = true;
    private static void realtimeWatchLogFileEvent() {
        while (isWatch){
            onApplicationEvent();
        }
    }
    /**
     * 监听事件
     */
    private static void 	onApplicationEvent(){
        String[] logFilePathArray = FileWatcherService.getLogFilePaths();

        //判断配置中心中配置的路径是否存在，若不存在，不开启监听
        if(null == logFilePathArray || logFilePathArray.length==0){//配置的值为空：""
            return;
        }

        // Each non-empty path gets its own watcher thread.
        for(String logFilePath : logFilePathArray){
            if(null == logFilePath ||logFilePath.length()<=0){
                continue;
            }

            try {
                // An exception while starting one thread is logged and the remaining paths are
                // still processed.
                createNewThread(logFilePath);//为每个路径创建一个线程
            } catch (Exception e) {
                logger.error("",e);
            }
        }
    }

    public static void createNewThread(String logFilePathName){
        //为了不影响项目的其它操作，监听服务开启在单独线程中
        logger.info("-------------开启一个线程对日志目录下的日志文件的变化情况进行监控-------------");
        // Exceptions from handleEvents, such as NoSuchFileException when the directory does not
        // exist, are logged and end only this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    FileWatcherService.handleEvents(logFilePathName);//监听配置路径
                }catch (Exception e){
                    logger.error("监控日志文件失败",e);
                }
            }
        });
        // A non-daemon thread keeps the JVM from exiting while it is blocked waiting for events.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Each call overwrites LOG_FILE_PATH, so with several watcher threads it holds whichever path
     * was set last; each thread watches its own logFilePath.
     */
    private static void handleEvents(String logFilePath) throws Exception {
        //监控路径配置
        LOG_FILE_PATH = logFilePath;
        final Path filePath = Paths.get(logFilePath);
        logger.info("监控日志文件所在目录为："+filePath);

        final WatchService watchService = filePath.getFileSystem().newWatchService();
        // Only creations are registered, so modified or deleted files produce no entries; OVERFLOW
        // events can still arrive without being requested.
        filePath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

        // After stopWatch, the loop ends only once take returns with a new key and the flag is
        // checked again.
        while (isWatch) {
            //防止CPU占用率过高
            Thread.sleep(1);
            // Blocks until the directory has pending events.
            final WatchKey watchKey = watchService.take();
            List<WatchEvent<?>> watchEventList = watchKey.pollEvents();

            for (WatchEvent<?> watchEvent : watchEventList) {
                @SuppressWarnings("unchecked")
                final WatchEvent<Path> e = (WatchEvent<Path>) watchEvent;
                final WatchEvent.Kind<?> kind = watchEvent.kind();
                // OVERFLOW means events were lost, so files created in that gap are not recorded.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    final Path fileName = e.context();//直接获取文件名，无需绝对路径
                    if (fileName == null) {
                        continue;
                    }
                    // The name is relative to the watched directory; subdirectories are not
                    // watched, though creating one records its own name.
                    newLogFileSet.add(fileName.toString());
                    logger.info("文件变动类型：" + kind.name()+",文件名称为："+fileName);
                }
            }
            // reset returns false once the key is invalid, for example after the watched directory
            // is deleted, and the thread then ends.
            if (!watchKey.reset()) {
                break;
            }
        }
    }

    /**
     * 开始监控日志文件目录
     * */
    public static void startWatch(){
        // Only sets the flag; threads that have already exited are not restarted.
        isWatch = true;

    }

    /**
     * 终止监控日志文件目录
     * */
    public static void stopWatch(){
        isWatch = false;

    }

    /**
     * 获取日志文件所在目录路径，从配置中心读取，
     * 设置默认值
     */
    public static String getLogFilePath(){
        // Unlike getLogFilePaths, returns a single path and trims only the ends; a value of only
        // spaces passes the check below and becomes an empty string.
        String logFilePath = DEFAULT_LOG_FILE_DIR;

        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();//获取配置中心客户端
        if(confCenterApi==null){
            return logFilePath;
        }
        ClientDataSource clientDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX);

        //配置中心出错时，使用默认值
        if(clientDataSource==null){
            return logFilePath;
        }

        if(null != clientDataSource.getSourceValue() && !"".equals(clientDataSource.getSourceValue())){
            logFilePath = clientDataSource.getSourceValue().trim();
        }

        return logFilePath;
    }

    /**
     * 获取日志文件所在目录路径，支持多个，从配置中心读取，
     * 设置默认值
     */
    public static String[] getLogFilePaths(){
        String logFilePath = DEFAULT_LOG_FILE_DIR;
        String[] logFilePathArray = {logFilePath};

        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();//获取配置中心客户端
        if(confCenterApi==null){
            return logFilePathArray;
        }
        ClientDataSource clientDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX);

        //配置中心出错时，使用默认值
        if(clientDataSource==null){
            return logFilePathArray;
        }

        logFilePath = clientDataSource.getSourceValue();

        //默认为空
        if(null == logFilePath || logFilePath.length()==0){
            return logFilePathArray;
        }
        // For example " /data/logs , /var/log/app" becomes "/data/logs,/var/log/app"; whitespace
        // inside a directory name is removed too.
        logFilePath = logFilePath.replaceAll("\\s*","");//去掉所有空格、回车、换行符、制表符
        StringBuilder logFilePathSb = new StringBuilder();
        // The default directory always comes first, so a configured list that also names it yields
        // that directory twice and two watcher threads for it.
        logFilePathSb.append(DEFAULT_LOG_FILE_DIR);
        logFilePathSb.append(",");
        logFilePathSb.append(logFilePath);

        // StringUtils.split drops empty tokens, so "a,,b" after the default gives three entries,
        // where String.split would give four.
        logFilePathArray = StringUtils.split(logFilePathSb.toString(),",");

        return logFilePathArray;
    }

    /**
     * 初始化-项目首次上线：获取值，注册监听,监听配置变动
     */
    public static String[] initLogPathConfig(){
        // Returns the default directory alone whenever the client, the key or its value is
        // missing.
        String logFilePath = DEFAULT_LOG_FILE_DIR;
        String[] logPathArray = {logFilePath};

        ConfCenterApi confCenterApi = ConfigCenterUtil.getConfCenterApi();//获取配置中心客户端
        //判断配置中能客户端是否存在
        if(confCenterApi==null){
            logger.error("confCenterApi is empty!");
            return logPathArray;
        }

        ClientDataSource clientDataSource = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX);

        //配置中心出错时，使用默认值
        if(clientDataSource==null){
            return logPathArray;
        }

        // This value is split with String.split below, which neither trims nor adds the default
        // directory, so "/a, /b" yields "/a" and " /b"; the method then returns
        // dataSourceChangeListener's result, which is that array, or null when no manager instance
        // exists.
        final String logPathValue = clientDataSource.getSourceValue();

        //默认为空
        if(null == logPathValue || logPathValue.length()==0){
            return logPathArray;
        }

        //第一次赋值
        logFilePathNameArray = logPathValue.split(",");

        //通过配置中心注册的监听，监听配置变动
        return dataSourceChangeListener(confCenterApi);
    }

    /**
     * 注册监听，再次监听日志路径的变化
     */
    public static String[] dataSourceChangeListener(final ConfCenterApi confCenterApi){
        DefaultConfigCenterManager defaultConfigCenterManager =
                DefaultConfigCenterManager.getInstance();
        if(defaultConfigCenterManager==null){
            return null;
        }

        //对感兴趣的属性添加监听，并实现监听后的动作
        defaultConfigCenterManager.addDataChangeListenerList(new DataChangeListener() {
            // The listener receives every data-source change; filtering by key and change type
            // happens in dataSourceUpdateListener, and each callback that passes the null checks
            // replaces logFilePathNameArray with its result.
            public void call(DataSourceTransport dataSourceTransport) {
                if(dataSourceTransport==null) return;

                TransferTypeEnum transferTypeEnum = dataSourceTransport.getTransferTypeEnum();
                if(transferTypeEnum == null) return;

                ClientDataSource clientDataSource = dataSourceTransport.getClientDataSource();
                if(clientDataSource==null)return;

                //获得的新路径保存在logFilePathNameArray
                logFilePathNameArray = dataSourceUpdateListener(confCenterApi,clientDataSource,transferTypeEnum);
            }
        });
        // Registration does not change the array, so this returns its current value; later changes
        // arrive only through the callback.
        return logFilePathNameArray;
    }

    /**
     * 当监听到日志文件所在目录路径变化时，返回相应的路径
     * @param confCenterApi
     * @param clientDataSource
     * @param transferTypeEnum
     */
    private static String[] dataSourceUpdateListener(ConfCenterApi confCenterApi,
                                                 ClientDataSource clientDataSource,
                                                 TransferTypeEnum transferTypeEnum){
        // Fallback result when the change does not supply a usable value.
        String[] logFilePathArray = {DEFAULT_LOG_FILE_DIR};

        //获取监听信息内容
        String dataSourceName = clientDataSource.getSourceName();//key
        // Only changes to this project's log-path key are acted on below.
        String dataSourceValue = clientDataSource.getSourceValue();//value

        //首先判断是否是日志路径配置
        boolean isPrivateSourceLogFilePathName = PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX.equals(dataSourceName);

        //若是日志目录路径更新或者增加，返回新的日志路径
        if(isPrivateSourceLogFilePathName && (transferTypeEnum.equals(TransferTypeEnum.TRANSFER_UPDATE) ||
                                              transferTypeEnum.equals(TransferTypeEnum.TRANSFER_ADD)) ) {
            if(dataSourceValue==null || dataSourceValue.length()==0){
                return logFilePathArray;
            }
            // Splits on commas with no trimming and no default prefix; for example "/a,/b" becomes
            // "/a" and "/b".
            logFilePathArray = dataSourceValue.split(",");
            if(null == logFilePathArray ||
                    logFilePathArray.length<=0){
                return logFilePathArray;
            }
        }

        //若是日志目录路径减少，返回新的日志路径
        if(isPrivateSourceLogFilePathName && transferTypeEnum.equals(TransferTypeEnum.TRANSFER_REDUCE)) {
            // For a removal, the center is queried again and the default is returned if the key
            // now has no value; otherwise the value carried by the change is split and returned.
            ClientDataSource cds = confCenterApi.getDataSourceByKey(PRIVATE_DATA_SOURCE_LOG_FILE_PATH_PREFIX);
            if(null==cds){
                return logFilePathArray;
            }

            String logFilePath = cds.getSourceValue();
            if(null == logFilePath || logFilePath.length()==0){
                return logFilePathArray;
            }
            return dataSourceValue.split(",");
        }
        return logFilePathArray;
    }

    /**
     * 当项目为首次启动时，把日志目录下的已经存在的日志文件保存到Set集合中
     */
    public static void addInitLogFileToSet(){
        // Uses getLogFilePaths, so the default directory is included; paths that are missing or
        // not directories are skipped.
        for(String logFilePathName : getLogFilePaths()){
            File logFile = new File(logFilePathName);
            if(logFile.isDirectory()){
                // Lists only immediate entries, subdirectory names included; list returns null on
                // an I/O error, which the check below handles.
                String[] logFileNames = logFile.list();
                //目录下存在文件时才加入集合
                if(null != logFileNames && logFileNames.length > 0){
                    for(String logFileName : logFileNames){
                        if(null == logFileName || logFileName.length()<=0){
                            continue;
                        }
                        newLogFileSet.add(logFileName);
                    }
                }
            }
        }
    }

    /**
     * 获取文件不带后缀的文件名称
     */
    private static String getExcludeSuffixFileName(String fileName){
        // For example "app.log.1" becomes "app", and ".profile" becomes an empty string.
        if(null == fileName || "".equals(fileName)  ){
            return null;
        }

        //注意表达式：从第一个点开始直到结尾都视为后缀
        return fileName.replaceAll("\\..*$","");
    }

    /**
     * Returns the shared live set, so a caller that clears it also removes names the watchers
     * added.
     */
    public static Set<String> getNewLogFileSet() {
        return newLogFileSet;
    }

    public static void setNewLogFileSet(Set<String> newLogFileSet) {
        FileWatcherService.newLogFileSet = newLogFileSet;
    }
}
