/*
 * Handles incoming MQ messages by Hessian-deserializing each payload and printing the resulting
 * object to standard output.
 */
package com.renbeto.framework.agent.mq.service;

import com.renbeto.framework.metaq.handler.DefaultExecutorMessageListener;
import com.renbeto.framework.metaq.vo.MessageVO;
import com.renbeto.framework.remote.nio.codec.HessianSerializerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @Description: mq消息监听
*/ 
public class MqMessageListenerService extends DefaultExecutorMessageListener {

    private static final Logger logger = LoggerFactory.getLogger(MqMessageListenerService.class);

    @Override
    public void handlerMessage(MessageVO message) {
        byte[] data = message.getData();
        // Null or zero-length payloads are skipped silently, with nothing printed or logged.
        if (data != null && data.length != 0) {
            try {
                Object businessObj = HessianSerializerUtils.deserialize(data);
                System.out.println("mqMsgBusinessObj=" + businessObj);
            } catch (Exception e) {
                // A failed deserialization is logged with its stack trace and is not rethrown from
                // handlerMessage.
                logger.error("mqMsgBusinessObjException=" + e.getMessage(), e);
            }
        }
    }
}
