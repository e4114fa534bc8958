/*
 * Sends one fixed text message as a manual test. It sets the project-name system property used for
 * client configuration, serializes the string with Hessian and sends it to topic test_test under
 * prefix /meta. If the result is not a success, it prints the partition, the offset and the error
 * message.
 */
package com.renbeto.framework.agent.mq.service;

import com.renbeto.framework.metaq.send.CommonMessageSend;
import com.renbeto.framework.metaq.vo.ResultVO;
import com.renbeto.framework.remote.nio.codec.HessianSerializerUtils;

public class MainClass {
    
    public static void main(String[] args) {
        sendMqMsg();
    }
    
    /** 
    * @Description: 发送mq消息 
    */ 
    public static void sendMqMsg() {
        // metaq客户端配置初始化
        System.setProperty("sz.framework.projectName", "zkdoctor");
        // mq要发送的数据
        Object obj = "hello world *alcohol**-----stuff201800705! ";
        // hessian序列化
        byte[] data = HessianSerializerUtils.serialize(obj);
        // 发送
        ResultVO resultVO = CommonMessageSend.sendMessage("/meta", "test_test", data);
        // 检查执行结果
        if (!resultVO.isSuccess()) {
            System.out.println("Failed to send to partition " + resultVO.getPartition() + " at offset " + resultVO.getOffset()
                    + ": " + resultVO.getErrorMessage());
        }
    }
}
