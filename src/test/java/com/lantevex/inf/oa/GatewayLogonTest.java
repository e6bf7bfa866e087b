package com.lantevex.inf.oa;

import static org.junit.Assert.*;

import com.lantevex.inf.StandInProcess;
import com.lantevex.inf.utl.StructuredSet;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logon through the gateway stand-in (another JVM), password changes, logoff, revocation, FW_OPUB. */
public class GatewayLogonTest {

    static StandInProcess standIns;
    /**
     * Static because the listener is added once in BeforeClass. Only the revocation test reads it.
     */
    static final BlockingQueue<LogonEvent> revoked = new LinkedBlockingQueue<LogonEvent>();

    @BeforeClass
    public static void start() throws Exception {
        standIns = new StandInProcess();
        // Added before initialise, so it is in place before any test logs on.
        OpenAccess.addLogonListener(new LogonListener() {
            public void logonRevoked(LogonEvent event) {
                revoked.add(event);
            }
        });
        OpenAccess.initialise(1000, new String[] {"localhost:16000"}, "testgroup", "GatewayLogonTest");
    }

    @After
    public void logoff() {
        // Runs after every test, so the next test's logon starts from a logged-off state.
        OpenAccess.logoff(2000);
    }

    @AfterClass
    public static void stop() throws Exception {
        standIns.stop();
    }

    @Test
    public void wrongPasswordOrUserIsRefused() throws Exception {
        // A known user with a wrong password and an unknown user get the same message, and neither
        // leaves a user name set.
        for (String user : new String[] {"trader2", "nobody"}) {
            try {
                OpenAccess.logon(user, "wrong99", 5000);
                fail("logon of " + user + " must fail");
            } catch (OAException expected) {
                assertEquals("Invalid user name or password", expected.getMessage());
            }
            assertNull(OpenAccess.getUserName());
        }
    }

    @Test
    public void flaggedUserChangesPasswordWithinTheRules() throws Exception {
        OpenAccess.logon("newuser", "change123", 5000);
        assertEquals("newuser", OpenAccess.getUserName());
        assertTrue(OpenAccess.passwordChangeRequired());

        // Each row holds the old password, the new password and the expected refusal text. The
        // rows check the mix of letters and digits, the minimum length and a wrong old password.
        String[][] refusals = {
            {"change123", "letters", "Passwords must contain a mix of alphabetic and numeric characters"},
            {"change123", "ab1", "Passwords must be at least 6 characters long"},
            {"wrong123", "renewed42", "The old password is wrong"},
        };
        for (String[] refusal : refusals) {
            try {
                OpenAccess.changePassword(refusal[0], refusal[1], 10000);
                fail("the change to " + refusal[1] + " must be refused");
            } catch (OAException expected) {
                assertEquals(refusal[2], expected.getMessage());
            }
        }
        // passwordChangeRequired goes false only once a change succeeds. The later logons show
        // that the old password is refused and the new one works with no further change flag.
        OpenAccess.changePassword("change123", "renewed42", 10000);
        assertFalse(OpenAccess.passwordChangeRequired());
        OpenAccess.logoff(2000);
        assertNull(OpenAccess.getUserName());

        try {
            OpenAccess.logon("newuser", "change123", 5000);
            fail("the old password no longer logs on");
        } catch (OAException expected) {
        }
        OpenAccess.logon("newuser", "renewed42", 5000);
        assertFalse(OpenAccess.passwordChangeRequired());
    }

    /**
     * Opens an FW_OPUB session for trader1 on one subject and asks for two columns. write
     * returning true only means the open was sent; the caller reads the ACK or NACK itself.
     */
    static SyncSession subscribe(String subject) throws Exception {
        SyncSession session = new SyncSession("FW_OPUB");
        StructuredSet open = new StructuredSet();
        open.add("MESSAGE_TYPE", "PUB_OPEN");
        open.add("USER_NAME", "trader1");
        open.add("SUBJECT_NAME", subject);
        open.addRepeating("COLUMN_NAMES", "m_BID");
        open.addRepeating("COLUMN_NAMES", "m_LAST_CLOSE");
        assertTrue(session.write(open));
        return session;
    }

    @Test
    public void subscriptionGetsRowThenAmendedAndUnknownSubjectIsNacked() throws Exception {
        OpenAccess.logon("trader1", "alpha123", 5000);
        SyncSession first = subscribe("RYB.L");
        SyncSession second = subscribe("VOD.L");
        for (SyncSession session : new SyncSession[] {first, second}) {
            // Each session's first reply is a PUB_ACK holding the requested columns under ROW as
            // doubles.
            StructuredSet ack = session.read(5000).getStructuredSet();
            assertEquals("PUB_ACK", ack.get("MESSAGE_TYPE"));
            assertTrue(ack.get("ROW.m_BID") instanceof Double);
            assertTrue(ack.get("ROW.m_LAST_CLOSE") instanceof Double);
        }
        // The next message on the first session is an update that carries changed columns under
        // AMENDED rather than ROW.
        StructuredSet update = first.read(5000).getStructuredSet();
        assertEquals("PUB_UPDATE", update.get("MESSAGE_TYPE"));
        assertTrue(update.get("AMENDED.m_BID") instanceof Double);
        assertNull("a fixed column does not move", update.get("AMENDED.m_LAST_CLOSE"));

        SessionMessage nack = subscribe("NOPE.L").read(5000);
        // A NACK ends the session, so isEnd is true on the one message read.
        assertTrue(nack.isEnd());
        assertEquals("PUB_NACK", nack.getStructuredSet().get("MESSAGE_TYPE"));
        assertEquals("Unknown subject NOPE.L", nack.getStructuredSet().get("ERROR_TEXT"));
    }

    @Test
    public void revocationReachesTheLogonListener() throws Exception {
        OpenAccess.logon("trader2", "bravo456", 5000);
        standIns.command("revoke trader2");
        LogonEvent event = revoked.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("trader2", event.getUserName());
        assertTrue(event.getReasonText().contains("revoked"));
        // Revocation also clears the logged-on user.
        assertNull(OpenAccess.getUserName());
    }
}
