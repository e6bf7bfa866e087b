/*
 * Event for a revoked logon; the user name doubles as the event source, and the reason text goes
 * along to LogonListener.logonRevoked.
 */
package com.lantevex.inf.oa;

import java.util.EventObject;

public class LogonEvent extends EventObject {

    private static final String perforceId
      = "@(#) $Id:$";

    private String userName=null;
    private String reasonText=null;

    LogonEvent(String userName, String reasonText)
    {
	super(userName);
	this.userName = userName;
	this.reasonText = reasonText;
    }

    public String getUserName() {return userName;}
    public String getReasonText() {return reasonText;}

    public String
    toString()
    {
	return "userName is "+userName+", reasonText is "+reasonText;
    }
}
