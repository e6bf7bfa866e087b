/*
 * OAException subtype whose constructor passes the message string straight to its superclass.
 */
package com.lantevex.inf.oa;

public class NoSuchServiceException extends OAException {

    private static final String perforceId
      = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/NoSuchServiceException.java#1 $";

    public
    NoSuchServiceException(String msgString) {
	super(msgString);
    }
}
