package com.lantevex.inf.oae;

import static org.junit.Assert.*;

import com.lantevex.inf.StandInProcess;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.TestSyncSession;
import com.lantevex.inf.utl.StructuredSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RdsSession against the datastream stand-in, and oa.TestSyncSession against the trade entry stand-in. */
public class RdsSessionTest {

    static StandInProcess standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = new StandInProcess();
        OpenAccess.initialise();
    }

    @AfterClass
    public static void stop() throws Exception {
        standIns.stop();
    }

    static String refs(RdsSession stream, int count) throws Exception {
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            // Each message must arrive within 5 s and be a DS_MESSAGE. The refs are joined with
            // spaces, and the trailing space is trimmed.
            StructuredSet message = stream.getMessage(5000);
            assertEquals("DS_MESSAGE", message.get("MESSAGE_TYPE"));
            refs.append(message.get("DATASTREAM_REF")).append(' ');
        }
        return refs.toString().trim();
    }

    @Test
    public void messagesArriveInOrderAcrossBatchesUntilTheLogoffRequest() throws Exception {
        RdsSession stream = new RdsSession("INF_RDS");
        assertEquals(RdsSession.DS_ACK, stream.logon("tester", "TRADES", "", 3, 0, 1));
        assertEquals(0, stream.getDsAckRewindCount());
        assertEquals("T0001 T0002 T0003 T0004 T0005 T0006 T0007 T0008 T0009 T0010", refs(stream, 10));
        assertNull(stream.getMessage(500));

        standIns.command("dslogoff");
        assertNull(stream.getMessage(5000));
        assertTrue(stream.receiveLogoffRequest());
        standIns.waitFor("Datastream closed at T0010");
    }

    @Test
    public void logonResumesAfterAReferenceWithARewind() throws Exception {
        RdsSession stream = new RdsSession("INF_RDS");
        // The logon names T0006 and the ack reports a rewind of 2. The first message is T0005, so
        // delivery starts before the named reference.
        assertEquals(RdsSession.DS_ACK, stream.logon("tester", "TRADES", "T0006", 2, 2, 1));
        assertEquals(2, stream.getDsAckRewindCount());
        assertEquals("T0005 T0006 T0007 T0008", refs(stream, 4));
        stream.sendLogoff("T0008");
        standIns.waitFor("Datastream closed at T0008");
    }

    @Test
    public void unknownStreamIsNacked() throws Exception {
        RdsSession stream = new RdsSession("INF_RDS");
        assertEquals(RdsSession.DS_NACK, stream.logon("tester", "NO_SUCH", "", 3, 0, 1));
        assertEquals(1, stream.getErrorCode());
        assertEquals("Unknown datastream NO_SUCH", stream.getErrorText());
    }

    @Test
    public void testSyncSessionPrintsTheTradeReply() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped for a buffer and restored in finally, so a failure in main cannot
        // leave the test JVM printing into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            TestSyncSession.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString();
        // Matches lines in the printed reply: the ack type, a trade id beginning with T0, and the
        // instrument and volume nested under TRADE.
        assertTrue(printed, printed.contains("MESSAGE_TYPE.s = \"TXN_TRADE_ENTRY_ACK\""));
        assertTrue(printed.contains("TRADE_ID.s = \"T0"));
        assertTrue(printed.contains("TRADE.INSTRUMENT_ID.s = \"RYBOO\""));
        assertTrue(printed.contains("TRADE.VOLUME.f64 = 2500.0"));
    }
}
