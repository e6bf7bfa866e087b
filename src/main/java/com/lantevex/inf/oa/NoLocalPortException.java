/*
 * OAException subtype whose constructor passes the message string straight to its superclass.
 */
package com.lantevex.inf.oa;

public class NoLocalPortException extends OAException {

    private static final String perforceId
      = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/NoLocalPortException.java#1 $";

    public
    NoLocalPortException(String msgString) {
	super(msgString);
    }
}
