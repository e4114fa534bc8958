/*
 * Bootstraps a log-collection agent by putting jars from the lib directory beside its own jar onto
 * the classpath in stages, then handing control to LogCollectionMain. main first loads the three
 * logging jars and reports problems through System.out, because the static slf4j logger can only
 * be created once those jars are loaded; every later step writes through that logger.
 * loadLogAgentJarInfo then loads the hessian, javassist and two framework jars and rewrites
 * PropertiesReader.getProperties so that "zkConfig" is read through ZkDynamicConfigLoader. Finally
 * the remaining jars are loaded, and LogCollectionMain.work runs if its own jar check passes; from
 * loadLogAgentJarInfo onward, failures are logged rather than propagated.
 */
package com.renbeto.framework.agent.entrance;

import com.renbeto.framework.agent.core.ExtClasspathLoader;
import com.renbeto.framework.agent.core.LogCollectionMain;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectionEntrance {
    /**
     * Null until main has loaded the logging jars; loadJar and loadLogAgentJarInfo call it
     * directly, so they depend on running after that assignment.
     */
    private static Logger logger = null;
    /**
     * Set only after the patched PropertiesReader has been defined by toClass; volatile so the
     * write is visible to other threads reading it.
     */
    public static volatile boolean isLoadingLogAgentJarOK = false;
    public static void main(String[] args) {
        LogCollectionEntrance logCollectionEntrance = new LogCollectionEntrance();

        //先加载日志收集相关jar包
        boolean isLogJar = logCollectionEntrance.loadLogJar();
        // True only when each of the three logging-jar prefixes matched a file in the lib
        // directory.
        if(isLogJar){
            logger = LoggerFactory.getLogger(LogCollectionEntrance.class);
        }else{
            // The logger cannot be used yet, so the missing-jar message goes to standard output
            // and the agent stops without affecting the host process.
            System.out.println("缺少如下日志jar包："+Arrays.toString(getLogJars())+" ,logagent 启动失败，不影响项目运行。");
            return;
        }

        // Runs before the catch-all load below, so the hessian, javassist and framework jars are
        // in place and the PropertiesReader patch has been attempted before any other jar is
        // loaded.
        loadLogAgentJarInfo();

        try {
            boolean isStart = logCollectionEntrance.loadJar(new AcceptJar() {
                @Override
                public boolean accept(String fileName) {
                    // Any name not ending in ".jar" fails the first test and is accepted, so
                    // non-jar files in lib are also handed to ExtClasspathLoader.
                    if (fileName.endsWith(".jar") && //已经加载的不重复加载
                            (fileName.contains("javassist")||fileName.contains("base-util-common")||fileName.contains("base-integrate-zookeper")||
                                    fileName.contains("hessian") || fileName.contains("log4j")) ) {
                        return false;
                    } else {
                        logger.info("agent load all other jars: "+ fileName);
                        return true;
                    }
                }
            });

            // loadJar returns false only when the lib directory is missing or lists no files.
            if(isStart){
                LogCollectionMain logCollectionMain = new LogCollectionMain();
                // work runs only when this check returns true; a false result ends the agent with
                // no log entry here.
                boolean isHaveAllAgentJar = logCollectionMain.loadLogAgentRequireJar();

                if(isHaveAllAgentJar){
                    logCollectionMain.work();
                }
            }else{
                logger.error("load jar is fail !!!!!!!!!!!!!!!!!!");
            }
        }catch (Throwable e){//捕获异常打印，不影响项目正常运行
            // Catching Throwable also absorbs Errors such as NoClassDefFoundError from partly
            // loaded jars, so the host keeps running.
            logger.error("agent启动失败，不影响项目运行",e);

        }
    }

    /**
     * 在进程正常加载过程中动态添加或修改加载过程
     *   必须添加如下加载链路jar：hessian  base-util-common  base-integrate-zookeper  javassist
     */
    public static void loadLogAgentJarInfo(){
        // A fresh instance is needed because loadJar and getJarLibPath are instance methods.
        LogCollectionEntrance logCollectionEntrance = new LogCollectionEntrance();
        try {
            //加载hessian相关包
            boolean isLoadHessian = logCollectionEntrance.loadJar(new AcceptJar() {
                @Override
                public boolean accept(String fileName) {
                    // Each matching name is handed to ExtClasspathLoader by loadJar; the log line
                    // records what was pre-loaded.
                    if (fileName.endsWith(".jar") && (fileName.contains("hessian"))) {
                        logger.info("logagent pre-load jar: " + fileName);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            //加载javassist相关包
            boolean isLoadJavassist = logCollectionEntrance.loadJar(new AcceptJar() {
                @Override
                public boolean accept(String fileName) {
                    if (fileName.endsWith(".jar") &&
                            (fileName.contains("javassist")||fileName.contains("base-util-common")||fileName.contains("base-integrate-zookeper"))) {
                        logger.info("logagent pre-load jar: " + fileName);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            //javassit动态添加zk配置读取逻辑
            if(isLoadHessian && isLoadJavassist) {
                // loadJar returns true whenever the lib directory lists at least one file, even if
                // no name matched, so both flags being true does not prove the jars were found.
                try {
                    //动态信息修改com.renbeto.framework.utils.PropertiesReader类
                    ClassPool classPool = ClassPool.getDefault();
                    // ClassPool.getDefault searches the system class path, so PropertiesReader
                    // must be reachable there; otherwise get throws NotFoundException, handled by
                    // the outer catch.
                    CtClass ctClass = classPool.get("com.renbeto.framework.utils.PropertiesReader");
                    CtMethod[] ctMethods = ctClass.getDeclaredMethods();
                    // Every declared overload named getProperties receives the same inserted
                    // check.
                    for (CtMethod ctMethod : ctMethods) {
                        if ("getProperties".equals(ctMethod.getName())) {
                            try {
                                // For "zkConfig" the original body is bypassed and the properties
                                // come from ZkDynamicConfigLoader. The parameter is referenced by
                                // its source name, which javassist resolves only when
                                // local-variable debug info is present; otherwise this throws, a
                                // warning is logged and the class is left undefined and unpatched.
                                ctMethod.insertBefore("if (\"zkConfig\".equals(propertiesName)) {\n" +
                                        "            return com.renbeto.framework.zk.utils.dynamic.ZkDynamicConfigLoader.getZKProperties(\"default\", null);\n" +
                                        "        }");
                            } catch (Exception e) {
                                logger.warn("加载logagent模块失败,不影响进程正常运行:动态添加zkConfig加载逻辑失败", e);
                                // Rethrowing skips toClass and leaves isLoadingLogAgentJarOK
                                // false; the outer catch logs the failure a second time.
                                throw e;
                            }
                        }
                    }
                    // Defines the modified bytecode as a class; this must happen before anything
                    // loads the original PropertiesReader, because a class already defined in that
                    // loader cannot be defined again and toClass then throws.
                    ctClass.toClass();

                    isLoadingLogAgentJarOK = true;
                } catch (Exception e) {
                    logger.warn("加载logagent模块失败,不影响进程正常运行:动态修改com.renbeto.framework.utils.PropertiesReader.getProperties()失败", e);
                }
            }else {
                // Logged at info rather than warn, and the flag stays false.
                logger.info("加载logagent模块失败,不影响进程正常运行:动态修改所需方法失败");
            }
        } catch (Throwable e) {//捕获异常，打印，不影响项目运行
            logger.warn("加载logagent模块失败,不影响进程正常运行", e);
        }
    }

    /**
     * 加载lib目录下符合条件的jar包
     */
    private boolean loadJar(AcceptJar acceptJar) {
        logger.info("load jar");
        // A null path (no code source or no "lib/" segment) makes the File constructor throw
        // NullPointerException, which reaches the caller's catch.
        String jarLibPath = getJarLibPath();
        File jarPath = new File(jarLibPath);
        if (!jarPath.exists()) {
            logger.error("jar lib path not exist! ");
            return false;
        }

        // A null listing (unreadable path or not a directory) and an empty directory both return
        // false; the directory is listed again on each call.
        if (jarPath.listFiles() != null &&
                jarPath.listFiles().length > 0) {
            // The filter sees only bare file names, which is what AcceptJar implementations test.
            File[] files = jarPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return acceptJar.accept(name);
                }
            });
            for (File file : files) {
                try {
                    // A failure on one jar is logged and the loop continues, so the method still
                    // returns true.
                    ExtClasspathLoader.loadClasspath(file.getAbsolutePath());
                } catch (Throwable e) {
                    logger.warn("加载agent模块 所需jar失败，不影响项目运行", e);
                }
            }
        }else{
            return false;
        }
        // True means only that the directory listed some files, not that any passed the filter or
        // loaded.
        return true;
    }

    /**
     * 加载日志所需的jar包
     *
     */
    private boolean loadLogJar(){
        boolean isLoadFinished = false;
        String jarLibPath = getJarLibPath();
        File jarPath = new File(jarLibPath);
        String[] logJarList = getLogJars();
        int logJarLength = logJarList.length;
        int logJarCounter = 0;
        // When the directory is missing or empty the counter stays 0, so with three prefixes the
        // method returns false.
        if (jarPath.exists()&&
            jarPath.listFiles() != null &&
            jarPath.listFiles().length > 0) {
            //先加载所需的Jar
            for(String logJarNamePrefix : logJarList){
                // An empty or null prefix aborts with false, since startsWith("") would match any
                // file.
                if (null == logJarNamePrefix || "".equals(logJarNamePrefix)) {
                    return false;
                }
                File[] libJarFiles = jarPath.listFiles();
                for(File libJarFile:libJarFiles){
                    // Only the first file starting with each prefix is loaded and counted, because
                    // of the break below; for example, a lib holding slf4j-api and log4j jars but
                    // no slf4j-log4j12 jar counts 2 of 3 and returns false.
                    if(libJarFile.getName().startsWith(logJarNamePrefix)){
                        logJarCounter ++;
                        try {
                            // The jar was counted before this call, so the result can be true even
                            // when loading throws.
                            ExtClasspathLoader.loadClasspath(libJarFile.getAbsolutePath());
                        } catch (Throwable e) {
                            // Written to standard output because the logger is created only after
                            // this method returns.
                            System.out.println("加载agent模块 所需jar失败，不影响项目运行"+e);
                        }
                        break;
                    }

                }
            }
        }

        //判断是否缺少日志所需的三个jar包任何一个
        if(logJarCounter == logJarLength){
            isLoadFinished = true;
        }

        return isLoadFinished;
    }

    /**
     * A new array on each call; its length sets how many prefix matches loadLogJar requires.
     */
    private static String[] getLogJars(){
        String[] logJars = new String[]{"slf4j-log4j12","slf4j-api","log4j"};

        return logJars;
    }


    private String getJarLibPath(){
        String jarLibPath = null;
        URL url = getUrl();
        if (null == url) {
            return jarLibPath;
        }

        // URL.getPath returns the raw percent-encoded path, so a directory name with spaces keeps
        // "%20" in the result.
        String jarPath = url.getPath();
        if (null == jarPath || "".equals(jarPath)) {
            return jarLibPath;
        }

        try {
            // Keeps everything from the first "/" through the last "lib/". For example,
            // "/opt/app/lib/agent.jar" becomes "/opt/app/lib/", and "/usr/lib/app/lib/x.jar"
            // becomes "/usr/lib/app/lib/". If there is no "lib/", the end index is 3 and usually
            // out of range, so null is returned after logging.
            jarLibPath = jarPath.substring(jarPath.indexOf("/"), jarPath.lastIndexOf("lib/") + 4);
        }catch (Exception e){
            logger.error("获取jar包lib路径失败：",e);
        }
        return jarLibPath;
    }

    private URL getUrl() {
        try {
            // The code source location is the jar or directory this class was loaded from; any
            // exception on the way yields null.
            return getClass().getProtectionDomain().getCodeSource().getLocation();
        } catch (Exception e) {
            logger.error("获取路径失败！", e);
        }
        return null;
    }

    /**
     * 动态添加zk配置逻辑
     */
    public static void dynamicUpdateZkConfig(){
        // Same PropertiesReader rewrite as in loadLogAgentJarInfo, but without loading any jars
        // first, so javassist and PropertiesReader must already be reachable when it runs.
        try {
            ClassPool classPool = ClassPool.getDefault();
            CtClass ctClass = classPool.get("com.renbeto.framework.utils.PropertiesReader");
            CtMethod[] ctMethods = ctClass.getDeclaredMethods();
            for (CtMethod ctMethod : ctMethods) {
                if ("getProperties".equals(ctMethod.getName())) {
                    try {
                        ctMethod.insertBefore("if (\"zkConfig\".equals(propertiesName)) {\n" +
                                "            return com.renbeto.framework.zk.utils.dynamic.ZkDynamicConfigLoader.getZKProperties(\"default\", null);\n" +
                                "        }");
                    } catch (Exception e) {
                        logger.warn("加载logagent模块失败,不影响进程正常运行:动态添加zkConfig加载逻辑失败",e);
                        throw e;
                    }
                }
            }
            ctClass.toClass();

            isLoadingLogAgentJarOK = true;

        } catch (Exception e) {
            logger.warn("加载logagent模块失败,不影响进程正常运行:动态修改com.renbeto.framework.utils.PropertiesReader.getProperties()失败",e);
        }
    }

    /**
     * Receives a bare file name; returning true makes loadJar add that file to the classpath.
     */
    private interface AcceptJar {
        boolean accept(String fileName);
    }
}
