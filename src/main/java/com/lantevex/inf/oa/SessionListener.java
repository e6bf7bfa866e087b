/*
 * Callback receiving each message delivered to a session as a SessionEvent.
 */
package com.lantevex.inf.oa;

import java.util.EventListener;

public interface SessionListener extends EventListener {

    public abstract void sessionData(SessionEvent event);
}
