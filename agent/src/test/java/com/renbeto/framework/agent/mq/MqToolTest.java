/*
 * Starts ZooKeeper, captures standard output, and starts the consumer through MainClass.main. It
 * then sends a string, a list and an empty string, and waits until the listener has printed each
 * non-empty message, including the "hello world" that main sends.
 */
package com.renbeto.framework.agent.mq;

import com.renbeto.framework.agent.AgentTestSupport;
import com.renbeto.framework.agent.mq.service.MainClass;
import com.renbeto.framework.agent.mq.service.ProductionConsumptionMsgService;
import com.renbeto.framework.metaq.manager.MetaqConsumerManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import static com.renbeto.framework.agent.AgentTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MqToolTest {
    @Test
    public void sentMessagesReachTheListenerOfAStartedConsumerAndAnEmptyOneIsRefused() throws Exception {
        AgentTestSupport.startZooKeeper();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer at once. System.out stays replaced for
        // the rest of the JVM.
        System.setOut(new PrintStream(printed, true));
        MetaqConsumerManager.getInstance();
        // This call is the only source of the awaited "hello world" message, since the test never
        // sends it.
        MainClass.main(new String[0]);
        assertTrue(ProductionConsumptionMsgService.productionMqMessage("order 1 paid"));
        assertTrue(ProductionConsumptionMsgService.productionMqMessage(Arrays.asList(7, 8)));
        // An empty string is refused and returns false, so nothing is printed for it.
        assertFalse(ProductionConsumptionMsgService.productionMqMessage(""));
        // Each message is printed as "mqMsgBusinessObj=" followed by the object's toString, so the
        // list prints as [7, 8].
        await("the three messages", 20, () -> printed.toString().contains("mqMsgBusinessObj=hello world")
                && printed.toString().contains("mqMsgBusinessObj=order 1 paid") && printed.toString().contains("mqMsgBusinessObj=[7, 8]"));
    }
}
