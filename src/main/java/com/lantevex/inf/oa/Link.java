/*
 * Runs one socket connection that carries many numbered sessions plus service-up, service-down and
 * keep-alive traffic. setSocket starts a Reader and a Writer thread. The Reader decodes each
 * incoming message and routes it to a Session by id or to the abstract serviceUp, serviceDown and
 * newSession hooks. The Writer drains a queue to the socket and sends keep-alives when idle. A
 * shared static TimeoutMonitor stops any Reader left blocked for two keep-alive intervals. Each
 * thread reports its exit through readerThreadExited or writerThreadExited; once both have exited,
 * linkFailed aborts every session and resets the link state.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.cont.FidLinkedList;
import com.lantevex.inf.cont.FidListIterator;
import com.lantevex.inf.cont.Queue;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/** @(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Link.java#1 $
  */
abstract class Link {

    private static final String perforceId
      = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Link.java#1 $";

    /**
     * The current threads: setSocket replaces them, and each exit callback clears its own field so
     * that linkFailed can tell which threads are still running.
     */
    Reader reader=null;
    Writer writer=null;
    /**
     * Keyed by session id. Holds locally allocated sessions and accepted incoming ones, drops an
     * entry on abort or end in either direction, and is replaced wholesale when the link fails.
     */
    Hashtable<Integer, Session> sessionMap=new Hashtable<Integer, Session>();
    int nextSessionId=1;
    Socket socket=null;
    long capabilities=0;
    boolean stopped=false; // link has been permanently stopped
    StringEncoder encoder=null;
    StringEncoder decoder=null;
    /**
     * The constructor resets this to false when given a socket. It becomes true once a received
     * message carries nagleOption; from then on TCP_NODELAY is set and the bit is ORed into every
     * outgoing message.
     */
    boolean nagleDisable=OpenAccess.nagleDisable();
    private static final int nagleOption = 0x001;
    /**
     * True for a local-host peer, or once the peer sends timeoutOption; while true, the reader is
     * kept out of the timeout monitor.
     */
    boolean timeoutDisable=false;
    private static final int timeoutOption = 0x004;
    /**
     * One monitor serves every link; the constructor starts a new one if it has been stopped.
     */
    private static TimeoutMonitor timeoutMonitor = new TimeoutMonitor();
    static {
	timeoutMonitor.start();
    }

    class Reader extends Thread {

	private Socket socket=null;
	private boolean stop=false;
	private boolean blockedOnRead=false;
	private long lastReadMillis=System.currentTimeMillis();

	public Reader(Socket inSocket) {
	    super("OpenAccess reader for link to "+Link.this.getAddress());
	    setDaemon(true);
	    socket=inSocket;
	}

	public String getAddress() {
	    return Link.this.getAddress();
	}

