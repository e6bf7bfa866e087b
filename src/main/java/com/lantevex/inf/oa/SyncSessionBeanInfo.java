/*
 * Adds a contactServiceTimeout property to the bean properties that the base class reports for
 * SyncSession, so bean tools can edit the contact service timeout alongside the inherited
 * properties.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;

import java.beans.PropertyDescriptor;

public class SyncSessionBeanInfo
extends SessionBeanInfoBase
{
  // Source control ident.
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SyncSessionBeanInfo.java#1 $";

  public SyncSessionBeanInfo()
  {
    super( SyncSession.class );
  }

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    PropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();

    try {
      PropertyDescriptor[]  extPropertyDescriptors = new PropertyDescriptor[1+propertyDescriptors.length];
      // The descriptor is found through SyncSession's getContactServiceTimeout and
      // setContactServiceTimeout accessors; if either cannot be resolved, the constructor throws
      // and control skips to the catch.
      PropertyDescriptor    propertyDescriptor = new PropertyDescriptor( "contactServiceTimeout", SyncSession.class );

      for ( int i=0; i<propertyDescriptors.length; i++ ) {
        extPropertyDescriptors[i] = propertyDescriptors[i];
      }
      extPropertyDescriptors[ propertyDescriptors.length ] = propertyDescriptor;

      // The array is swapped only after the copy succeeds, so any failure returns the base array
      // unchanged.
      propertyDescriptors = extPropertyDescriptors;
    } catch ( Exception e ) {
      Log.sendTrace( "LOG_WARNING", getClass().getName(), "getPropertyDescriptors", e );
    }

    return propertyDescriptors;
  }
}
