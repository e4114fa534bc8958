package demo;

import com.renbeto.framework.agent.mq.service.ProductionConsumptionMsgService;

/**
 * Runs the MQ tool's consumer side (consumptionMqMessage) for its 50 seconds.
 */
public class MqConsumer {
    public static void main(String[] args) {
        new ProductionConsumptionMsgService().consumptionMqMessage();
    }
}
