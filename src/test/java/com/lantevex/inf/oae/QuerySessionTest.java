/*
 * Tests QuerySession against two servers started in this JVM. The example SimpleServer runs on
 * INF_TIME in a daemon thread, and a Server on INF_REQSVR hands out rows in pages. The paging
 * server keeps a counter for each session in a one-element array. It sends the first page as the
 * QUERY_ACK and a further page on each QUERY_MORE, and it ends the session with the page that
 * passes row 5. The tests cover a snapshot, an amended real-time query, a NACK for an unknown name
 * and a client reading all five rows across pages.
 */
package com.lantevex.inf.oae;

import static org.junit.Assert.*;

import com.lantevex.inf.examples.SimpleServer;
import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.Server;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** QuerySession against examples.SimpleServer (INF_TIME), and MORE 2 paging against a paging server. */
public class QuerySessionTest {

    @BeforeClass
    public static void startServers() throws Exception {
        OpenAccess.initialise();
        final SimpleServer simple = new SimpleServer("INF_TIME");
        Thread loop = new Thread() {
            public void run() {
                // mainLoop runs in its own daemon thread, so it neither blocks setup nor keeps the
                // JVM alive.
                simple.mainLoop();
            }
        };
        loop.setDaemon(true);
        loop.start();

        // Pages of two rows: MORE 2 until the fifth row, then MORE 0 and the end.
        Server paging = new Server("INF_REQSVR");
        paging.addNewSessionListener(new NewSessionListener() {
            public void newSession(NewSessionEvent event) {
                final Session session = event.getSession();
                // A one-element array lets the anonymous listener advance the counter. Each
                // session gets its own, starting at row 1.
                final int[] next = {1};
                session.addSessionListener(new SessionListener() {
                    public void sessionData(SessionEvent e) {
                        if ("QUERY_MORE".equals(e.getSessionMessage().getStructuredSet().get("MESSAGE_TYPE"))) {
                            page(session, "QUERY_UPDATE", next);
                        }
                    }
                });
                page(session, "QUERY_ACK", next);
            }
        });
        paging.setServiceUp(true);
    }

    static void page(Session session, String type, int[] next) {
        StructuredSet set = new StructuredSet();
        set.add("MESSAGE_TYPE", type);
        // Adds at most two rows and stops after row 5. With next starting at 1, the ACK carries
        // rows 1 and 2 with MORE 2, and the first MORE brings rows 3 and 4. The second MORE brings
        // row 5 alone, leaving next at 6, so MORE is 0 and the session ends.
        for (int i = 0; i < 2 && next[0] <= 5; ++i, ++next[0]) {
            set.add("ROW[" + i + "].ROW_REF", Integer.valueOf(next[0]));
        }
        boolean last = next[0] > 5;
        set.add("MORE", Integer.valueOf(last ? 0 : 2));
        session.write(set, last);
    }

    @Test
    public void snapshotGivesOneRowAndCompletes() throws Exception {
        QuerySession query = new QuerySession("INF_TIME");
        assertEquals(QuerySession.QUERY_ACK,
            query.start("TIME_T", "QUERY_SNAPSHOT", "tester", 10, "mine", false, null, null, null));
        QueryRow row = query.getRow(2000);
        assertEquals("ROW", row.rowType());
        assertEquals(Integer.valueOf(1), row.row().get("ROW_REF"));
        // CURRENT_TIME_T is compared with this clock in seconds, allowing up to 5 s of difference.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertTrue(Math.abs(now - ((Integer) row.row().get("CURRENT_TIME_T")).intValue()) < 5);
        // Nothing follows the one snapshot row, so getRow returns null after its wait and complete
        // is true.
        assertNull(query.getRow(500));
        assertTrue(query.complete());
    }

    @Test
    public void realTimeQueryIsAmended() throws Exception {
        QuerySession query = new QuerySession("INF_TIME");
        assertEquals(QuerySession.QUERY_ACK,
            query.start("TIME_T", "QUERY_REAL_TIME", "tester", 10, null, false, null, null, null));
        QueryRow first = query.getRow(2000);
        assertEquals("ROW", first.rowType());
        // Waits up to 8 s for the next message, which is an AMENDED row for ROW_REF 1 rather than
        // a new row.
        QueryRow update = query.getRow(8000);
        assertEquals("AMENDED", update.rowType());
        assertEquals(Integer.valueOf(1), update.row().get("ROW_REF"));
        query.abort();
    }

    @Test
    public void unknownQueryNameIsNacked() throws Exception {
        QuerySession query = new QuerySession("INF_TIME");
        assertEquals(QuerySession.QUERY_NACK,
            query.start("NO_SUCH_QUERY", "QUERY_SNAPSHOT", "tester", 10, null, false, null, null, null));
        assertEquals(100, query.getErrorCode());
        assertEquals("Invalid query name", query.getErrorText());
    }

    @Test
    public void moreTwoFetchesEveryPage() throws Exception {
        QuerySession query = new QuerySession("INF_REQSVR");
        assertEquals(QuerySession.QUERY_ACK,
            query.start("PAGES", "QUERY_SNAPSHOT", "tester", 2, null, false, new String[] {"ROW_REF"}, null, null));
        for (int ref = 1; ref <= 5; ++ref) {
            QueryRow row = query.getRow(3000);
            assertNotNull("row " + ref, row);
            assertEquals(Integer.valueOf(ref), row.row().get("ROW_REF"));
        }
        assertNull(query.getRow(500));
        assertTrue(query.complete());
    }
}
