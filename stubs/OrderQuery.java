/*
 * Stand-in for the order query service (OMAR_DS2_QRY): a small working replacement. The
 * real-time query ALL_ORDERS answers with one row a subject of the order publisher, each
 * with a ROW_REF and the subject in the requested column j_ORDER_DETAILS; the session stays
 * open. Any other query name is refused with QUERY_NACK.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.utl.StructuredSet;

public class OrderQuery implements NewSessionListener {

    private final Publisher orders;

    public OrderQuery(Publisher orders) {
        this.orders = orders;
    }

    public void newSession(NewSessionEvent event) {
        Session session = event.getSession();
        StructuredSet query = event.getSessionMessage().getStructuredSet();
        StructuredSet reply = new StructuredSet();
        if (!"ALL_ORDERS".equals(query.get("QUERY_NAME"))) {
            reply.add("MESSAGE_TYPE", "QUERY_NACK");
            reply.add("ERROR_CODE", Integer.valueOf(100));
            reply.add("ERROR_TEXT", "Unknown query " + query.get("QUERY_NAME"));
            session.write(reply, true);
            return;
        }
        reply.add("MESSAGE_TYPE", "QUERY_ACK");
        reply.add("MORE", Integer.valueOf(0));
        int row = 0;
        for (String subject : orders.subjectNames()) {
            reply.add("ROW[" + row + "].ROW_REF", String.valueOf(row + 1));
            reply.add("ROW[" + row + "].j_ORDER_DETAILS", subject);
            ++row;
        }
        session.write(reply, "QUERY_SNAPSHOT".equals(query.get("MESSAGE_TYPE")));
    }
}
