/*
 * Describes a bean class to bean builders by exactly two properties: service, edited through
 * ServiceEditor's list of known names, and userData. If either descriptor cannot be built, a
 * warning is logged and null is returned, which under the BeanInfo contract makes introspection
 * fall back to its own analysis.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

class SessionBeanInfoBase extends SimpleBeanInfo {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SessionBeanInfoBase.java#1 $";
        
    Class beanClass = null;

    public SessionBeanInfoBase(Class beanClass) {
        this.beanClass = beanClass;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor [] results = null;
        try {
            PropertyDescriptor service = new PropertyDescriptor("service", beanClass);
            service.setPropertyEditorClass(ServiceEditor.class);
            PropertyDescriptor userData = new PropertyDescriptor("userData", beanClass);
            results = new PropertyDescriptor[2];
            results[0] = service;
            results[1] = userData;
        } catch (Exception e) {
            Log.sendTrace("LOG_WARNING",
                getClass().getName(),
                "getPropertyDescriptors",
                e);
        }
        return results;
    }
}
