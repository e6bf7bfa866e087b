package com.lantevex.inf.oa;

import java.beans.PropertyEditorSupport;

/**
 * Bean editor that offers the known service names as choices. The initialisation string is the
 * current value as a quoted Java string, or null when there is none.
 */
public class ServiceEditor extends PropertyEditorSupport {

    private static final String perforceId = 
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/ServiceEditor.java#1 $";
        
    public String [] getTags() {
        return OpenAccess.getServices();
    }

    public String getJavaInitializationString() {
        return getValue() == null ? "null" : "\"" + getValue() + "\"";
    }
}
