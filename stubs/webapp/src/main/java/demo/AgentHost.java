package demo;

import com.renbeto.framework.agent.log.LogAgent;

/**
 * Stand-in for the host webapp's part: starts the log agent as its own process, as a webapp does
 * on start-up, and stops it when Enter is pressed, as it does on shut-down.
 */
public class AgentHost {
    public static void main(String[] args) throws Exception {
        LogAgent.logAgentInit();
        System.out.println("agent started; press Enter to stop it");
        System.in.read();
        LogAgent.logAgentStop();
        System.out.println("agent stopped");
    }
}
