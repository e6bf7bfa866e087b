/*
 * Stand-in for a datastream service (INF_RDS) that oae.RdsSession reads: a small working
 * replacement. The streams and their messages come from the data file stubs/datastream.
 * DS_LOGON resumes after the given DATASTREAM_REF, less REWIND_COUNT messages; messages go
 * out in batches of MAX_COUNT, the last of a full batch with MORE 2 while more wait, and
 * DS_MORE asks for the next batch. logoffAll() sends DS_LOGOFF_REQUEST on every open stream.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DataStream implements NewSessionListener {

    private final Map<String, List<StructuredSet>> streams = new LinkedHashMap<String, List<StructuredSet>>();
    private final Vector<Session> open = new Vector<Session>();

    /** The data file is '|'-separated: a header of field names, the first DATASTREAM_NAME, then one message a line. */
    public DataStream(String dataFile) throws Exception {
        List<String[]> table = StandIns.readTable(dataFile, "\\s*\\|\\s*");
        String[] header = table.get(0);
        for (String[] row : table.subList(1, table.size())) {
            StructuredSet message = new StructuredSet();
            message.add("MESSAGE_TYPE", "DS_MESSAGE");
            for (int col = 1; col < header.length; ++col) {
                Object value = StandIns.value(row[col]);
                if (value instanceof Double && !header[col].equals("DATASTREAM_REF")) {
                    message.add(header[col], (Double) value);
                } else {
                    message.add(header[col], row[col]);
                }
            }
            if (!streams.containsKey(row[0])) {
                streams.put(row[0], new Vector<StructuredSet>());
            }
            streams.get(row[0]).add(message);
        }
    }

    public void newSession(NewSessionEvent event) {
        final Session session = event.getSession();
        StructuredSet logon = event.getSessionMessage().getStructuredSet();
        final List<StructuredSet> messages = streams.get(logon.get("DATASTREAM_NAME"));
        StructuredSet reply = new StructuredSet();
        if (messages == null) {
            reply.add("MESSAGE_TYPE", "DS_NACK");
            reply.add("ERROR_CODE", Integer.valueOf(1));
            reply.add("ERROR_TEXT", "Unknown datastream " + logon.get("DATASTREAM_NAME"));
            session.write(reply, true);
            return;
        }
        int after = -1;
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i).get("DATASTREAM_REF").equals(logon.get("DATASTREAM_REF"))) {
                after = i;
            }
        }
        int rewind = Math.min(Math.max(0, (Integer) logon.get("REWIND_COUNT")), after + 1);
        final int maxCount = Math.max(1, (Integer) logon.get("MAX_COUNT"));
        final int[] next = {after + 1 - rewind};
        reply.add("MESSAGE_TYPE", "DS_ACK");
        reply.add("REWIND_COUNT", Integer.valueOf(rewind));
        session.addSessionListener(new SessionListener() {
            public void sessionData(SessionEvent e) {
                StructuredSet message = e.getSessionMessage().getStructuredSet();
                if (e.getSessionMessage().isEnd() || e.getSessionMessage().isAbort()) {
                    open.remove(session);
                    System.out.println("Datastream closed at " + (message == null ? null : message.get("DATASTREAM_REF")));
                } else if ("DS_MORE".equals(message.get("MESSAGE_TYPE"))) {
                    sendBatch(session, messages, next, maxCount);
                }
            }
        });
        session.write(reply);
        open.add(session);
        sendBatch(session, messages, next, maxCount);
    }

    private synchronized void sendBatch(Session session, List<StructuredSet> messages, int[] next, int maxCount) {
        for (int sent = 0; sent < maxCount && next[0] < messages.size(); ++sent, ++next[0]) {
            StructuredSet message = messages.get(next[0]).copy();
            if (sent == maxCount - 1 && next[0] + 1 < messages.size()) {
                message.add("MORE", Integer.valueOf(2));
            }
            session.write(message);
        }
    }

    /** Asks every open stream's client to log off; returns how many were asked. */
    public int logoffAll() {
        return StandIns.requestLogoff(open, "DS_LOGOFF_REQUEST");
    }
}
