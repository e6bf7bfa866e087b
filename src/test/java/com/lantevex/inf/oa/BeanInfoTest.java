/*
 * Checks the design-time metadata by asking the JavaBeans Introspector for each bean class's
 * properties and joining their names in the order returned. It then builds the property editor
 * named by the service property, checks that its tags list known services once OpenAccess is
 * initialised, and checks that it writes a quoted Java literal.
 */
package com.lantevex.inf.oa;

import static org.junit.Assert.*;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Design time: the bean infos expose the service (with ServiceEditor), userData and the timeout. */
public class BeanInfoTest {

    static String names(Class<?> beanClass) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(beanClass);
        StringBuilder names = new StringBuilder();
        for (PropertyDescriptor p : info.getPropertyDescriptors()) {
            names.append(p.getName()).append(' ');
        }
        // trim removes the trailing space, so a class with no properties gives an empty string.
        return names.toString().trim();
    }

    @Test
    public void sessionAndSyncSessionProperties() throws Exception {
        assertEquals("service userData", names(Session.class));
        assertEquals("contactServiceTimeout service userData", names(SyncSession.class));

        // Index 1 is service, given the name order asserted above: contactServiceTimeout, service,
        // userData.
        PropertyDescriptor service = Introspector.getBeanInfo(SyncSession.class).getPropertyDescriptors()[1];
        OpenAccess.initialise();
        PropertyEditor editor = (PropertyEditor) service.getPropertyEditorClass().getDeclaredConstructor().newInstance();
        List<String> tags = Arrays.asList(editor.getTags());
        assertTrue(tags.contains("INF_REQSVR"));
        assertTrue(tags.contains("FW_OPUB"));
        // A bean builder writes the chosen service into Java code as a string literal.
        editor.setValue("INF_REQSVR");
        assertEquals("\"INF_REQSVR\"", editor.getJavaInitializationString());
    }
}