	@Override
	public void run() {
	    // If the stream cannot be opened, stop is set, the loop never runs and the thread goes
	    // straight to readerThreadExited.
	    DataInputStream input=null;
	    try {
		input=new DataInputStream(
		  new BufferedInputStream(socket.getInputStream()));
	    } catch (IOException ex) {
		synchronized(this) {
		    stop=true;
		}
	    }
	    while (!stop) {
		try {
		    Message message;
		    // blockedOnRead is true only while the Message constructor waits on the stream; the
		    // monitor uses it to tell a silent peer from a reader busy handling a message.
		    synchronized(this) {
		        blockedOnRead = true;
		    }
		    message = new Message(input, capabilities, decoder);
		    synchronized(this) {
		        lastReadMillis = System.currentTimeMillis();
		        blockedOnRead = false;
		    }
		    // The first message carrying timeoutOption takes this reader out of the monitor for
		    // good; until then, each message moves the reader to its new place in the deadline
		    // order.
		    if (!timeoutDisable
		      && (message.getOptions() & timeoutOption) != 0) {
		        timeoutDisable = true;
		        removeReader(this);
		    } else if (!timeoutDisable) reAddReader(this);
		    if (!nagleDisable
		      && (message.getOptions() & nagleOption) != 0) {
			nagleDisable = true;
			try {
			    socket.setTcpNoDelay(true);
			} catch (SocketException ex) {
			    Log.sendTrace(
			      "LOG_WARNING",getClass().getName(),"run",ex
			    );
			}
		    }
		    if (!message.isKeepAlive()) {
			if (Log.traceEnabled("LOG_TRACE_OA_DATADUMP")) {
			    Log.sendTrace("LOG_TRACE_OA_DATADUMP"
			      ,getClass().getName(),"run","<<< "
			      +((capabilities&OpenAccess.SDS_ENCODE_V1_BIT)!=0
			      ?"RXE1":"RX")+" from "+getAddress()+"\n"+message
			    );
			}
		    } else {
			if (Log.traceEnabled("LOG_TRACE_OA_KEEPALIVE")) {
			    Log.sendTrace("LOG_TRACE_OA_KEEPALIVE"
				,getClass().getName(),"run"
				,"<<< RX KEEPALIVE from "+getAddress()
			    );
			}
		    }
		    if (message.isSessionMessage()) {
			Session session= sessionMap.get(new Integer(message.getSessionId()));
			// A new-session message for an id already in use aborts the existing session instead
			// of replacing it.
			if (message.isNew()) {
			    if (session != null) {
				Log.sendTrace("LOG_WARNING"
				  ,getClass().getName(),"run"
				  ,"New session message received"
				  +" on initialised session - aborting"
				);
				session.abort("New session message"
				  +" received on initialised session");
			    } else {
				session = new Session(Link.this,
				  message.getServiceId(),
				  message.getSessionId(),
				  message.getOptions());
				SessionMessage sessionMessage =
				  new SessionMessage(message.getMessageType(),
				    message.getServiceId(),
				    message.getSessionId(),
				    message.getOptions(),
				    session.isEncrypted(),
				    message.getStructuredSet());
				// The session is stored only if newSession accepts it and the session has not
				// already ended during that callback.
				if (!newSession(session,sessionMessage)) {
				    session.abort("New sessions are not"
				      +" accepted on this link");
				} else {
				    if (!session.ended()) {
					sessionMap.put(
					  new Integer(message.getSessionId()),
					  session);
				    }
				}
			    }
			} else {
			    // Messages for an unknown session id are dropped without a log entry.
			    if (session != null) {
				SessionMessage sessionMessage =
				  new SessionMessage(message.getMessageType(),
				    message.getServiceId(),
				    message.getSessionId(),
				    message.getOptions(),
				    session.isEncrypted(),
				    message.getStructuredSet());
				session.message(sessionMessage);
				if (sessionMessage.isAbort()
				  || sessionMessage.isEnd()) {
				    sessionMap.remove(
				      new Integer(sessionMessage.getSessionId())
				    );
				}
			    }
			}
		    } else {
			if (message.isServiceUp()) {
			    serviceUp(message.getServiceId());
			} else {
			    if (message.isServiceDown()) {
				serviceDown(message.getServiceId());
			    } else {
				if (message.isKeepAlive()) {
				    // do nothing
				}
			    }
			}
		    }
		} catch (InvalidItemException ex) {
		    Log.sendTrace("LOG_WARNING"
		      ,getClass().getName(),"run"
		      ,"Closing link due to the following exception:\n"+ex
		    );
		    stop=true;
		} catch (IOException ex) {
		    synchronized(this) {
			stop=true;
		    }
		} catch (EncryptionException ex) {
		    Log.sendTrace("LOG_WARNING"
		      ,getClass().getName(),"run"
		      ,"Encryption error: "+ex.getMessage()
		    );
		    synchronized(this) {
			stop=true;
		    }
		}
	    }
	    readerThreadExited(this);
	}

	public synchronized boolean blockedOnRead() {
	    return blockedOnRead;
	}

	/**
	 * Deadline is two keep-alive intervals after the last read; with a 30000 ms interval and a
	 * read 10000 ms ago this gives 50000.
	 */
	public synchronized long
	millisUntilTimeout() {
	    return
	      lastReadMillis +
	      ((long)2) * OpenAccess.keepAliveIntervalMillis -
	      System.currentTimeMillis();
	}

	/**
	 * An interrupt does not end a blocked socket read, so the socket is closed as well.
	 */
	public synchronized void
	stopThread() {
	    stop = true;
	    this.interrupt();
	    try {socket.close();} catch (IOException ex) {}
	}

	/**
	 * The monitor calls this when the deadline passes while the reader is not blocked, so a slow
	 * message handler is not treated as a dead link.
	 */
	public synchronized void
	advanceTimeout() {
	    lastReadMillis = System.currentTimeMillis();
	}
    }


    /**
     * Other threads queue messages through write; this thread alone encodes them, writes them to
     * the socket and flushes.
     */
    private class Writer extends Thread {

	private Socket socket=null;
	private boolean stop=false;
	private DataOutputStream output=null;
	private Queue messageQueue=new Queue();
	private long lastSendMillis = System.currentTimeMillis();

