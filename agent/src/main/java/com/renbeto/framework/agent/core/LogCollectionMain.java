/*
 * Locates the jar this class was loaded from and derives the web application's deploy path and its
 * WEB-INF lib folder from that jar's path. work() initialises LogAgent once with the deploy path.
 * initialize() uses jps to find a running process whose line contains "base-agent-log" and kills
 * it with kill -9, then starts the same jar as a separate background JVM. matchLogAgentJar()
 * checks that the lib folder holds a file for every required jar name prefix.
 */
package com.renbeto.framework.agent.core;

import com.dianping.cat.agent.monitor.executors.network.PingExecutor;
import com.renbeto.framework.agent.common.CommandUtils;
import com.renbeto.framework.agent.entrance.LogCollectionEntrance;
import com.renbeto.framework.agent.log.LogAgent;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logAgent初始化及进程管理
 */
public class LogCollectionMain {
    /**
     * 日志记录类
     */
    private static final Logger logger = LoggerFactory.getLogger(LogCollectionEntrance.class);

    /**
     * 项目所在路径
     */
    private static String webPath = "";

    /**
     * Set by work(); it is left null if work() returns early because the deploy path is empty.
     */
    private PingExecutor pingExecutor = null;

    /**
     * logAgent初始化标记
     */
    private static volatile boolean isLogAgentInit = false;

    /**
     * agent初始化入口
     */
    public void work() {
        // Everything is wrapped in a Throwable catch, so no failure here propagates to the host
        // application.
        try {
            // 业务系统的发布根路径
            webPath = getProjectDeployPath();
            if (null == webPath || "".equals(webPath)) {
                logger.error("the log path is empty!");
                return;
            }
            // LogAgent内容初始化
            if (!isLogAgentInit && LogCollectionEntrance.isLoadingLogAgentJarOK) {
                LogAgent.logAgentInit(webPath);
                isLogAgentInit = true;
            }
            pingExecutor = PingExecutor.getInitialize();
        } catch (Throwable e) {
            logger.error("agent 初始化失败，不影响项目运行", e);
        }
    }

    /**
     * 获取项目名称
     */
    private String getProjectName() {
        String projectName = null;
        URL url = getUrl();
        if (null == url) {
            return projectName;
        }
        String jarPath = url.getPath();
        if (null == jarPath || "".equals(jarPath)) {
            return projectName;
        }
        try {
            // Takes the text after "webapps/" (8 characters) up to "/WEB-INF";
            // "/srv/tomcat/webapps/shop/WEB-INF/lib/a.jar" gives "shop". If either marker is
            // missing, indexOf returns -1, substring throws, and null is returned.
            projectName = jarPath.substring(jarPath.indexOf("webapps/") + 8, jarPath.indexOf("/WEB-INF"));
        } catch (Exception e) {
            logger.error("获取tomcat项目名称失败：", e);
        }
        return projectName;
    }

    /**
     * 用以获取项目在服务器上的路径
     * 格式示例：file:/path/src/main/webapp/WEB-INF/lib/base-agent-log-1.0.0.RELEASE.jar!/
     */
    private String getProjectDeployPath() {
        String projectDeployPath = null;
        URL url = getUrl();
        if (null == url) {
            return projectDeployPath;
        }
        // 获取到发布到服务器上的jar路径
        String jarPath = url.getPath();
        if (null == jarPath || "".equals(jarPath)) {
            return projectDeployPath;
        }
        try {
            // For the example above this gives "/path/src/main/webapp". A path without "/WEB-INF"
            // throws here and yields null, which work() treats as an empty path.
            projectDeployPath = jarPath.substring(jarPath.indexOf("/"), jarPath.indexOf("/WEB-INF"));
        } catch (Exception e) {
            logger.error("获取tomcat项目发布路径失败：", e);
        }
        return projectDeployPath;
    }

