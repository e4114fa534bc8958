/*
 * Records where a deployed project keeps its configuration, and checks that the config center and
 * the ZooKeeper session manager are ready before the log agent may start. Each init overload sets
 * the project name system property and the config directory, then loads conf_center.properties
 * from that directory. It loads the config center only if it has not already initialized, then
 * resolves the ZooKeeper path prefix. Results stay in static fields read through the getters, and
 * LogAgentDynamicConfigLoader reads the config directory to find switch.properties. Init failures
 * return false rather than throwing.
 */
package com.renbeto.framework.agent.dynamic;

import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.framework.utils.PropertiesReader;
import com.renbeto.framework.utils.StringUtils;
import com.renbeto.framework.zk.utils.ZkUtils;
import com.renbeto.framework.zk.utils.dynamic.ZkDynamicConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAgentInit {
	private static final Logger LOGGER = LoggerFactory.getLogger(LogAgentInit.class);
	
	/**
	 * Init sets these fields step by step and leaves them as they are when it returns false
	 * partway, so a failed init can leave some of them filled.
	 */
	private static String projectName;
	private static String absoluteConfigFilePath;
	private static String zkPrefix;
	
	private static final String TOMCAT_DEPLOY_DIR = "webapps";
	private static final String DEPLOY_CONFIG_FILE_DIR_SUFFIX = "/WEB-INF/classes/";
	private static final String DEFAULT_CONFIG_CENTER_FILE = "conf_center.properties";

	private static Properties confCenterProperties;
	
	public static boolean init(String projectDeployPath) {
		if (StringUtils.isBlank(projectDeployPath)) {
			LOGGER.warn("Project Deploy Path is empty.");
			return false;
		}
		
		try {
			String localProjectDeployPath;
			// Only one trailing slash is removed: "/opt/tomcat/webapps/order/" becomes
			// "/opt/tomcat/webapps/order", so the name taken next is "order".
			if (projectDeployPath.endsWith("/")) {
				localProjectDeployPath = projectDeployPath.substring(0, projectDeployPath.length() - 1);
			} else {
				localProjectDeployPath = projectDeployPath;
			}

			// With no slash, lastIndexOf gives -1 and the whole path becomes the name. A deploy
			// path of exactly "/" gives an empty name, and the webapps directory itself is
			// rejected.
			projectName = localProjectDeployPath.substring(localProjectDeployPath.lastIndexOf("/") + 1, localProjectDeployPath.length());
			if (StringUtils.isBlank(projectName) || TOMCAT_DEPLOY_DIR.equals(projectName)) {
				LOGGER.info("No project deploys in {}.", projectDeployPath);
				return false;
			}

			// Set before any file is read, so it stays set even when a later step returns false.
			System.setProperty("sz.framework.projectName", projectName);

			// Ends in a slash, which the file-name concatenation here and in
			// LogAgentDynamicConfigLoader relies on.
			absoluteConfigFilePath = localProjectDeployPath + DEPLOY_CONFIG_FILE_DIR_SUFFIX;

			// 加载配置中心配置
			String confCenterFile = absoluteConfigFilePath + DEFAULT_CONFIG_CENTER_FILE;
			confCenterProperties = getAbsoluteProperties(confCenterFile);

			if (confCenterProperties == null) {
				LOGGER.info("Pre-Init LogAgent: config center properties is null, so do not start logagent.");

				return false;
			}
			
			LOGGER.info("Load Conf center dynamically...");
			// Short-circuit: dynamicLoad runs only when the config center has not already
			// initialized, so a repeated init does not reload it.
			boolean loadingConfigCenter = DefaultConfigCenterManager.getInstance().isIsInitSuccess() || DefaultConfigCenterManager.getInstance().dynamicLoad(confCenterProperties) ;
			if (!loadingConfigCenter) {
				LOGGER.info("Load Conf center dynamically failed.");
				return false;
			}
			
			return initzkConfig();
		} catch (Exception e) {
			LOGGER.warn("Pre-Init LogAgent failed.", e);
			return false;
		}
	}
	
	public static boolean init(String projectName, String projectLogPath, String projectConfigFilePath) {
		if (StringUtils.isBlank(projectName)) {
			LOGGER.warn("Project Name is empty.");
			return false;
		}

		if (StringUtils.isBlank(projectLogPath)) {
			LOGGER.warn("Project Log Path is empty.");
			return false;
		}

		if (StringUtils.isBlank(projectConfigFilePath)) {
			LOGGER.warn("Project ConfigFile Path is empty.");
			return false;
		}

		try {
			// The parameter shadows the static field, so projectName is not stored on this path;
			// getProjectName keeps what the other overload set, or null.
			System.setProperty("sz.framework.projectName", projectName);

			// Used as given, so the caller must supply a trailing separator.
			absoluteConfigFilePath = projectConfigFilePath;

			// 加载配置中心文件
			String confCenterFile = absoluteConfigFilePath + DEFAULT_CONFIG_CENTER_FILE;
			confCenterProperties = getAbsoluteProperties(confCenterFile);
			if (confCenterProperties == null) {
				LOGGER.info("Pre-Init LogAgent: config center properties is null, so do not start logagent.");
				return false;
			}
			LOGGER.info("Load Conf center dynamically...");
			boolean loadingConfigCenter = DefaultConfigCenterManager.getInstance().isIsInitSuccess()
					|| DefaultConfigCenterManager.getInstance().dynamicLoad(confCenterProperties);
			if (!loadingConfigCenter) {
				LOGGER.info("Load Conf center dynamically failed.");
				return false;
			}

			return initzkConfig();
		} catch (Exception e) {
			LOGGER.warn("Pre-Init LogAgent failed.", e);
			return false;
		}
	}
	
	/**
	 * 加载zk配置
	 * 
	 * @return 加载结果
	 */
	private static boolean initzkConfig() {
		try {
			Properties zkConfig = PropertiesReader.getProperties("zkConfig");
			if (zkConfig == null) {
				LOGGER.warn("Pre-Init LogAgent: zkConfig properties is null, so do not start logagent.");
				return false;
			}
			
			// A null session manager stops the agent. Otherwise the prefix comes from the default
			// ZooKeeper properties, falling back to "/ucar" when they are absent or the prefix is
			// blank.
			if ( null != ZkUtils.ZK_SESSION_MANAGER) {
				Properties zkProperties = ZkDynamicConfigLoader.getZKProperties("default", null);
				if(zkProperties == null){
					zkPrefix = "/ucar";
					LOGGER.info("zk properties is null, so default for /ucar");
				}else{
					zkPrefix = zkProperties.getProperty("prefix");
					if (StringUtils.isBlank(zkPrefix)) {
						zkPrefix = "/ucar";
					}
				}
			} else {
				LOGGER.info("Pre-Init LogAgent: init zk failed, so do not start logagent.");
				return false;
			}

			return true;
		} catch (Exception e) {
			LOGGER.warn("Pre-Init LogAgent: init zk failed", e);
			return false;
		}
	}
	
	/**
	 * 读取配置文件
	 * 
	 * @param absoluteConfigFile 文件路径
	 * @return 返回key-value
	 */
	public static Properties getAbsoluteProperties(String absoluteConfigFile) {
		Properties properties = null;

		// Returns null when the file is missing or cannot be opened. Such failures are logged
		// rather than thrown, so callers test for null.
		try {
			File configFile = new File(absoluteConfigFile);
			if (configFile.exists()) {
				try (InputStream fis = new FileInputStream(configFile)) {
					if (fis != null) {
						properties = new Properties();
						properties.load(fis);
					} else {
						LOGGER.info("File input stream is null: {}", absoluteConfigFile);
					}
				}
			} else {
				LOGGER.info("File does not exist: {}", absoluteConfigFile);
			}
		} catch (Exception e) {
			LOGGER.warn("Read config file:{} failed.", absoluteConfigFile);
		}

		return properties;
	}

	public static String getProjectName() {
		return projectName;
	}

	public static String getAbsoluteConfigFilePath() {
		return absoluteConfigFilePath;
	}

	public static String getZkPrefix() {
		return zkPrefix;
	}
	
	public static Properties getConfCenterProperties() {
		return confCenterProperties;
	}

}
