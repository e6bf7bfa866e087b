/*
 * Stand-in for a publication service (FW_OPUB market data, OMAR_DS_PUB orders): a small
 * working replacement. Subjects and their values come from a data file; the columns marked
 * with '*' move once a second and every open subscription gets the changes as PUB_UPDATE.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class Publisher extends Thread implements NewSessionListener {

    private final Map<String, Map<String, Object>> subjects = new LinkedHashMap<String, Map<String, Object>>();
    private final List<String> moving = new Vector<String>();
    private final Set<String> fixed = new HashSet<String>();
    private final Hashtable<Session, Subscription> subscriptions = new Hashtable<Session, Subscription>();
    private final Random random = new Random();

    private static class Subscription {
        String subject;
        String[] columns;
    }

    /**
     * The data file is '|'-separated: a header "SUBJECT | column | *moving column ...", then
     * one line a subject. A value that reads as a number is a Double, any other a String; a
     * value written "=value" stays as it is in a moving column.
     */
    public Publisher(String dataFile) throws Exception {
        super("Publisher for " + dataFile);
        setDaemon(true);
        List<String[]> table = StandIns.readTable(dataFile, "\\s*\\|\\s*");
        String[] header = table.get(0);
        for (int row = 1; row < table.size(); ++row) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (int col = 1; col < header.length; ++col) {
                String name = header[col].replace("*", "");
                String text = table.get(row)[col];
                if (text.startsWith("=")) {
                    text = text.substring(1);
                    fixed.add(table.get(row)[0] + "|" + name);
                }
                values.put(name, StandIns.value(text));
                if (row == 1 && header[col].startsWith("*")) {
                    moving.add(name);
                }
            }
            subjects.put(table.get(row)[0], values);
        }
    }

    public synchronized Iterable<String> subjectNames() {
        return new Vector<String>(subjects.keySet());
    }

    public void newSession(NewSessionEvent event) {
        Session session = event.getSession();
        StructuredSet open = event.getSessionMessage().getStructuredSet();
        Subscription subscription = new Subscription();
        subscription.subject = (String) open.get("SUBJECT_NAME");
        Object columns = open.get("COLUMN_NAMES");
        subscription.columns = (columns instanceof String[]) ? (String[]) columns : new String[0];

        StructuredSet reply = new StructuredSet();
        if (!"PUB_OPEN".equals(open.get("MESSAGE_TYPE"))) {
            session.abort("Expected PUB_OPEN");
            return;
        }
        synchronized (this) {
            Map<String, Object> values = subjects.get(subscription.subject);
            if (values == null) {
                reply.add("MESSAGE_TYPE", "PUB_NACK");
                reply.add("ERROR_TEXT", "Unknown subject " + subscription.subject);
                session.write(reply, true);
                return;
            }
            reply.add("MESSAGE_TYPE", "PUB_ACK");
            reply.add("ROW", row(values, subscription.columns, null));
            session.addSessionListener(new SessionListener() {
                public void sessionData(SessionEvent e) {
                    if (e.getSessionMessage().isEnd() || e.getSessionMessage().isAbort()) {
                        subscriptions.remove(e.getSession());
                    }
                }
            });
            session.write(reply);
            subscriptions.put(session, subscription);
        }
    }

    /** The requested columns of a subject, or only those among them in changed when that is given. */
    private static StructuredSet row(Map<String, Object> values, String[] columns, List<String> changed) {
        StructuredSet row = new StructuredSet();
        for (String column : columns) {
            Object value = values.get(column);
            if (changed != null && !changed.contains(column)) {
                continue;
            } else if (value instanceof Double) {
                row.add(column, (Double) value);
            } else if (value instanceof String) {
                row.add(column, (String) value);
            }
        }
        return row;
    }

    /** Once a second every subject's moving columns change: volumes grow, prices take one small step together. */
    public void run() {
        while (!moving.isEmpty()) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                for (Map.Entry<String, Map<String, Object>> subject : subjects.entrySet()) {
                    move(subject.getKey(), subject.getValue());
                    for (Map.Entry<Session, Subscription> entry : subscriptions.entrySet()) {
                        if (entry.getValue().subject.equals(subject.getKey())) {
                            StructuredSet update = new StructuredSet();
                            update.add("MESSAGE_TYPE", "PUB_UPDATE");
                            update.add("AMENDED", row(subject.getValue(), entry.getValue().columns, moving));
                            entry.getKey().write(update);
                        }
                    }
                }
            }
        }
    }

    private void move(String subject, Map<String, Object> values) {
        double step = (random.nextInt(11) - 5) / 1000.0;
        for (String column : moving) {
            Object value = values.get(column);
            if (value instanceof Double && !fixed.contains(subject + "|" + column)) {
                double number = (Double) value;
                number += column.contains("VOL") ? 100 * (1 + random.nextInt(5)) : number * step;
                values.put(column, Double.valueOf(Math.round(number * 100) / 100.0));
            }
        }
    }
}
