/*
 * Tracks one conversation on a service through IDLE, RUNNING and ENDED. The first write of an IDLE
 * session takes a link, from OpenAccess by service name unless one was given, obtains a session id
 * and sends OAM_NEW; later writes send OAM_DATA, a write with end set sends OAM_END, and abort
 * sends OAM_ABORT, the last two moving the session to ENDED. Messages for the session arrive
 * through message, which hands them to every SessionListener. The package constructors build
 * sessions bound to a link, running at once when a session id is given. write, abort and message
 * are synchronized on the session.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

public class Session implements Externalizable {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Session.java#1 $";
        
    private static final int IDLE    = 1;
    private static final int RUNNING = 2;
    private static final int ENDED   = 3;

    private int state = IDLE;
    private Link link = null;
    private int sessionId = 0;
    /**
     * A negative id means no service has been set; write and abort then throw
     * ServiceNotSetException.
     */
    private int serviceId = -1;
    private int options = 0;
    private boolean encrypted = false;
    private String serviceName = "";
    private Object userData = null;
    private Vector<SessionListener> listeners = new Vector<SessionListener>();
    /**
     * Reads true only while message is handing a message to the listeners.
     */
    private boolean eventPending = false;

    /**
     * Creates an IDLE session with no service; setService must be called before write or abort.
     */
    public Session() throws OAException {
        OpenAccess.initialise();
    }

    /**
     * setService runs first, so an OAException from it leaves no listener added to the session or
     * to OpenAccess.
     */
    public Session(String serviceName, Object userData, SessionListener sessionListener, ServiceListener serviceListener) throws OAException {
        OpenAccess.initialise();
        setService(serviceName);
        setUserData(userData);
        if (sessionListener != null) {
            addSessionListener(sessionListener);
        }
        if (serviceListener != null) {
            addServiceListener(serviceListener);
        }
    }

    public Session(String serviceName) throws OAException {
        this(serviceName, null, null, null);
    }

    /**
     * Starts RUNNING with a known session id, so the first write sends OAM_DATA rather than
     * OAM_NEW.
     */
    Session(Link link, int serviceId, int sessionId, int options) {
        state = RUNNING;
        this.link = link;
        this.sessionId = sessionId;
        this.serviceId = serviceId;
        this.options = options;
    }

    /**
     * Bound to a link but IDLE, so the first write skips the OpenAccess lookup, takes a session id
     * from this link and sends OAM_NEW; the service name stays empty and encryption off.
     */
    Session(Link link, int serviceId, int options, SessionListener listener) {
        this.link = link;
        this.options = options;
        this.serviceId = serviceId;
        if (listener != null) {
            addSessionListener(listener);
        }
    }

    /**
     * Takes the service id as given without a lookup, so encryption stays off and the link is
     * found by name on the first write.
     */
    Session(String serviceName, int serviceId, SessionListener listener) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        if (listener != null) {
            addSessionListener(listener);
        }
    }

    public Session(String serviceName, Object userData) throws OAException {
        this(serviceName, userData, null, null);
    }

    public String toString() {
        String str = "State is ";
        switch (state) {
            default:
                str += "UNKNOWN";
                break;
            case IDLE:
                str += "IDLE";
                break;
            case RUNNING:
                str += "RUNNING";
                break;
            case ENDED:
                str += "ENDED";
                break;
        }
        str += ", serviceName is " + serviceName;
        str += ", userData is " + userData;
        str += ", listeners: " + listeners;
        return str;
    }

    /**
     * The name is stored before the lookup, so if getServiceId throws OAException the name has
     * changed while the id and encryption flag keep their old values.
     */
    public synchronized void setService(String serviceName) throws OAException {
        this.serviceName = serviceName;
        serviceId = OpenAccess.getServiceId(this.serviceName);
        encrypted = OpenAccess.isEncrypted(serviceId);
    }

    public synchronized String getService() {
        return serviceName;
    }

    public synchronized void setUserData(Object userData) {
        this.userData = userData;
    }

    public synchronized Object getUserData() {
        return userData;
    }

    public synchronized void addSessionListener(SessionListener l) {
        listeners.addElement(l);
    }

    public synchronized void removeSessionListener(SessionListener l) {
        listeners.removeElement(l);
    }

    /**
     * The listener is registered with OpenAccess rather than held by this session, so it outlives
     * the session until removed.
     */
    public synchronized void addServiceListener(ServiceListener l) {
        // Just pass through directly
        OpenAccess.addServiceListener(l);
    }

    public synchronized void removeServiceListener(ServiceListener l) {
        // Just pass through directly
        OpenAccess.removeServiceListener(l);
    }

    public synchronized boolean write(StructuredSet set) {
        return write(set, false);
    }

    /**
     * Returns false only when an IDLE session finds no link; it stays IDLE so a later write can
     * try again. An IDLE session cannot be started with end set, and an ENDED one throws
     * SessionNotActiveException.
     */
    public synchronized boolean write(StructuredSet set, boolean end) {
        boolean res = true;
        if (serviceId < 0) {
            throw new ServiceNotSetException("The service property has not been set on this session");
        }
        switch (state) {
            default:
                break;
            case IDLE:
                if (end) {
                    throw new SessionNotActiveException("This session is not active");
                }
                if (link == null) {
                    link = OpenAccess.getLink(serviceName);
                }
                if (link != null) {
                    // The session id is taken from the link, and the state becomes RUNNING before
                    // OAM_NEW is written.
                    sessionId = link.getNextSessionId(this);
                    state = RUNNING;
                    link.write(new SessionMessage(Message.OAM_NEW, serviceId, sessionId, options, encrypted, set));
                } else {
                    res = false;
                }
                break;
            case ENDED:
                throw new SessionNotActiveException("This session has ended");
            case RUNNING:
                if (end) {
                    state = ENDED;
                    link.write(new SessionMessage(Message.OAM_END, serviceId, sessionId, options, encrypted, set));
                } else {
                    link.write(new SessionMessage(Message.OAM_DATA, serviceId, sessionId, options, encrypted, set));
                }
                break;
        }
        return res;
    }

    /**
     * An IDLE or ENDED session is left unchanged; a null text is replaced by a default ABORT_TEXT.
     */
    public synchronized void abort(String abortText) {
        if (serviceId < 0) {
            throw new ServiceNotSetException("The service property has not been set on this session");
        }
        if (state == RUNNING) {
            // Only allow 1 termination message through
            state = ENDED;
            StructuredSet set = new StructuredSet();
            if (abortText != null) {
                set.add("ABORT_TEXT", abortText);
            } else {
                set.add("ABORT_TEXT", "Java session aborted");
            }
            link.write(new SessionMessage(Message.OAM_ABORT, serviceId, sessionId, options, encrypted, set));
        }
    }

    public final boolean ended() {
        return state == ENDED;
    }

    public final boolean eventPending() {
        return eventPending;
    }

    /**
     * Only the service ID, name and user data are written, so a read-back session is IDLE with no
     * link or listeners. IOExceptions are passed on, and user data must be serialisable.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(new Integer(serviceId));
        out.writeObject(serviceName);
        out.writeObject(userData);
    }

    /**
     * Reads the fields back in the order writeExternal wrote them.
     */
    public void readExternal(ObjectInput in) throws IOException {
        try {
            serviceId = ((Integer)in.readObject()).intValue();
            serviceName = (String)in.readObject();
            userData = in.readObject();
        } catch (ClassNotFoundException e) { 
            Log.sendTrace("LOG_WARNING",
                getClass().getName(),
                "readExternal",
                "Exception whilst de-serializing session: " + e);
            System.exit(1);
        }
    }

    /**
     * An abort or end message moves the session to ENDED before any listener runs, so a listener's
     * write then throws SessionNotActiveException. Each listener receives its own SessionEvent for
     * the message.
     */
    synchronized void message(SessionMessage message) {
        eventPending = true;
        if (message.isAbort() || message.isEnd()) {
            state = ENDED;
        }
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements()) {
            ((SessionListener)enumeration.nextElement()).sessionData(new SessionEvent(message, this));
        }
        eventPending = false;
    }

    synchronized int getServiceId() {
        return serviceId;
    }

    synchronized int getSessionId() {
        return sessionId;
    }

    synchronized int getOptions() {
        return options;
    }

    synchronized Link getLink() {
        return link;
    }

    synchronized boolean isEncrypted() {
        return encrypted;
    }

}
