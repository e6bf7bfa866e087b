/*
 * Bean descriptor for Session, exposing the service and userData properties set up in
 * SessionBeanInfoBase.
 */
package com.lantevex.inf.oa;

public class SessionBeanInfo extends SessionBeanInfoBase {

    private static final String perforceId = 
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SessionBeanInfo.java#1 $";
        
    public SessionBeanInfo() {
        super(Session.class);
    }
}
