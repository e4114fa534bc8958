/*
 * Declares a Callable task with hooks taking a thread before running and a throwable after.
 */
package com.renbeto.framework.threadPool;

import java.util.concurrent.Callable;

public interface IAsynchronousHandler extends Callable<Object> {
    /**
     * 任务执行前
     */
    public void executeBefore(Thread t);

    /**
     * 任务执行后
     */
    public void executeAfter(Throwable r);

}
