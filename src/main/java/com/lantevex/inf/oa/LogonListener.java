/*
 * Callback interface that receives a LogonEvent when a logon is revoked.
 */
package com.lantevex.inf.oa;

import java.util.EventListener;

public interface LogonListener extends EventListener {

    void logonRevoked(LogonEvent logonEvent);
}