    /**
     * 获取包含jar包的路径
     */
    private String getJarLibPath() {
        String jarLibPath = null;
        URL url = getUrl();
        if (null == url) {
            return jarLibPath;
        }
        String jarPath = url.getPath();
        if (null == jarPath || "".equals(jarPath)) {
            return jarLibPath;
        }
        try {
            // The last "lib/" is the jar's own folder; adding 4 keeps "lib/" itself, so the
            // example gives "/path/src/main/webapp/WEB-INF/lib/".
            jarLibPath = jarPath.substring(jarPath.indexOf("/"), jarPath.lastIndexOf("lib/") + 4);
        } catch (Exception e) {
            logger.error("获取jar包lib路径失败：", e);
        }
        return jarLibPath;
    }

    /**
     * 获取url
     */
    private URL getUrl() {
        URL url = null;
        try {
            // getCodeSource can be null for some class loaders; the resulting NullPointerException
            // is caught and null is returned.
            url = getClass().getProtectionDomain().getCodeSource().getLocation();
        } catch (Exception e) {
            logger.error("获取路径失败！", e);
        }
        return url;
    }

    public void initialize() {

        // Any existing agent process is killed first.
        if (isExistPid()) {
            logger.info("start shutdown agent");
            killLogAgentProcess();
            logger.info("end shutdown agent");
        }

        // The process list is checked again, so nothing is started if the kill did not remove the
        // old process.
        if (!isExistPid()) {
            logger.info("start agent process");
            startLogAgentProcess();
        }
    }

    public void startLogAgentProcess() {
        URL url = getUrl();
        if (null == url) {
            logger.error("logAgentJar path is empty! ");
            return;
        }
        String jarPath = url.getPath();

        if (null == jarPath || "".equals(jarPath)) {
            logger.error("logAgentJar path is empty! ");
            return;
        }

        getJarLibPath();
        // The jar holding this class is launched as its own JVM with a fixed 200 MB heap. nohup
        // and the trailing & detach it into the background, and its output is sent to /dev/null.
        String cmd = "nohup java -Xbootclasspath/a: -jar -Xms200m -Xmx200m -DzeusOpen=false -XX:MaxDirectMemorySize=20m " + jarPath + " >/dev/null 2>&1 &";
        try {
            logger.error("start agent process : " + cmd);
            List<String> list = CommandUtils.runShell(cmd);
            logger.info("list=" + list);
        } catch (Exception e) {
            logger.error("runShellExcption", e);
        }
        logger.error("start agent process");
    }

    public static void killLogAgentProcess() {
        // -1 is the sentinel from getLogAgentPid for no matching process.
        int pid = getLogAgentPid();
        if (pid == -1) {
            return;
        }

        logger.info("found exist process , do kill -9" + pid);
        try {
            CommandUtils.runShell("kill -9 " + pid);
        } catch (Exception e) {
            logger.error("关闭指定进程失败，进程ID=" + pid, e);
        }

    }

    public static int getLogAgentPid() {
        int pid = -1;
        List<String> pidList = null;
        String command = "";
        try {
            // Each jps line has the form "<pid> <main class or jar name>".
            pidList = CommandUtils.runShell("jps");
        } catch (Exception e) {
            logger.error("获取进程信息失败！", e);
        }
        if (null == pidList || pidList.size() == 0) {
            return pid;
        }
        if (pidList.size() == 0) {
            return pid;
        }
        for (String pname : pidList) {
            // If several lines match, the last one wins.
            if (pname.indexOf("base-agent-log") != -1) {
                command = pname;
            }
        }
        if (null == command || "".equals(command)) {
            return pid;
        }

        String[] commands = command.split(" ");
        // The first token is the pid, so "12345 base-agent-log-1.0.0.RELEASE.jar" yields 12345. A
        // line whose first token is not a number throws, and that exception is not caught here.
        pid = Integer.parseInt(commands[0]);

        return pid;
    }

    private static boolean isExistPid() {
        return getLogAgentPid() != -1;
    }

    public boolean loadLogAgentRequireJar() {
        return matchLogAgentJar();
    }


