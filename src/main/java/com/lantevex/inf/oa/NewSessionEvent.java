/*
 * Event pairing a new Session, which is also the event source, with the SessionMessage that opened
 * it, for delivery to NewSessionListener.newSession; it exposes both through getters and prints
 * both in toString.
 */
package com.lantevex.inf.oa;

import java.util.EventObject;

public class NewSessionEvent extends EventObject {

    private static final String perforceId
      = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/NewSessionEvent.java#1 $";

    private SessionMessage sessionMessage=null;
    private Session session=null;

    NewSessionEvent(Session inSession, SessionMessage inSessionMessage)
    {
	super(inSession);
	session = inSession;
	sessionMessage = inSessionMessage;
    }

    public SessionMessage getSessionMessage() {return sessionMessage;}

    public Session getSession() {return session;}

    public String
    toString()
    {
	return "session message is "+sessionMessage
	  +", session is "+session;
    }
}
