/*
 * Stand-in for the trade entry service (INF_ETH) that oa.TestSyncSession sends to: a small
 * working replacement. A TXN_TRADE_ENTRY with all its fields is acknowledged with the trade
 * and a trade id it issues; one missing a field is refused with ERROR_TEXT. Either reply ends
 * the session.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.utl.StructuredSet;

public class TradeEntry implements NewSessionListener {

    private static final String[] FIELDS = {
        "MESSAGE_TYPE", "USER_NAME", "SOURCE_ID", "MF_VERSION", "TRADE.INSTRUMENT_ID", "TRADE.BUY_SELL", "TRADE.VOLUME"
    };
    private int lastTradeId = 0;

    public synchronized void newSession(NewSessionEvent event) {
        StructuredSet request = event.getSessionMessage().getStructuredSet();
        StructuredSet reply = new StructuredSet();
        String missing = null;
        for (String field : FIELDS) {
            if (missing == null && request.get(field) == null) {
                missing = field;
            }
        }
        if (missing == null && !"TXN_TRADE_ENTRY".equals(request.get("MESSAGE_TYPE"))) {
            missing = "MESSAGE_TYPE TXN_TRADE_ENTRY";
        }
        if (missing != null) {
            reply.add("MESSAGE_TYPE", "TXN_TRADE_ENTRY_NACK");
            reply.add("ERROR_CODE", Integer.valueOf(1));
            reply.add("ERROR_TEXT", "Trade refused - missing " + missing);
        } else {
            reply.add("MESSAGE_TYPE", "TXN_TRADE_ENTRY_ACK");
            reply.add("ERROR_CODE", Integer.valueOf(0));
            reply.add("TRADE_ID", String.format("T%06d", ++lastTradeId));
            reply.add("USER_NAME", (String) request.get("USER_NAME"));
            reply.add("TRADE", ((StructuredSet) request.get("TRADE")).copy());
        }
        event.getSession().write(reply, true);
    }
}
