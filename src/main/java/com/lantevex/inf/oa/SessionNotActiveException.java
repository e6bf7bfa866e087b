/*
 * Unchecked, message-only exception Session throws when writing to an ended session or ending an
 * unstarted one.
 */
package com.lantevex.inf.oa;

public class SessionNotActiveException extends RuntimeException {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SessionNotActiveException.java#1 $";
        
    public SessionNotActiveException(String message) {
        super(message);
    }
}
