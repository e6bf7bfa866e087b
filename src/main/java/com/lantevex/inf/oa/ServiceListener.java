/*
 * Callbacks for services going up or down, each receiving a ServiceEvent.
 */
package com.lantevex.inf.oa;

import java.util.EventListener;

public interface ServiceListener extends EventListener {

    public abstract void serviceUp(ServiceEvent event);

    public abstract void serviceDown(ServiceEvent event);
}
