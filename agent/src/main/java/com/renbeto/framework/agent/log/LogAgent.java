/*
 * Starts and stops the log collection agent through static entry points that share one volatile
 * flag, logInit, so only one start takes effect until a stop clears it. The path-based start hands
 * its work to a new background thread. That thread first initialises from the deploy path. Only if
 * this reports success does it register a config-center data source listener, build a
 * LogCollectionMain and, when the collection switch is on, load the common agent configuration.
 * The no-argument start runs LogCollectionMain.initialize directly, but only on Linux, and the
 * stop kills the agent process and clears the flag.
 */
package com.renbeto.framework.agent.log;

import com.renbeto.framework.agent.common.DataSourceChangeListener;
import com.renbeto.framework.agent.core.LogCollectionMain;
import com.renbeto.framework.agent.dynamic.LogAgentDynamicConfigLoader;
import com.renbeto.framework.agent.dynamic.LogAgentInit;
import com.renbeto.framework.common.ConfigCenterUtil;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 
 * @Description 面向对外入口
 */
public class LogAgent {

    private static final Logger LOGGER = Logger.getLogger(LogAgent.class);
    /**
     * Volatile so that the unlocked first check in each method sees writes made inside the
     * synchronized blocks.
     */
    private static volatile boolean logInit = false;

    /**
     * 初始化logagent拦截机制
     * 
     * @param projectDeployPath
     *            项目实际部署路径
     */
    public static void logAgentInit(final String projectDeployPath) {

        // Checked once without the lock for a cheap early return and again under the class lock,
        // so two threads arriving together start only one initialisation.
        if (!logInit) {
            synchronized (LogAgent.class) {
                if (!logInit) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean init = false;
                            try {
                                LOGGER.info("Initing log agent...");
                                init = LogAgentInit.init(projectDeployPath);
                            } catch (ExceptionInInitializerError e) {
                                LOGGER.warn("Pre-Init LogAgent failed", e);
                            }

                            if (init) {
                                // 监听配置中心数据源变化(开关、上报方式及阀值)
                                DataSourceChangeListener.dataSourceChangeListener(ConfigCenterUtil.getConfCenterApi());
                                // 初始化切面内执行逻辑
                                LogCollectionMain logCollectionMain = new LogCollectionMain();
                                // 判断是否采集当前项目
                                boolean isStartLogCollection = LogCollectionSwitch.isStartLogCollection(logCollectionMain);
                                // 如果开启了日志采集
                                if (isStartLogCollection) {
                                    LOGGER.info("Initing log agent  LogCollection switch value:" + isStartLogCollection);
                                    LogAgentDynamicConfigLoader.initCommonLogAgentConfig();
                                } else {
                                    LOGGER.info(" LogCollection switch value is :" + isStartLogCollection + ",so cannot be collection log!");
                                }
                            } else {
                                LOGGER.info("Initing log agent failed...");
                            }
                        }
                    }).start();

                    // Set as soon as the thread is started, not when it finishes, so later calls
                    // return at once even while initialisation is still running or after it
                    // reported failure.
                    logInit = true;
                }
            }
        }
    }

    /**
     * 初始化logAgent进程
     */
    public static void logAgentInit() {
        if (isLinuxOs()) {
            LOGGER.error("准备启动logagent进程!");
            if (!logInit) {
                synchronized (LogAgent.class) {
                    if (!logInit) {
                        LOGGER.info("logagent新启动入口");
                        new LogCollectionMain().initialize();
                        logInit = true;
                    }
                }
            }
        } else {
            LOGGER.error("当前系统不是Linux 操作系统，无法启动logagent进程!");
        }
    }

    public static void logAgentStop() {
        if (logInit) {
            synchronized (LogAgent.class) {
                if (logInit) {
                    LOGGER.info("停止logagent进程！");
                    LogCollectionMain.killLogAgentProcess();
                    // Clearing the flag lets either start method run again after a stop.
                    logInit = false;
                }
            }
        }
    }

    /**
     * @return boolean
     * @Description 判断当前系统是否是linux系统
     */
    private static boolean isLinuxOs() {
        String currentOsName = System.getProperty("os.name");
        // Pattern.matches must match the whole string, so this holds for any os.name that begins
        // with "Linux", such as "Linux", while "Mac OS X" fails.
        if (Pattern.matches("Linux.*", currentOsName)) {
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
    }

}
