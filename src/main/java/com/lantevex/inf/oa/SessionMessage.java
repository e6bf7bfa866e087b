/*
 * Holds one session message: its type, service id, session id, options, encryption flag and
 * StructuredSet payload. The isNew, isData, isEnd and isAbort tests compare the type with the
 * Message constants. Only the payload accessor and the type tests are public; ids, options and
 * encryption are read by package code.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.StructuredSet;

public class SessionMessage {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SessionMessage.java#1 $";
        
    int messageType = 0;
    int serviceId = 0;
    int sessionId = 0;
    int options = 0;
    boolean encrypted = false;
    /**
     * May be null; readers such as the capability reply handler check for it.
     */
    StructuredSet javaSet = null;

    SessionMessage(int messageType, int serviceId, int sessionId, int options, 
        boolean encrypted, StructuredSet javaSet) {
        this.messageType = messageType;
        this.serviceId = serviceId;
        this.sessionId = sessionId;
        this.options = options;
        this.encrypted = encrypted;
        this.javaSet = javaSet;
    }

    final int getMessageType() {
        return messageType;
    }

    final int getSessionId() {
        return sessionId;
    }

    final int getServiceId() {
        return serviceId;
    }

    final int getOptions() {
        return options;
    }

    final boolean isEncrypted() {
        return encrypted;
    }

    public final StructuredSet getStructuredSet() {
        return javaSet;
    }

    public final boolean isNew() {
        return messageType == Message.OAM_NEW;
    }

    public final boolean isData() {
        return messageType == Message.OAM_DATA;
    }

    public final boolean isEnd() {
        return messageType == Message.OAM_END;
    }

    public final boolean isAbort() {
        return messageType == Message.OAM_ABORT;
    }

    /**
     * Prints the type by name through Message.msgTypeToString and puts the payload on its own
     * line; options and encryption are left out.
     */
    public String toString() {
        return "messageType: " + Message.msgTypeToString(messageType) +
            ", serviceId: " + serviceId +
            ", sessionId: " + sessionId +
            ", javaSet:\n" + javaSet;
    }
}
