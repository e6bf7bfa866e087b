/*
 * Runs sessions within one JVM. TestServer answers INF_REQSVR, and a Server created here answers
 * INF_ETH: it echoes each session's first message and records later messages in serverSide. A
 * short keepalive interval is set first, so the idle test can run in about a second and a half.
 * The tests cover a sync request and reply, service up and down events, sessions ended by the
 * server or aborted by the client, refusal of unknown or unset services, and a Link whose blocked
 * reader is stopped.
 */
package com.lantevex.inf.oa;

import static org.junit.Assert.*;

import com.lantevex.inf.utl.StructuredSet;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions against oa.TestServer (INF_REQSVR) and a Server of its own (INF_ETH). */
public class SessionTest {

    static Server server;
    /**
     * Filled only by the listeners added to sessions that the INF_ETH server accepts. The abort
     * check reads it.
     */
    static final BlockingQueue<SessionMessage> serverSide = new LinkedBlockingQueue<SessionMessage>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Set before initialise and before any link exists, so the 1500 ms sleep below spans
        // several 300 ms intervals.
        OpenAccess.keepAliveIntervalMillis = 300;
        OpenAccess.initialise();
        new TestServer();
        // INF_ETH: "END" ends the session with the reply, anything else is echoed;
        // every later message on the session is recorded.
        server = new Server("INF_ETH");
        server.addNewSessionListener(new NewSessionListener() {
            public void newSession(NewSessionEvent event) {
                Session session = event.getSession();
                StructuredSet set = event.getSessionMessage().getStructuredSet();
                session.addSessionListener(new SessionListener() {
                    public void sessionData(SessionEvent e) {
                        serverSide.add(e.getSessionMessage());
                    }
                });
                session.write(set, "END".equals(set.get("TEXT")));
            }
        });
    }

    static StructuredSet request(String text) {
        StructuredSet set = new StructuredSet();
        set.add("MESSAGE_TYPE", "ECHO");
        set.add("TEXT", text);
        return set;
    }

    @Test
    public void syncSessionGetsTheEchoAndTheLinkOutlivesIdleTime() throws Exception {
        SyncSession session = new SyncSession("INF_REQSVR");
        assertTrue(session.write(request("Hello")));
        SessionMessage reply = session.read(5000);
        assertTrue(reply.isData());
        assertEquals("Hello", reply.getStructuredSet().get("TEXT"));

        // Keepalives every 300 ms hold the link up past two intervals of silence.
        Link link = OpenAccess.getLink("INF_REQSVR");
        // 1500 ms is five keepalive intervals. assertSame shows the same Link object is still
        // registered, so the link was not dropped and remade.
        Thread.sleep(1500);
        assertSame(link, OpenAccess.getLink("INF_REQSVR"));
        // TestServer echoes only the first message of each session.
        SyncSession again = new SyncSession("INF_REQSVR");
        assertTrue(again.write(request("Again")));
        assertEquals("Again", again.read(5000).getStructuredSet().get("TEXT"));
    }

    @Test
    public void serviceListenerSeesUpAndDownAndSessionsEndAndAbort() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final BlockingQueue<SessionMessage> replies = new LinkedBlockingQueue<SessionMessage>();
        SessionListener collect = new SessionListener() {
            public void sessionData(SessionEvent e) {
                replies.add(e.getSessionMessage());
            }
        };
        Session first = new Session("INF_ETH", null, collect, new ServiceListener() {
            public void serviceUp(ServiceEvent e) {
                events.add("up " + e.getService());
            }
            public void serviceDown(ServiceEvent e) {
                events.add("down " + e.getService());
            }
        });
        OpenAccess.contactService("INF_ETH");
        // The service is not up yet, so write returns false rather than throwing.
        assertFalse("no link before the service is up", first.write(request("early")));
        // Bringing the server up is what makes the listener on first see serviceUp.
        server.setServiceUp(true);
        assertEquals("up INF_ETH", events.poll(5, TimeUnit.SECONDS));

        // The server ends the session with its reply.
        assertTrue(first.write(request("END")));
        SessionMessage reply = replies.poll(5, TimeUnit.SECONDS);
        assertTrue(reply.isEnd());
        // Once the end message arrives the session is ended, so any later write throws
        // SessionNotActiveException.
        assertTrue(first.ended());
        try {
            first.write(request("late"));
            fail("a write to an ended session must throw");
        } catch (SessionNotActiveException expected) {
        }

        // The client aborts; the server side sees the abort and its text.
        Session second = new Session("INF_ETH", null, collect, null);
        assertTrue(second.write(request("Hi")));
        assertTrue(replies.poll(5, TimeUnit.SECONDS).isData());
        second.abort("done here");
        SessionMessage abort = serverSide.poll(5, TimeUnit.SECONDS);
        assertTrue(abort.isAbort());
        assertEquals("done here", abort.getStructuredSet().get("ABORT_TEXT"));

        // Taking the server down fires serviceDown on the same listener, and isServiceUp then
        // reports false.
        server.setServiceUp(false);
        assertEquals("down INF_ETH", events.poll(5, TimeUnit.SECONDS));
        assertFalse(OpenAccess.isServiceUp("INF_ETH"));
    }

    @Test
    public void unknownServiceIsRefused() throws Exception {
        // Three ways of reaching an unknown or unset service each throw their own exception: a
        // Session with an unknown name, a write on a Session made without a service, and a local
        // port lookup.
        try {
            new Session("NO_SUCH_SERVICE");
            fail();
        } catch (NoSuchServiceException expected) {
        }
        try {
            new Session().write(request("x"));
            fail();
        } catch (ServiceNotSetException expected) {
        }
        try {
            OpenAccess.getLocalPort("NO_SUCH_SERVICE");
            fail();
        } catch (NoSuchServiceException expected) {
        }
    }

    @Test
    public void stoppingAReaderBlockedInAReadTakesTheLinkDown() throws Exception {
        // Makes a socket pair on an ephemeral port. The accepted side never writes, so the Link's
        // reader blocks in its read.
        ServerSocket listener = new ServerSocket(0);
        Socket socket = new Socket("localhost", listener.getLocalPort());
        Socket silentPeer = listener.accept();
        final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
        // The anonymous Link overrides its callbacks so that only linkClosed does anything,
        // recording that the link went down.
        Link link = new Link(socket) {
            void serviceUp(int serviceId) {}
            void serviceDown(int serviceId) {}
            boolean newSession(Session session, SessionMessage sessionMessage) { return false; }
            void linkClosed() { closed.add("closed"); }
        };
        // Waits until the reader reports that it is blocked, then waits a little longer so it sits
        // in the read before being stopped.
        while (!link.reader.blockedOnRead()) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // As the timeout monitor does with an overdue reader.
        link.reader.stopThread();
        assertEquals("closed", closed.poll(5, TimeUnit.SECONDS));
        // The silent peer and the listener are closed only after the link has reported closed.
        silentPeer.close();
        listener.close();
    }
}
