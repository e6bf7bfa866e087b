/*
 * Keeps one outgoing connection to a fixed host and port, retrying on a daemon thread with a
 * ten-second wait between failed attempts until a socket opens or the link is stopped, and
 * retrying again whenever the link closes unless it was stopped. Once connected, if OpenAccess
 * lists capabilities for the remote address, a REQ_SET_CAPABILITY request goes out on a new
 * session and service-up reports are held back until its reply is handled. Service ids reported up
 * are recorded so linkClosed can report each one down. The connect thread and linkStopped both
 * take the OutLink's lock when handing over connectThread and the socket.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

class OutLink extends Link {

    private static final String perforceId = 
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/OutLink.java#1 $";
        
    /**
     * Null when no connect thread runs; attemptConnection starts one only while this is null, and
     * the thread clears it just before installing its socket.
     */
    ConnectThread connectThread = null;
    /**
     * Ids reported up on the current connection; cleared on each new connection attempt and
     * reported down one by one in linkClosed.
     */
    Vector<Integer> myServices = new Vector<Integer>();
    String host = "";
    int port = 0;
    /**
     * Set when a connection with capabilities is made and cleared once the capability reply is
     * handled; while set, serviceUp queues ids in serviceUpBuffer instead of reporting them.
     */
    boolean bufferServiceUp = false;
    Vector<Integer> serviceUpBuffer = new Vector<Integer>();

    @Override public String toString() {
		return
			"connectThread is " + connectThread + 
			", myServices is " + myServices + 
			", host is " + host + 
			", port is " + port + 
			", super: " + super.toString();
	}

	class ConnectThread extends Thread {
        private boolean stop = false;

        public ConnectThread(String host, int port) {
            super("ConnectThread for OutLink to " + host + ":" + port);
            setDaemon(true);
        }

        public void run() {
            boolean warned = false;
            Socket socket = null;
            // Ends once a socket is open, or after a failed attempt once stopThread has set the
            // stop flag.
            while (socket == null) {
                try {
                    InetAddress address = InetAddress.getByName(host);
                    socket = new Socket(address, port);
                    Log.sendTrace("LOG_TRACE_OA_CONNECTION",
                        getClass().getName(),
                        "run",
                        "Outgoing link made to " + host + ":" + port);

                    // An empty result means no request is sent, buffering stays off and service-up
                    // reports pass straight through.
                    Vector capabilities = OpenAccess.requestCapabilities(address);
                    synchronized(OutLink.this) {
                        connectThread = null;
                        if (capabilities.size() > 0) {
                            // Buffering is switched on before setSocket, so it is already on when
                            // the link gets its socket.
                            bufferServiceUp = true;
                        }
                        setSocket(socket);
                    }

                    if (capabilities.size() > 0) {
                        sendCapabilityRequest(capabilities);
                    }
                } catch (UnknownHostException e) {
                    if (!warned) {
                        Log.sendTrace("LOG_WARNING",
                            getClass().getName(),
                            "run",
                            "Attempting connection to unknown host " + host);
                        warned = true;
                    }
                    Log.sendTrace("LOG_TRACE_OA_CONNECTION",
                        getClass().getName(),
                        "run",
                        "UnknownHostException whilst connecting to " + host + ":" + port);
                } catch (IOException e) {
                    Log.sendTrace("LOG_TRACE_OA_CONNECTION",
                        getClass().getName(),
                        "run",
                        "Failed to connect to " + host + ":" + port + " - " + e);
                }
                // stopThread interrupts this sleep; the interruption is swallowed and the stop
                // check below then ends the loop.
                if (socket == null) {
                    try {
                        sleep(10000); // Wait 10 seconds then try again
                    } catch (InterruptedException e) {
                    }
                }
                // Checked only after an attempt and its wait, so a stop asked for during a connect
                // attempt takes effect once that attempt fails.
                synchronized(this) {
                    if (stop) {
                        break;
                    }
                }
            }
        }

        public synchronized void stopThread() {
            stop = true;
            interrupt();
        }
    }

    /**
     * Handles the capability reply: applies the granted capabilities, reports each buffered id up
     * to OpenAccess, then ends buffering. An OAException from the reply is only logged as a
     * warning.
     */
    class CapabilitySessionListener implements SessionListener {
        public void sessionData(SessionEvent event) {
            try {
                handleCapabilityReply(event.getSessionMessage());
                Enumeration enumeration = serviceUpBuffer.elements();
                while (enumeration.hasMoreElements()) {
                    OpenAccess.serviceUp(((Integer)enumeration.nextElement()).intValue(), OutLink.this);
                }
                bufferServiceUp = false;
                serviceUpBuffer.removeAllElements();
            } catch (OAException e) {
                Log.sendTrace("LOG_WARNING",
                    getClass().getName(),
                    "sessionData",
                    e.getMessage());
            }
        }
    }

    OutLink(String host, int port) {
        super(null);
        this.host = host;
        this.port = port;
        attemptConnection();
    }

    /**
     * Records the id for linkClosed, then either queues it while the capability reply is awaited
     * or reports it to OpenAccess at once.
     */
    void serviceUp(int serviceId) {
        myServices.addElement(new Integer(serviceId));
        if (bufferServiceUp) {
            serviceUpBuffer.addElement(new Integer(serviceId));
        } else {
            OpenAccess.serviceUp(serviceId, this);
        }
    }

    /**
     * Drops the id from both lists so it is neither reported down again on close nor reported up
     * later from the buffer.
     */
    void serviceDown(int serviceId) {
        myServices.removeElement(new Integer(serviceId));
        serviceUpBuffer.removeElement(new Integer(serviceId));
        OpenAccess.serviceDown(serviceId, this);
    }

    boolean newSession(Session session, SessionMessage message) {
        return false; // Outgoing links don't receive new sessions
    }

    /**
     * Reports every recorded id down, then reconnects unless stopped; attemptConnection clears
     * both lists before the new thread starts.
     */
    void linkClosed() {
        if (Log.traceEnabled("LOG_TRACE_OA_CONNECTION")) {
            Log.sendTrace("LOG_TRACE_OA_CONNECTION",
                getClass().getName(),
                "linkClosed",
                "Outgoing link to " + getAddress() + " closed");
        }
        Enumeration enumeration = myServices.elements();
        while (enumeration.hasMoreElements()) {
            OpenAccess.serviceDown(((Integer)enumeration.nextElement()).intValue(), this);
        }
        if (!stopped()) {
            attemptConnection();
        }
    }

    void linkStopped() {
        synchronized(this) {
            if (connectThread != null) {
                connectThread.stopThread();
            }
        }
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }
    
    /**
     * Does nothing while a connect thread exists, so repeated calls cannot start parallel
     * attempts.
     */
    private void attemptConnection() {
        if (connectThread == null) {
            myServices.removeAllElements();
            serviceUpBuffer.removeAllElements();
            connectThread = new ConnectThread(host, port);
            connectThread.start();
        }
    }
    
    /**
     * Sends an empty USER_NAME and one CAPABILITIES entry per string as the first write of a
     * session on this link, using service id 0 and the control-session option.
     */
    private void sendCapabilityRequest(Vector capabilities) {
        StructuredSet request = new StructuredSet();
        request.add("MESSAGE_TYPE", "REQ_SET_CAPABILITY");
        request.add("USER_NAME", "");
        Enumeration enumeration = capabilities.elements();
        while (enumeration.hasMoreElements()) {
            request.addRepeating("CAPABILITIES", (String)enumeration.nextElement());
        }
        Session session = new Session(
            this,
            0,
            OpenAccess.controlSessionOption,
            new CapabilitySessionListener()
        ); 
        session.write(request);
    }

    /**
     * An aborted reply is ignored. Otherwise it must be REP_SET_CAPABILITY with an Integer
     * ERROR_CODE of 0, or OAException is thrown, carrying ERROR_TEXT when one is present.
     */
    private void handleCapabilityReply(SessionMessage message) throws OAException {
        if (!message.isAbort()) {
            StructuredSet set = message.getStructuredSet();
            if (set == null) {
                throw new OAException("Received capability reply with no data");
            }
            Object o = null;
            int    ii = 0;

            o = set.get("MESSAGE_TYPE");
            if ((o == null) || (o.getClass() != String.class)) {
                throw new OAException("Missing MESSAGE_TYPE on capability reply");
            }
            String messageType = (String)o;
            if (!messageType.equals("REP_SET_CAPABILITY")) {
                throw new OAException("Invalid MESSAGE_TYPE \"" + messageType + "\" on capability reply, expected \"REP_SET_CAPABILITY\"");
            }

            o = set.get("ERROR_CODE");
            if ((o == null) || (o.getClass() != Integer.class)) {
                throw new OAException("Missing ERROR_CODE on capability reply");
            }
            int errorCode = ((Integer)o).intValue();
            if (errorCode != 0) {
                String errorText = "";
                o = set.get("ERROR_TEXT");
                if ((o != null) && (o.getClass() == String.class)) {
                    errorText = (String)o;
                }
                throw new OAException("Received error in reply to capability request: " + errorText);
            }

            Enumeration enumeration = set.getRepeating("CAPABILITIES");
            // Each granted capability string maps to a bit that is ORed in; for example
            // capabilities with bits 1 and 4 give 5. Non-string entries are skipped and a missing
            // list gives 0.
            long capabilityBits = 0;
            while ((enumeration != null) && enumeration.hasMoreElements()) {
                o = enumeration.nextElement();
                if ((o != null) && (o.getClass() == String.class)) {
                    String capability = (String)o;
                    capabilityBits |= OpenAccess.getCapabilityBit(capability);
                    Log.sendTrace("LOG_TRACE",
                    		OutLink.class.getName(),
                        "handleCapabilityReply",
                        capability + " enabled for link " + getAddress());
                }
            }
            setCapabilities(capabilityBits);
        }
    }
}
