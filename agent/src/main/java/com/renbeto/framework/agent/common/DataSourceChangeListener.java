/*
 * Registers one callback with the configuration center's manager and routes each data-source
 * change by its source name. The shared switch key and this project's own switch key both go to
 * LogAgentDynamicConfigLoader. The three project-specific keys for the immediate-send switch, the
 * send-time threshold and the send-size threshold go to LogSend. The project keys are built once
 * at class load from the project name, so a name change after loading is not seen here.
 */
package com.renbeto.framework.agent.common;

import com.renbeto.confcenter.bean.vo.ClientDataSource;
import com.renbeto.confcenter.bean.vo.DataSourceTransport;
import com.renbeto.confcenter.client.api.ConfCenterApi;
import com.renbeto.confcenter.client.core.callback.DataChangeListener;
import com.renbeto.confcenter.client.manager.DefaultConfigCenterManager;
import com.renbeto.confcenter.util.TransferTypeEnum;
import com.renbeto.framework.agent.dynamic.LogAgentDynamicConfigLoader;
import com.renbeto.framework.agent.log.LogSend;
import com.renbeto.framework.common.GlobalMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置中心(数据源)发生变化，回调监控方法
 * 由挂载的jar包在触发
 */
public class DataSourceChangeListener {
    /**
     * 日志记录类
     */
    private static final Logger logger = LoggerFactory.getLogger(LogAgentDynamicConfigLoader.class);

    /**
     * 订阅消息,业务系统总开关
     */
    private static final String PUBLIC_LOG_AGENT_PREFIX = "logAgent.switch";

    /**
     * 订阅消息,数据源(业务系统专有订阅项),业务系统总开关
     * 需要进行拼接
     */
    private static String PROJECT_NAME = GlobalMessage.getProjectNameNew();
    /**
     * Static fields initialise in textual order, so PROJECT_NAME is already set here; DOT is
     * declared further down, which is why this line writes the dot literally. With a project named
     * demo the key becomes "demo.logAgent.switch".
     */
    private static final String PRIVATE_LOG_AGENT_PREFIX = PROJECT_NAME + "." + PUBLIC_LOG_AGENT_PREFIX;

    /**
     * 拼接的.符号
     */
    private static final String DOT = ".";

    /**
     * 数据源(业务系统专有订阅项),数据源总开关
     * 系统名称需要进行拼接，形成专有值
     */
    private static String PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX = PROJECT_NAME + DOT + "logAgent.immediate.send.switch";

    /**
     * 数据源(业务系统专有订阅项),即时推送时间阀值配置项
     * 系统名称需要进行拼接，形成专有值
     * 通过这个数据源中，配置的阀值，控制，直接推送日志的时间阀值
     */
    private static String PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX = PROJECT_NAME + DOT + "logAgent.sendtime.threshold";

    /**
     * 数据源(业务系统专有订阅项),即时推送日志数量阀值配置项
     * 系统名称需要进行拼接，形成专有值
     * 通过这个数据源中，配置的阀值，控制，直接推送日志的数量阀值
     */
    private static String PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX = PROJECT_NAME + DOT + "logAgent.sendsize.threshold";

    /**
     * 内部数据源改变进行回调
     * @param confCenterApi 配置中心客户端对象
     */
    public static void dataSourceChangeListener (final ConfCenterApi confCenterApi) {
        // 获取配置中心执行对象
        DefaultConfigCenterManager defaultConfigCenterManager = DefaultConfigCenterManager.getInstance();
        // Without a manager no listener is registered at all, so no later change reaches this
        // class.
        if (defaultConfigCenterManager == null) {
            return;
        }
        // 添加数据源改变时候的回调监听
        defaultConfigCenterManager.addDataChangeListenerList(new DataChangeListener() {
            // Runs on every change the manager reports; anything that is not one of the five keys
            // below falls through and is ignored.
            @Override
            public void call(DataSourceTransport dataSourceTransport) {
                logger.info("配置中心进行了回调。。。。。。");
                // A transport with no content is dropped silently, as are the cases below.
                if (null == dataSourceTransport) {
                    return;
                }
                // 判断操作类型新增，修改，删除等
                TransferTypeEnum transferTypeEnum = dataSourceTransport.getTransferTypeEnum();
                // The transfer type is required because the switch handlers turn a removal into a
                // null source.
                if (null == transferTypeEnum) {
                    return;
                }
                // 判断是哪个订阅的数据源改变
                ClientDataSource clientDataSource = dataSourceTransport.getClientDataSource();
                // The source name is the only routing key, so a transport without a source cannot
                // be routed.
                if (null == clientDataSource) {
                    return;
                }
                // 提取订阅的属性key，是否是需要触发某一个方法的key，根据这个值,进行区分进行后续动作
                String dataSourceName = clientDataSource.getSourceName();
                // 总开关订阅数据源属性变化
                // A removed switch falls back to the local switch.properties.
                if (PUBLIC_LOG_AGENT_PREFIX.equals(dataSourceName)) {
                    // Any transfer type other than TRANSFER_REDUCE passes the changed source
                    // through unchanged.
                    LogAgentDynamicConfigLoader.monitorPrivateDataSourceAction(TransferTypeEnum.TRANSFER_REDUCE == transferTypeEnum ? null : clientDataSource);
                } else {
                    // 指定系统订阅的总数据源属性变化
                    if (PRIVATE_LOG_AGENT_PREFIX.equals(dataSourceName)) {
                        // Handled exactly like the shared switch; because it sits in the else
                        // branch, a name equal to the shared key never reaches this check.
                        LogAgentDynamicConfigLoader.monitorPrivateDataSourceAction(TransferTypeEnum.TRANSFER_REDUCE == transferTypeEnum ? null : clientDataSource);
                    }
                    // 此业务系统指定属性，数据源变化，日志上报总开关配置项变化
                    if (PRIVATE_DATA_SOURCE_LOG_REPORT_SWITCH_PREFIX.equals(dataSourceName) ||
                            PRIVATE_DATA_SOURCE_PUSH_MESSAGE_TIME_INTERVAL_PREFIX.equals(dataSourceName) ||
                            PRIVATE_DATA_SOURCE_PUSH_MESSAGE_NUMBER_THRESHOLD_PREFIX.equals(dataSourceName)) {
                        // Both LogSend methods are called, in this order, for every change to the
                        // three threshold and switch keys; the transfer type is passed to both,
                        // and neither call is skipped on an add, update or removal.
                        LogSend.dataSourceUpdateListener(confCenterApi, clientDataSource, transferTypeEnum);
                        LogSend.dataSourceReduceListener(confCenterApi, clientDataSource, transferTypeEnum);
                    }
                }
            }
        });

    }
}
