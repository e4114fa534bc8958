/*
 * Plain stand-in for the monitoring agent's ping executor (cat-agent): the log agent only keeps the
 * reference, so this does no monitoring.
 */
package com.dianping.cat.agent.monitor.executors.network;

public class PingExecutor {
    private static final PingExecutor INSTANCE = new PingExecutor();

    public static PingExecutor getInitialize() {
        return INSTANCE;
    }
}
