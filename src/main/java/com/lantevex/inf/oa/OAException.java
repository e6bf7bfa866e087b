/*
 * Checked exception that NoLocalPortException and NoSuchServiceException extend; it can be built
 * with or without a message.
 */
package com.lantevex.inf.oa;

public class OAException extends Exception {

    private static final String perforceId
      = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/OAException.java#1 $";

    public OAException() {}
    public OAException(String s) {super(s);}
}
