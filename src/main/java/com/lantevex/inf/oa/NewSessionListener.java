/*
 * Callback interface that receives a NewSessionEvent for each new session.
 */
package com.lantevex.inf.oa;

import java.util.EventListener;

public interface NewSessionListener extends EventListener {

    void newSession(NewSessionEvent newSessionEvent);
}