        /**
         * If the output stream cannot be opened, stop is set, so run skips its loop and reports
         * its exit at once.
         */
        public Writer(Socket inSocket) {
            super("OpenAccess writer for link to "+Link.this.getAddress());
            setDaemon(true);
	    socket = inSocket;
	    try {
		output = new DataOutputStream(
		  new BufferedOutputStream(socket.getOutputStream()));
	    } catch (IOException ex) {
		stop = true;
	    }
        }

        public String getAddress() {
            return Link.this.getAddress();
        }

        public synchronized void write(Message message) {
            messageQueue.put(message);
            notify(); // in case we're waiting
        }

        @Override
        public void run() {
	    try {
		// Messages are moved to a local queue under the lock, so encoding and slow socket writes
		// happen without blocking callers of write.
		Queue workingQueue = new Queue();
		while (!stopped()) {
		    boolean wroteSomething = false;
		    synchronized(this) {
			Message message;
			message = (Message)messageQueue.get();
			while (message != null) {
			    workingQueue.put(message);
			    message = (Message)messageQueue.get();
			}
		    }
		    Message message = (Message)workingQueue.get();
		    while (message != null) {
			writeToSocket(message);
			wroteSomething = true;
			message = (Message)workingQueue.get();
		    }
		    // There is one flush per batch, and lastSendMillis moves only when something was
		    // actually sent.
		    if (wroteSomething) {
			lastSendMillis = System.currentTimeMillis();
			output.flush();
		    }
		    // Waits only if nothing new has arrived, for the time left until a keep-alive is due;
		    // with a 30000 ms interval and the last send 12000 ms ago it waits 18000 ms. write and
		    // stopThread wake it early.
		    synchronized(this) {
			if (messageQueue.count() == 0) {
			    try {
				int wtime = (int)
				  (lastSendMillis
				    + OpenAccess.keepAliveIntervalMillis
				    - System.currentTimeMillis());
				if (wtime > 0) wait(wtime);
			    } catch (InterruptedException ex) {}
			}
		    }
		    // The keep-alive only joins the queue here; it is sent on the next pass, which also
		    // refreshes lastSendMillis.
		    if (System.currentTimeMillis() - lastSendMillis >=
		      OpenAccess.keepAliveIntervalMillis) {
			this.write(new Message(Message.OAM_KEEP_ALIVE));
		    }
		}
	    } catch (IOException ex) {
	    } catch (EncryptionException ex) {
		Log.sendTrace("LOG_WARNING"
		  ,getClass().getName(),"run"
		  ,"Encryption error: "+ex.getMessage()
		);
	    }
	    writerThreadExited(this);
        }

        public synchronized void stopThread() {
            stop = true;
            notify(); // in case we're waiting
        }

	private synchronized boolean stopped() {
	    return stop;
	}

	/**
	  * Encodes the message and writes it to the output stream;
	  * a message that fails to encode is logged and discarded.
	  */
	private final void
	writeToSocket(Message message)
	throws IOException, EncryptionException {
	    // Once this side has adopted an option, its bit is set on every message it sends.
	    if (nagleDisable) {
		message.binOrOptions(nagleOption);
	    }
	    if (timeoutDisable) {
		message.binOrOptions(timeoutOption);
	    }
	    InvalidItemException encodeError = null;
	    try {
		message.encode();
	    } catch (InvalidItemException ex) {
		encodeError = ex;
	    }
	    // The trace is written even when encoding failed, so the discarded message still appears
	    // in the data dump.
	    if (!message.isKeepAlive()) {
		if (Log.traceEnabled("LOG_TRACE_OA_DATADUMP")) {
		    Log.sendTrace("LOG_TRACE_OA_DATADUMP"
		      ,getClass().getName(),"writeToSocket",">>> "
		      +((capabilities&OpenAccess.SDS_ENCODE_V1_BIT)!=0
			?"TXE1":"TX")+" to "+getAddress()+"\n"+message
		    );
		}
	    } else {
		if (Log.traceEnabled("LOG_TRACE_OA_KEEPALIVE")) {
		    Log.sendTrace("LOG_TRACE_OA_KEEPALIVE"
			,getClass().getName()
			,"writeToSocket"
			,">>> TX KEEPALIVE to "+getAddress()
		    );
		}
	    }
	    if (encodeError == null) {
		message.write(output);
	    } else {
		Log.sendTrace("LOG_WARNING"
		  ,getClass().getName(),"writeToSocket"
		  ,encodeError+"\nMESSAGE DISCARDED"
		);
	    }
	}
    }

