/*
 * Turns on the SDS_ENCODE_V1 local capability through a system property before initialise, then
 * starts TestServer in this JVM. The test sends it a set holding strings, a repeated string value,
 * a timestamp-shaped string, ints, doubles, a byte, a byte array, repeating fields and nested
 * rows. Each pass compares the text of the echoed set with what was sent, and the last check reads
 * the capability bits held by the INF_REQSVR link.
 */
package com.lantevex.inf.oa;

import static org.junit.Assert.*;

import com.lantevex.inf.utl.StructuredSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDS_ENCODE_V1 capability on a local link: every field type crosses the SDSE encoder. */
public class SdseSessionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("com.lantevex.FID_DEFAULT_LOCAL_CAPABILITIES", "SDS_ENCODE_V1");
        OpenAccess.initialise();
        new TestServer();
    }

    static StructuredSet richSet() {
        StructuredSet set = new StructuredSet();
        set.add("MESSAGE_TYPE", "ECHO");
        // Two fields share one string value, so the encoder meets the same string twice in one
        // message.
        set.add("TOKEN", "repeated string");
        set.add("OTHER", "repeated string");
        set.add("ONE", "x");
        // The trailing space is kept, and the round-trip check needs it back unchanged.
        set.add("WHEN", "20261217 10:15:30.123456 +0130 ");
        set.add("COUNT", Integer.valueOf(-70000));
        set.add("SMALL", Integer.valueOf(5));
        set.add("PRICE", Double.valueOf(123.456));
        set.add("WHOLE", Double.valueOf(2500.0));
        set.add("SIDE", Byte.valueOf((byte) 'B'));
        set.add("DATA", new byte[] {1, 2, 3, (byte) 200});
        set.addRepeating("NAMES", "first");
        set.addRepeating("NAMES", "second");
        set.addRepeating("NUMBERS", Integer.valueOf(7));
        set.addRepeating("NUMBERS", Integer.valueOf(8));
        // Row 1 is added before row 0, so the nested rows are sent out of index order.
        set.add("ROW[1].INNER.DEEP", "nested");
        set.add("ROW[0].ROW_REF", Integer.valueOf(1));
        return set;
    }

    @Test
    public void everyFieldTypeSurvivesTheEncoderTwice() throws Exception {
        // The second session reuses the link's string tokens that the first one set up.
        for (int i = 0; i < 2; ++i) {
            SyncSession session = new SyncSession("INF_REQSVR");
            StructuredSet sent = richSet();
            assertTrue(session.write(sent));
            SessionMessage reply = session.read(5000);
            assertEquals(sent.toString(), reply.getStructuredSet().toString());
        }
        // Reads the capabilities field of the link that both sessions used.
        assertEquals(4L, OpenAccess.getLink("INF_REQSVR").capabilities);
    }
}
