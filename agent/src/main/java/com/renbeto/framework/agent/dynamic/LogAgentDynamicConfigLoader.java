/*
 * Turns the log agent's collection and sending on or off from a switch value that must be exactly
 * "true" or "false". The value comes from a client private data source when one is given, or else
 * from the logAgent.switch key in switch.properties, found in the directory that LogAgentInit
 * recorded. An init must therefore run first, or the local value reads as null. The init methods
 * only ever start collection. The monitor methods compare the value with
 * ParseCollectLog.isIsRunning() and start or stop only when the two differ.
 */
package com.renbeto.framework.agent.dynamic;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.framework.agent.log.LogSend;
import com.renbeto.framework.agent.zk.ParseCollectLog;
import com.renbeto.framework.agent.zk.ZkNodeManagerService;
import com.renbeto.framework.utils.PropertiesReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LogAgentDynamicConfigLoader {
	private static final Logger logger = Logger.getLogger(LogAgentDynamicConfigLoader.class);

	private static final String SWITCH_PROPERTIES_FILE = "switch.properties";
	private static final String LOCAL_LOG_AGENT_PREFIX = "logAgent.switch";
	private static final String LOG_AGENT_SWITCH_VALUE_IS_TRUE = "true";
	private static final String LOG_AGENT_SWITCH_VALUE_IS_FALSE = "false";
	/**
	 * Holds the cached local switch value for every caller. It is null until the first read, and
	 * localDataChangeListenerConfig and monitorLocalDataSourceAction reset it to null.
	 */
	private static String LOG_AGENT_LOCAL_SWITCH_VALUE = null;

	/**
	 * Starts collection without reading any switch value. It goes through startCollectLogInfo
	 * alone, so ParseCollectLog.startCollectLogInfo and LogSend.startSendLogInfo are not called
	 * here.
	 */
	public static void initCommonLogAgentConfig() {
		startCollectLogInfo(); // 默认开启收集发送日志
	}

	/**
	 * 从本地File读取Properties对象
	 */
	private static Properties getZkPropertiesFromLocal() {
		return PropertiesReader.getProperties("zkConfig");
	}

	/**
	 * 从本地File读取Properties对象
	 */
	private static Properties getSwitchPropertiesFromLocal() {
		return PropertiesReader.getProperties("switch");
	}

	/**
	 * @param propsFilePath
	 * @param propsFileName
	 * @param keyName
	 * @return 根据key取得当前的value值
	 */
	private static String getSwitchPropertiesKeyValue(String propsFilePath, String propsFileName, String keyName) {

		// A blank argument yields null without touching the file system, the same result as a
		// missing key.
		if (StringUtils.isBlank(propsFilePath)) {
			return null;
		}
		if (StringUtils.isBlank(propsFileName)) {
			return null;
		}
		if (StringUtils.isBlank(keyName)) {
			return null;
		}
		String keyValue = null;

		// Joined with no separator, so the path must end in one: "/srv/app/WEB-INF/classes/" plus
		// "switch.properties" names the file, but without the final slash the result is
		// "/srv/app/WEB-INF/classesswitch.properties".
		String dirFile = propsFilePath + propsFileName;

		Properties properties = new Properties();
		try (InputStream inputStream = new FileInputStream(new File(dirFile))) {
			properties.load(inputStream);
			keyValue = properties.getProperty(keyName);
		} catch (Exception e) {
			logger.error("加载Properties文件失败！", e);
		}

		return keyValue;

	}

	/**
	 * 从本地File读取value值
	 */
	private static String getSwitchPropertiesKeyValue() {
		// Only a non-empty value is cached. The monitor calls clear it first, so they see edits
		// to switch.properties; a null or empty result is read again on the next call.
		if (null != LOG_AGENT_LOCAL_SWITCH_VALUE && LOG_AGENT_LOCAL_SWITCH_VALUE.length() != 0) {
			return LOG_AGENT_LOCAL_SWITCH_VALUE;
		}

		// Null when no LogAgentInit.init has run; the blank check in the three-argument overload
		// then returns null.
		String propsFilePath = LogAgentInit.getAbsoluteConfigFilePath();
		String propsFileName = SWITCH_PROPERTIES_FILE;
		String keyName = LOCAL_LOG_AGENT_PREFIX;
		LOG_AGENT_LOCAL_SWITCH_VALUE = getSwitchPropertiesKeyValue(propsFilePath, propsFileName, keyName);
		return LOG_AGENT_LOCAL_SWITCH_VALUE;
	}

	private static String getSwitchPropertiesKeyValue(String keyName) {
		if (null == keyName || keyName.length() == 0) {
			logger.error("switchProperties  key value is empty !keyName=" + keyName);
			return null;
		}
		Properties ps = getSwitchPropertiesFromLocal();
		return ps.getProperty(keyName);
	}

	/**
	 * Matching is exact and case-sensitive, so "TRUE" falls to the error branch, which returns
	 * false without stopping anything. Unlike the monitor methods, this starts or stops whether or
	 * not collection is already running.
	 */
	private static boolean isCollectLogInfo(String sourceValue) {
		if (LOG_AGENT_SWITCH_VALUE_IS_TRUE.equals(sourceValue)) {
			startCollectSendLog();
			return true;
		} else if (LOG_AGENT_SWITCH_VALUE_IS_FALSE.equals(sourceValue)) {
			stopCollectSendLog();
			return false;
		} else {
			logger.error("datasource switch value is empty or error!datasourceValue=" + sourceValue);
			return false;
		}

	}

	/**
	 * @return 本地监控配置
	 */
	public static boolean localDataChangeListenerConfig() {
		LOG_AGENT_LOCAL_SWITCH_VALUE = null;
		String localSwitchValue = getSwitchPropertiesKeyValue();
		// Returns true only for "true". "false", an empty value and an unknown value all give
		// false, and the last two leave the running state unchanged.
		if (null == localSwitchValue || localSwitchValue.length() == 0) {
			logger.error("local datasource switch value is empty!");
			return false;
		}
		return isCollectLogInfo(localSwitchValue);
	}

	/**
	 * 无私有数据源时使用本地开关值
	 * 
	 * @param clientPrivateDataSource
	 */
	public static void initPrivateDataSourceAction(ClientDataSource clientPrivateDataSource) {
		// A null data source falls back to the local switch value, which may come from the cache
		// rather than a fresh read.
		if (clientPrivateDataSource == null) {
			String localDataSourceValue = LogAgentDynamicConfigLoader.getSwitchPropertiesKeyValue();
			LogAgentDynamicConfigLoader.initLocalDataSourceAction(localDataSourceValue);
		} else {
			String privateDataSourceValue = clientPrivateDataSource.getSourceValue();
			initLocalDataSourceAction(privateDataSourceValue);
		}
	}

	/**
	 * 解析数据源是否收集日志
	 * 
	 * @param dataSourceValue
	 */
	public static void initLocalDataSourceAction(String dataSourceValue) {
		// Only "true" acts, and it calls startCollectLogInfo alone, not the full
		// startCollectSendLog. "false" leaves the agent as it is, and the value is not trimmed.
		if (LOG_AGENT_SWITCH_VALUE_IS_TRUE.equals(dataSourceValue)) {
			startCollectLogInfo();
		} else if (LOG_AGENT_SWITCH_VALUE_IS_FALSE.equals(dataSourceValue)) {
		} else {
			logger.error("datasource switch value is empty or error!");
		}
	}

	public static void monitorLocalDataSourceAction() {
		LOG_AGENT_LOCAL_SWITCH_VALUE = null;
		String localSourceValue = LogAgentDynamicConfigLoader.getSwitchPropertiesKeyValue();
		// Trimming lets a value such as "true " with trailing spaces match.
		localSourceValue = null == localSourceValue ? null : localSourceValue.trim();
		if (LOG_AGENT_SWITCH_VALUE_IS_TRUE.equals(localSourceValue)) {
			// Start and stop happen only on a change of state: with the switch at "true" and
			// collection already running, nothing happens.
			if (!ParseCollectLog.isIsRunning()) {
				startCollectSendLog();
			}
		} else if (LOG_AGENT_SWITCH_VALUE_IS_FALSE.equals(localSourceValue)) {
			if (ParseCollectLog.isIsRunning()) {
				stopCollectSendLog();
			}
		} else {
			logger.error("datasource switch value is empty or error!datasourceValue=" + localSourceValue);
		}
	}

	/**
	 * 无私有数据源时监控本地开关值
	 * 
	 * @param clientPrivateDataSource
	 */

	public static void monitorPrivateDataSourceAction(ClientDataSource clientPrivateDataSource) {

		if (clientPrivateDataSource == null) {
			monitorLocalDataSourceAction();
		} else {
			String privateDataSourceValue = clientPrivateDataSource.getSourceValue();
			monitorPrivateDataSourceAction(privateDataSourceValue);
		}
	}

	/**
	 * Uses the same state-change logic as the local monitor, but any value other than "true" or
	 * "false", null included, is ignored without logging.
	 */
	private static void monitorPrivateDataSourceAction(String privateSourceValue) {

		String privateDataSourceValue = null == privateSourceValue ? null : privateSourceValue.trim();
		if (LOG_AGENT_SWITCH_VALUE_IS_TRUE.equals(privateDataSourceValue)) {
			if (!ParseCollectLog.isIsRunning()) {
				startCollectSendLog();
			}
		} else if (LOG_AGENT_SWITCH_VALUE_IS_FALSE.equals(privateDataSourceValue)) {
			if (ParseCollectLog.isIsRunning()) {
				stopCollectSendLog();
			}
		}
	}

	private static void stopCollectSendLog() {
		logger.info("logAgent停止收集发送日志!");
		stopParseCollectionLog();
		stopCollectLog();
		stopSendLog();
	}

	/**
	 * logAgent开始收集日志 发送日志
	 */
	private static void startCollectSendLog() {
		logger.info("logAgent开始收集 发送日志!");
		// Starts collection and sending, then runs startCollectLogInfo, the step
		// initCommonLogAgentConfig uses on its own.
		startCollectLog();
		startSendLog();
		startCollectLogInfo();
	}

	private static void stopCollectLog() {
		ParseCollectLog.stopCollectLogInfo();
	}

	private static void stopSendLog() {
		LogSend.stopSendLogInfo();
	}

	private static void stopParseCollectionLog() {
		ZkNodeManagerService.stopParseCollectionLog();
	}

	private static void startCollectLog() {
		ParseCollectLog.startCollectLogInfo();
	}

	private static void startSendLog() {
		LogSend.startSendLogInfo();
	}

	private static void startWriteLogToZkNode() {
		LogSend.writeLogDataToZk();
	}

	private static void startParseCollectionLog() {
		ZkNodeManagerService.startParseCollectionLog();
	}

	/**
	 * Shared by initCommonLogAgentConfig, initLocalDataSourceAction and startCollectSendLog. It
	 * starts collection through ZkNodeManagerService, starts LogSend.writeLogDataToZk, then loads
	 * the report configuration.
	 */
	private static void startCollectLogInfo() {
		logger.info("开始采集日志信息!");
		ZkNodeManagerService.startCollectionLog();
		startWriteLogToZkNode();
		LogSend.initReportLogInfoConfig();
	}
}
