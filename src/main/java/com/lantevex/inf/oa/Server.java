/*
 * Listens on the local port OpenAccess gives for a named service and accepts connections on a
 * daemon thread, wrapping each socket in an InLink that is sent the current service status at
 * once. setServiceUp sends a new status to every open link, but only when it changes. New sessions
 * arriving on the links go to the single registered NewSessionListener. The methods that touch the
 * link list, the status or the listener are synchronized on the Server.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

public class Server {

    private static final String perforceId =
        "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Server.java#1 $";
        
    private String serviceName = null;
    private int serviceId = -1;
    private ServerSocket serverSocket = null;
    private int port = -1;
    private boolean serviceUp = false;
    private Vector<InLink> links = new Vector<InLink>();
    private NewSessionListener listener = null;

    /**
     * Accepts connections until the first IOException, such as the server socket being closed;
     * after that this server takes no new connections.
     */
    class AcceptThread extends Thread {

        private ServerSocket serverSocket;

        public AcceptThread(ServerSocket serverSocket, int port) {
            super("AcceptThread for port " + port);
            setDaemon(true);
            this.serverSocket = serverSocket;
        }

        public void run() {
            boolean flag = true;
            while (flag) {
                try {
                    Socket socket = serverSocket.accept();
                    newSocket(socket);
                } catch (IOException e) {
                    Log.sendTrace("LOG_WARNING",
                        getClass().getName(),
                        "run",
                        e);
                    flag = false;
                }
            }
        }
    }

    public Server(String serviceName) throws OAException, IOException {
        this.serviceName = serviceName;
        serviceId = OpenAccess.getServiceId(this.serviceName);
        port = OpenAccess.getLocalPort(serviceName);
        Log.sendTrace("LOG_TRACE_OA_CONNECTION",
            getClass().getName(),
            "Server",
            "Declaring server on port " + port + ", service ID " + serviceId);
        serverSocket = new ServerSocket(port);
        new AcceptThread(serverSocket, port).start();
    }

    /**
     * Comparing with the current value means repeated calls with the same flag send nothing.
     */
    public synchronized void setServiceUp(boolean flag) {
        if ((flag && !serviceUp) || (!flag && serviceUp)) {
            serviceUp = flag;
            Enumeration enumeration = links.elements();
            while (enumeration.hasMoreElements()) {
                ((InLink)enumeration.nextElement()).writeServiceStatus(serviceId, serviceUp);
            }
        }
    }

    public synchronized boolean getServiceUp() {
        return serviceUp;
    }

    /**
     * Only one listener is held; a second registration throws until the first is removed.
     */
    public synchronized void addNewSessionListener(NewSessionListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    /**
     * Any listener other than the registered one is ignored.
     */
    public synchronized void removeNewSessionListener(NewSessionListener listener) {
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    /**
     * Runs on the accept thread; adding the link and writing its status happen under one lock, so
     * no setServiceUp call can fall between them.
     */
    synchronized void newSocket(Socket socket) {
        InLink link = new InLink(this, socket);
        links.addElement(link);
        link.writeServiceStatus(serviceId, serviceUp);
    }

    /**
     * Sets the service name only when the session's service id is this server's; returns true only
     * when a listener took the session, otherwise logs a warning.
     */
    synchronized boolean newSession(Session session, SessionMessage message) {
        boolean handled = false;
        if (serviceId == session.getServiceId()) {
            try {
                session.setService(serviceName);
            } catch (OAException e) {
                // Shouldn't happen
            }
        }
        if (listener != null) {
            listener.newSession(new NewSessionEvent(session, message));
            handled = true;
        } else {
            Log.sendTrace("LOG_WARNING",
                getClass().getName(),
                "newSession",
                "Received new session, but no listener to handle it");
        }
        return handled;
    }

    /**
     * Called when an InLink closes, so later status changes are no longer sent to it.
     */
    synchronized void linkClosed(InLink link) {
        links.removeElement(link);
    }
}
