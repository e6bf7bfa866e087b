/*
 * An OAException subtype, so callers must catch or declare it; it carries only a message.
 */
package com.lantevex.inf.oa;

public class ServiceDownException extends OAException {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/ServiceDownException.java#1 $";
        
    public ServiceDownException(String message) {
        super(message);
    }
}
