/*
 * Unchecked exception carrying only a message; Session throws it when writing or aborting before a
 * service is set.
 */
package com.lantevex.inf.oa;

public class ServiceNotSetException extends RuntimeException {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/ServiceNotSetException.java#1 $";
        
    public ServiceNotSetException(String message) {
        super(message);
    }
}
