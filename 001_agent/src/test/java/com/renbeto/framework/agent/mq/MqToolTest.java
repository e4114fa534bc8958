package com.renbeto.framework.agent.mq;

import com.renbeto.framework.agent.AgentTestSupport;
import com.renbeto.framework.agent.mq.service.MainClass;
import com.renbeto.framework.agent.mq.service.ProductionConsumptionMsgService;
import com.renbeto.framework.metaq.manager.MetaqConsumerManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MqToolTest {
    @BeforeClass
    public static void startZooKeeper() throws Exception {
        AgentTestSupport.startZooKeeper();
    }

    @Test
    public void sentMessagesReachTheListenerOfAStartedConsumer() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MetaqConsumerManager.getInstance();
            MainClass.main(new String[0]);
            assertTrue(ProductionConsumptionMsgService.productionMqMessage("order 1 paid"));
            assertTrue(ProductionConsumptionMsgService.productionMqMessage(Arrays.asList(7, 8)));
            await("the three messages", 20, () -> printed.toString("UTF-8").contains("mqMsgBusinessObj=hello world")
                    && printed.toString("UTF-8").contains("mqMsgBusinessObj=order 1 paid")
                    && printed.toString("UTF-8").contains("mqMsgBusinessObj=[7, 8]"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void anEmptyMessageIsRefused() {
        assertFalse(ProductionConsumptionMsgService.productionMqMessage(""));
    }
}
