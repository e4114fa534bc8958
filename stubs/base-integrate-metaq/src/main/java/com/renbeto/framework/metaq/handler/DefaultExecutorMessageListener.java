/*
 * Stand-in for the maker's MQ client jar (base-integrate-metaq): what a consumer hands each message to.
 */
package com.renbeto.framework.metaq.handler;

import com.renbeto.framework.metaq.vo.MessageVO;

public abstract class DefaultExecutorMessageListener {
    public abstract void handlerMessage(MessageVO message);
}
