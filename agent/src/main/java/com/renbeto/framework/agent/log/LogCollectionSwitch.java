/*
 * Decides whether this project collects logs, using the whitelist source in the config center, and
 * registers a listener that can switch collection on later. isStartLogCollection reads the source
 * value, which is either "all" or a comma-separated list of project names, and sets the shared
 * flag when the trimmed value or one trimmed name matches the project name. The listener reacts
 * only to add or update transfers of that same source. When the flag goes from false to true, the
 * listener calls LogAgentDynamicConfigLoader.initCommonLogAgentConfig. In this class the flag is
 * only ever set to true, never back to false.
 */
package com.renbeto.framework.agent.log;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.confcenter.util.TransferTypeEnum;
import com.renbeto.framework.agent.core.LogCollectionMain;
import com.renbeto.framework.agent.dynamic.LogAgentDynamicConfigLoader;
import com.renbeto.framework.common.GlobalMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: LogCollectionSwitch
 * @Description: 动态开启日志采集
 * 
 */
public class LogCollectionSwitch {
    // 配置中心白名单开关映射
    private static final String LOG_AGENT_LOGCOLLECTION_SWITCH_WHITE = "logagent.logcollection.switch.white";

    /**
     * Only a whole trimmed value of "all" switches every project on. In a list such as "all,crm",
     * "all" is just one more name.
     */
    private static final String LOG_AGENT_LOGCOLLECTION_SWITCH_ALL_DEFAULT = "all";
    // 初始化赋值，不开启日志采集
    private volatile static boolean isCollectionLog = false;
    /**
     * The project name is read once, when the class loads. If it is blank, no whitelist value can
     * turn collection on.
     */
    private static String PROJECT_NAME = GlobalMessage.getProjectNameNew();
    private final static Logger logger = LoggerFactory.getLogger(LogCollectionSwitch.class);


    /** 
    * @Description: 内部初始化动态开关
    */ 
    public static boolean isStartLogCollection(LogCollectionMain logCollectionMain) {
        try {
            ConfCenterApi confCenterApi = DefaultConfigCenterManager.getInstance().getConfCenterApi();
            // Returning here happens before the listener is registered, so no later config change
            // can switch collection on.
            if (confCenterApi == null) {
                logger.error("confCenterApi is empty!");
                return false;
            }
            ClientDataSource clientDataSource = confCenterApi.getDataSourceByKey(LOG_AGENT_LOGCOLLECTION_SWITCH_WHITE);
            // As with a missing API, this early return skips the listener, so adding the source
            // later has no effect in this process.
            if (null == clientDataSource) {
                logger.error("logagent当前日志采集开关数据源配置为空,所以不能采集日志！");
                return false;
            }
            String logAgentProjectSwitch = clientDataSource.getSourceValue();
            logger.error("logagent当前白名单日志采集开关配置：{}, 项目名称：{}", logAgentProjectSwitch, PROJECT_NAME);
            // A blank value or a blank project name leaves the flag false. Execution still goes on
            // to register the listener.
            if (!StringUtils.isBlank(logAgentProjectSwitch) && !StringUtils.isBlank(PROJECT_NAME)) {
                logAgentProjectSwitch = logAgentProjectSwitch.trim();
                // 判断是否全部收集日志
                if (!LOG_AGENT_LOGCOLLECTION_SWITCH_ALL_DEFAULT.equals(logAgentProjectSwitch)) {
                    // Worked example: the value "crm, shop" splits into "crm" and " shop".
                    // Trimming gives "shop", which equals a project name of "shop". The match is
                    // exact and case-sensitive.
                    String[] projects = logAgentProjectSwitch.split(",");
                    for (String project : projects) {
                        if (PROJECT_NAME.equals(project.trim())) {
                            isCollectionLog = true;
                            break;
                        }
                    }
                } else {
                    // 收集全部
                    isCollectionLog = true;
                }
            }
            // 动态改变开关值
            DefaultConfigCenterManager configCenterManager = DefaultConfigCenterManager.getInstance();
            // 监听配置开关变化情况
            configCenterManager.addDataChangeListenerList(new DataChangeListener() {
                // The listener is registered even when the first check found no match, so a later
                // add or update that names the project turns collection on. It receives every data
                // change and filters them itself.
                @Override
                public void call(DataSourceTransport dataSourceTransport) {
                    logger.error("logagent日志采集开关回调处理");
                    // 添加\更新状态采集
                    if (null != dataSourceTransport && null != dataSourceTransport.getClientDataSource()
                            && ((dataSourceTransport.getTransferTypeEnum().getType() == TransferTypeEnum.TRANSFER_ADD.getType())
                                    || (dataSourceTransport.getTransferTypeEnum().getType() == TransferTypeEnum.TRANSFER_UPDATE.getType()))) {
                        // Changes to any other source pass through without effect.
                        if (LOG_AGENT_LOGCOLLECTION_SWITCH_WHITE.equals(dataSourceTransport.getClientDataSource().getSourceName())) {
                            String logAgentProjectSwitch = dataSourceTransport.getClientDataSource().getSourceValue();
                            logger.error("logagent回调当前白名单日志采集开关配置：{}, 项目名称：{}", logAgentProjectSwitch, PROJECT_NAME);
                            // 判断是否开启收集
                            if (!StringUtils.isBlank(logAgentProjectSwitch) && !StringUtils.isBlank(PROJECT_NAME)) {
                                logAgentProjectSwitch = logAgentProjectSwitch.trim();
                                // 判断是否全部收集日志
                                if (!LOG_AGENT_LOGCOLLECTION_SWITCH_ALL_DEFAULT.equals(logAgentProjectSwitch)) {
                                    String[] projects = logAgentProjectSwitch.split(",");
                                    for (String project : projects) {
                                        // Only a change from false to true runs
                                        // initCommonLogAgentConfig, so repeated updates that keep
                                        // naming the project don't initialise collection again.
                                        if (PROJECT_NAME.equals(project.trim())) {
                                            // 如果当前日志采集关闭并且修改状态为开启则初始化采集
                                            if (!isCollectionLog) {
                                                isCollectionLog = true;
                                                LogAgentDynamicConfigLoader.initCommonLogAgentConfig();
                                            }
                                            // The method stops at the first match. A later value
                                            // that no longer names the project leaves the flag as
                                            // it is.
                                            return;
                                        }
                                    }
                                } else {
                                    // 收集全部
                                    // 如果关闭状态为开启则采集
                                    if (!isCollectionLog) {
                                        // The "all" branch follows the same false-to-true rule as
                                        // a matching name.
                                        logger.error("logagent白名单回调：调用日志采集开启");
                                        isCollectionLog = true;
                                        LogAgentDynamicConfigLoader.initCommonLogAgentConfig();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            // Any Throwable is caught, including one from registering the listener. The method
            // then returns the flag as it stands, so a failure after a match still returns true.
            logger.warn("logagent初始化加载LOG_AGENT_LOGCOLLECTION_SWITCH_WHITE开关失败，不影响业务运行", e);
        }

        logger.error("logagent是否收集日志开关值为:{}", isCollectionLog);
        return isCollectionLog;
    }
}