    /**
     * Keeps readers sorted by time remaining, soonest first, and sleeps until the head reader's
     * deadline.
     */
    static class TimeoutMonitor extends Thread {

	FidLinkedList readers=new FidLinkedList();
	boolean stop=false;

	TimeoutMonitor() {
	    super("OpenAccess link timeout monitor");
	    setDaemon(true);
	}

	/**
	 * Scans back from the tail while the new reader expires sooner, then inserts after the
	 * stopping point. Given entries at 5000 and 9000 and a new one at 7000, it steps past 9000,
	 * stops at 5000 and inserts between them. The notify makes run recompute its wait, since the
	 * head may have changed.
	 */
	synchronized void
	addReader(Link.Reader reader) {
	    FidListIterator iterator=readers.tail();
	    boolean anythingLeft = ((Reader)iterator.current()) != null;
	    int mToT=(int)reader.millisUntilTimeout();
	    while (anythingLeft
	      && (mToT<((Reader)iterator.current()).millisUntilTimeout())) {
		anythingLeft = iterator.prev();
	    }
	    readers.addAfter(iterator,reader);
	    this.notify();
	}

	/**
	 * Linear search by identity from the head; a reader not in the list leaves it unchanged.
	 */
	synchronized void
	removeReader(Link.Reader reader) {
	    FidListIterator iterator = readers.head();
	    boolean anythingLeft = ((Reader)iterator.current()) != null;
	    while (anythingLeft && iterator.current() != reader) {
		anythingLeft = iterator.next();
	    }
	    if (iterator.current() == reader) {
		readers.removeAt(iterator);
	    }
	}

	synchronized void
	reAddReader(Link.Reader reader) {
	    removeReader(reader);
	    addReader(reader);
	}

	synchronized void stopThread() {
	    stop = true;
	    this.notify();
	}

	synchronized boolean stopped() {return stop;}

	/**
	 * Holds the monitor lock except while waiting. A reader past its deadline and blocked on read
	 * is stopped, which closes its socket; a busy one has its deadline pushed back and is
	 * reinserted.
	 */
	@Override
	public synchronized void run() {
	    while (!stopped()) {
		if (!readers.isEmpty()) {
		    Reader reader=((Reader)(readers.head().current()));
		    int mToT=(int)reader.millisUntilTimeout();
		    if (mToT>0) try {
			wait((long)mToT);
		    } catch (InterruptedException ex) {
		    } else {
			if (reader.blockedOnRead()) {
			    Log.sendTrace("LOG_WARNING",getClass().getName()
			      ,"run"
			      ,"Too long since last read - link down on "
			      +reader.getAddress()
			    );
			    reader.stopThread();
			    removeReader(reader);
			} else {
			    reader.advanceTimeout();
			    reAddReader(reader);
			}
		    }
		} else {
		    // An empty list sleeps until addReader or stopThread calls notify.
		    try { wait(); } catch (InterruptedException ex) {}
		}
	    }
	}
    }

    @Override
    public String
    toString() {
	return "Socket is "+socket+", reader is "+reader+", writer is "+writer
	  +", nextSessionId is "+nextSessionId;
    }

    /**
     * A null socket leaves the link idle until setSocket is called. A peer at the local host
     * address gets timeoutDisable.
     */
    Link(Socket inSocket) {
        synchronized(Link.class) {
            if (timeoutMonitor.stopped()==true) {
                timeoutMonitor = new TimeoutMonitor();
                timeoutMonitor.start();
            }
        }
	if (inSocket != null) {
	    nagleDisable = false;
	    try {
		if (InetAddress.getLocalHost().
		  equals(inSocket.getInetAddress())) {
		    timeoutDisable = true;
		}
	    } catch (UnknownHostException ex) {}
	    setSocket(inSocket);
	}
    }

    /**
     * Requires a socket; the thread names, traces and abort text all use this address.
     */
    String getAddress() {
	return socket.getInetAddress().toString()+":"+socket.getPort(); 
    }

    /**
     * Only the current reader triggers linkFailed; a reader already replaced by setSocket is just
     * taken out of the monitor.
     */
    synchronized void
    readerThreadExited(Reader inThread)
    {
	// Need to clear the reader and writer variables *before*
	// calling linkFailed as linkFailed can close the thread
	// without waiting for it to terminate
	timeoutMonitor.removeReader(inThread);
	if (inThread == reader) {
	    reader = null;
	    linkFailed();
        }
    }

