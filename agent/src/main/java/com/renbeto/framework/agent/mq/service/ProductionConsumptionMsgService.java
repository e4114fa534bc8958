/*
 * Sends MQ messages and starts a consumer. The static send method reads the prefix and topic from
 * the local metaConsumer properties, Hessian-serializes the message body and returns whether the
 * send succeeded. The consumer method obtains the consumer manager singleton and then holds the
 * calling thread for a fixed time.
 */
package com.renbeto.framework.agent.mq.service;

import com.renbeto.framework.metaq.manager.MetaqConsumerManager;
import com.renbeto.framework.metaq.send.CommonMessageSend;
import com.renbeto.framework.metaq.vo.ResultVO;
import com.renbeto.framework.remote.nio.codec.HessianSerializerUtils;
import com.renbeto.framework.utils.PropertiesReader;

import java.util.Properties;

public class ProductionConsumptionMsgService {

    /**
     * 生产mq消息，发送到mq服务器
     * @param  messageBody--要发送的业务数据对象
     * @return boolean
     */
     public static boolean productionMqMessage(Object messageBody) {
         //metaq客户端配置初始化
        System.setProperty("sz.framework.projectName","zkdoctor");
            // Only null or an object equal to the empty string is rejected; any other object, even
            // an empty collection, is serialized and sent.
            if(messageBody==null||"".equals(messageBody)){
                System.out.println("The message is empty and cannot be sent ");
                return false;
            }
            // Both values are read from metaConsumer properties on every call; a missing key
            // yields null, which is passed unchanged to sendMessage.
            String prefix=getMetaConsumerPropertiesKeyValue("1.consumer.prefix");
            String topic=getMetaConsumerPropertiesKeyValue("1.consumer.topic");
            byte[] businessData= HessianSerializerUtils.serialize(messageBody);
            ResultVO resultVO = CommonMessageSend.sendMessage(prefix, topic, businessData);
            boolean result = resultVO.isSuccess();
            // 检查执行结果
            if (!result) {
                System.out.println("Failed to send to partition " + resultVO.getPartition() + " at offset " + resultVO.getOffset()
                         + ": " + resultVO.getErrorMessage());
            }
            return result;
    }

     /**
      * 消费mq消息，消费接受到的mq消息：
      * 目前的PropertiesReader里有两个配置文件，分别获取：
     * 其中，zkConfig.properties文件获取zk注册中心配置数据，
     * metaConsumer.properties文件获取metaq消费者配置
     */
     public void consumptionMqMessage() {
    	System.setProperty("sz.framework.projectName","zkdoctor");
    	MetaqConsumerManager metaqConsumerManager=MetaqConsumerManager.getInstance();
		try {
			// Blocks the caller for 50 seconds (50000 ms) after the manager is obtained, so the
			// method does not return until that time has passed.
			Thread.sleep(50000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("TestMessageListener-----------------metaqConsumerManagerStr="+metaqConsumerManager.getClass());
	}

     private static Properties getmetaConsumerPropertiesFromLocal(){
       return PropertiesReader.getProperties("metaConsumer");
    }
     
     private static Properties getZKPropertiesFromLocal(){
         return PropertiesReader.getProperties("zkConfig");
      }
    
     //根据key-metaConsumer.properties配置文件中的key属性获取value
     private static String getMetaConsumerPropertiesKeyValue(String keyName){
         Properties ps=getmetaConsumerPropertiesFromLocal();
         return ps.getProperty(keyName);
      }

     /**
      * @param args
      */
     public static void main(String[] args) {
     }

}
