/*
 * Describes a status change of a named service, the name also being the event source. UP and DOWN
 * are the defined status values, though the constructor accepts any int, and only package code can
 * create events.
 */
package com.lantevex.inf.oa;

import java.util.EventObject;

public class ServiceEvent extends EventObject {

    private static final String perforceId = 
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/ServiceEvent.java#1 $";
        
    String serviceName = null;
    int status = 0;

    public static final int UP = 1;
    public static final int DOWN = 2;

    ServiceEvent(String serviceName, int status) {
        super(serviceName);
        this.serviceName = serviceName;
        this.status = status;
    }

    public String getService() {
        return serviceName;
    }

    public int getStatus() {
        return status;
    }
    
    public String toString() {
        return "serviceName is " + serviceName + ", status is " + status;
    }
}