    /**
     * logAgent进程所需要的jar包
     */
    public boolean matchLogAgentJar() {
        // Every early return means false, so a missing, unreadable or empty lib folder counts as
        // missing jars.
        logger.info("start match logAgent jar");
        String jarLibPath = getJarLibPath();
        if (null == jarLibPath || "".equals(jarLibPath)) {
            logger.error("jar lib path is empty!");
            return false;
        }
        File jarPath = new File(jarLibPath);
        if (null == jarPath) {
            logger.error("jar path is empty!");
            return false;
        }
        if (!jarPath.exists()) {
            logger.error("jar path is not exists!");
            return false;
        }
        if (null == jarPath.listFiles()) {
            logger.error("file is empty!");
            return false;
        }
        if ( 0 == jarPath.listFiles().length) {
            logger.error("file length is 0!");
            return false;
        }
        String[] logAgentJarList = getLogAgentJars();
        if (null == logAgentJarList || logAgentJarList.length == 0) {
            logger.error("logagent need jar is empty!");
            return false;
        }
        int logAgentJarLength = logAgentJarList.length;
        int logAgentJarCounter = 0;
        for (String jarName : logAgentJarList) {
            if (null == jarName || "".equals(jarName)) {
                logger.error("jar name is empty!");
                return false;
            }
            // "gson-*.jar" becomes the prefix "gson-".
            String jarNamePrefix = jarName.replace("*.jar", "");
            for (File libJarFile : jarPath.listFiles()) {
                // A single bad entry in the folder aborts the whole check with false.
                if (null == libJarFile) {
                    logger.error("jar file is empty!");
                    return false;
                }
                String libJarName = libJarFile.getName();
                if (null == libJarName || "".equals(libJarName)) {
                    logger.info("lib jar name is empty!");
                    return false;
                }

                // The match uses contains, not startsWith, so one file can satisfy several names:
                // a netty-all jar matches both "netty-" and "netty-all-".
                if (libJarName.contains(jarNamePrefix)) {
                    logAgentJarCounter ++;
                    logger.info("info-logAgentJarCounter="  + logAgentJarCounter);
                    // The break lets each required name add at most 1 to the counter.
                    break;
                }
            }
        }
        // The counter can reach the list length only when every required name found a matching
        // file.
        if (logAgentJarCounter >= logAgentJarLength) {
            return true;
        }
        logger.error("missing jar required for logagent!");
        return false;
    }

    private static String[] getLogAgentJars() {
        // Each entry ends in "*.jar" so that stripping it leaves a bare name prefix;
        // "slf4j-log4j*.jar" has no hyphen and becomes "slf4j-log4j".
        String[] logAgentJars = {"aspectjrt-*.jar",
                "fastjson-*.jar",
                "foundation-service-*.jar",
                "ucarcfcenter-client-*.jar",
                "gson-*.jar",
                "hessian-*.jar",
                "httpclient-*.jar",
                "httpcore-*.jar",
                "jackson-annotations-*.jar",
                "jackson-core-*.jar",
                "jackson-core-lgpl-*.jar",
                "jackson-databind-*.jar",
                "jackson-mapper-lgpl-*.jar",
                "jline-*.jar",
                "log4j-*.jar",
                "monitor-client-*.jar",
                "plexus-classworlds-*.jar",
                "plexus-utils-*.jar",
                "slf4j-api-*.jar",
                "slf4j-log4j*.jar",
                "commons-codec-*.jar",
                "commons-lang-*.jar",
                "guava-*.jar",
                "plexus-container-default-*.jar",
                "xbean-reflect-*.jar",
                "zkclient-*.jar",
                "netty-*.jar",
                "netty-all-*.jar",
                "spring-asm-*.jar",
                "spring-core-*.jar",
                "base-integrate-metaq-*.jar",
                "base-integrate-zookeper-*.jar",
                "base-util-common-*.jar",
                "base-util-exception-*.jar",
                "base-util-framework-*.jar",
                "base-util-threadpool-*.jar",
                "flexibleq-client-*.jar",
                "flexibleq-client-extension-*.jar",
                "flexibleq-commons-*.jar",
                "flexibleq-remote-*.jar",
                "javassist-*.jar",
                "cat-agent-*.jar",
                "zookeeper_ucar-*.jar"};
        return logAgentJars;
    }
}