    synchronized void
    writerThreadExited(Writer inThread)
    {
	if (inThread == writer) {
	    writer = null;
	    linkFailed();
        }
    }
 
     static void
     stopTimeoutMonitor() {
	 timeoutMonitor.stopThread();
     }

    /**
     * Setting stopped makes any later setSocket do nothing. linkStopped runs after the lock is
     * released.
     */
    void stop() {synchronized(this) {
	stopped=true;
	if (writer != null) writer.stopThread();
	if (reader != null) reader.stopThread();
    } linkStopped(); }

    synchronized boolean stopped() {return stopped;}

    /**
     * The old threads are stopped before the fields are replaced, so their exit callbacks no
     * longer match reader or writer and do not call linkFailed. The new reader is registered with
     * the monitor before either thread starts.
     */
    synchronized void
    setSocket(Socket inSocket)
    {
	if (stopped == false) {
	    socket = inSocket;
	    if (writer != null) writer.stopThread();
	    if (reader != null) reader.stopThread();
	    if (nagleDisable) {
		try {
		    socket.setTcpNoDelay(true);
		} catch (SocketException ex) {
		    Log.sendTrace("LOG_WARNING",getClass().getName(),"run"
		      ,ex);
		}
	    }
	    writer = new Writer(socket);
	    reader = new Reader(socket);
	    if (timeoutDisable == false) {
		timeoutMonitor.addReader(reader);
	    }
	    writer.start();
	    reader.start();
        }
    }

    abstract void serviceUp(int serviceId); // method for notification
    abstract void serviceDown(int serviceId); // method for notification

    abstract boolean newSession(Session session,SessionMessage sessionMessage);
	// method for notification and returns true if session should be
	// added to the sessionMap

    abstract void linkClosed(); // notification

    void linkStopped() {}
 
    /**
     * Reads writer once into a local, since an exit callback may null the field at any time. With
     * no writer, the message is dropped and the map is left as it is.
     */
    void
    write(SessionMessage sessionMessage) {
      	Writer currentWriter = writer;
      	if (currentWriter != null) {
	    currentWriter.write(new Message(sessionMessage, capabilities, encoder));
	    if (sessionMessage.isAbort() || sessionMessage.isEnd()) {
		sessionMap.remove(new Integer(sessionMessage.getSessionId()));
	    }
	}
    }

    void
    write(Message message) {writer.write(message);}

    /**
     * Ids start at 1 and are not reset when the link fails.
     */
    synchronized int
    getNextSessionId(Session session) {
	int retVal = nextSessionId++;
	sessionMap.put(new Integer(retVal), session);
	return retVal;
    }

    synchronized void
    reAddReader(Link.Reader reader)
    {
	timeoutMonitor.reAddReader(reader);
    }
    synchronized void
    removeReader(Link.Reader reader)
    {
	timeoutMonitor.removeReader(reader);
    }


    /**
     * Without the encode bit, any existing encoder and decoder are kept.
     */
    void
    setCapabilities(long capabilities)
    {
	this.capabilities = capabilities;
	if ((this.capabilities&OpenAccess.SDS_ENCODE_V1_BIT)!=0) {
	    encoder = new StringEncoder();
	    decoder = new StringEncoder();
	}
    }
    
    /**
     * Runs once per exiting thread. With reader and writer still set, the reader's exit stops the
     * writer; the writer's exit then finds both null and takes the cleanup branch.
     */
    private synchronized void
    linkFailed()
    {
	if (reader != null) {
	    reader.stopThread();
	} else if (writer != null) {
	    writer.stopThread();
	} else {
	    linkClosed();
	    // Every session in the map receives a synthetic OAM_ABORT carrying ABORT_TEXT and marked
	    // not encrypted; the map is then replaced with an empty one.
	    Enumeration sessions = sessionMap.elements();
	    StructuredSet structuredSet = new StructuredSet();
	    structuredSet.add("ABORT_TEXT"
	      ,"Internally generated abort due to failure of link to "
	      +getAddress());
	    while (sessions.hasMoreElements()) {
		Session session = (Session)sessions.nextElement();
		session.message(
		  new SessionMessage(Message.OAM_ABORT
		    ,session.getServiceId()
		    ,session.getSessionId()
		    ,session.getOptions()
		    ,false
		    ,structuredSet
		  )
		);
	    }
	    sessionMap = new Hashtable<Integer, Session>();
	    capabilities = 0;
	    encoder = null;
	    decoder = null;
	    try {socket.close();} catch (IOException ex) {}
	}
    }
}
