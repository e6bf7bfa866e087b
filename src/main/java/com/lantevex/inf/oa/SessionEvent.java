/*
 * Pairs an incoming SessionMessage with the Session it belongs to, which is also the event source;
 * Session.message builds one per listener for each message delivered, and only package code can
 * create it.
 */
package com.lantevex.inf.oa;

import java.util.EventObject;

public class SessionEvent extends EventObject {

    private static final String perforceId = 
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SessionEvent.java#1 $";
        
    private SessionMessage sessionMessage = null;
    private Session session = null;

    SessionEvent(SessionMessage sessionMessage, Session session) {
        super(session);
        this.sessionMessage = sessionMessage;
        this.session = session;
    }

    public SessionMessage getSessionMessage() {
        return sessionMessage;
    }

    public Session getSession() {
        return session;
    }

    public String toString() {
        return "session message is " + sessionMessage + ", session is " + session;
    }
}
