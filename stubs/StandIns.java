/*
 * Starts the stand-ins for the servers that the project's programs talk to, all on the
 * services of config/OAServices: the logon gateway (APAS_OALGW), the market data publisher
 * (FW_OPUB), the order query (OMAR_DS2_QRY), the order publisher (OMAR_DS_PUB), the
 * file service (SFT_FS) with its streams in the folder given as the first argument
 * (default stubs/filestreams), the datastream (INF_RDS) and the trade entry (INF_ETH).
 * Commands typed on its standard input:
 *   revoke <user>   revokes a logged-on user's logon (REP_FORCE_LOGOFF)
 *   fslogoff        asks the clients of the open file streams to log off
 *   dslogoff        asks the clients of the open datastreams to log off
 *   quit            stops the stand-ins
 */
package stubs;

import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.Server;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.utl.StructuredSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class StandIns {

    /** Reads a table file: one row a line, fields split by the pattern; blank lines and text after '!' left out. */
    static List<String[]> readTable(String file, String separator) throws IOException {
        List<String[]> rows = new Vector<String[]>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int comment = line.indexOf('!');
                line = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (line.length() > 0) {
                    rows.add(line.split(separator));
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    /** A table value: a Double where the text reads as a number, else the text. */
    static Object value(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException notANumber) {
            return text;
        }
    }

    /** Sends a logoff request of the given type on each of the sessions; returns how many. */
    static int requestLogoff(Vector<Session> open, String type) {
        Vector<Session> sessions = new Vector<Session>(open);
        for (Session session : sessions) {
            StructuredSet request = new StructuredSet();
            request.add("MESSAGE_TYPE", type);
            session.write(request);
        }
        return sessions.size();
    }

    static Server serve(String service, NewSessionListener listener) throws Exception {
        Server server = new Server(service);
        server.addNewSessionListener(listener);
        server.setServiceUp(true);
        return server;
    }

    public static void main(String[] args) throws Exception {
        OpenAccess.initialise();
        Gateway gateway = new Gateway("stubs/users", "config/OAServices", "APAS_OALGW");
        serve("APAS_OALGW", gateway);
        Publisher market = new Publisher("stubs/market");
        serve("FW_OPUB", market);
        market.start();
        Publisher orders = new Publisher("stubs/orders");
        serve("OMAR_DS_PUB", orders);
        orders.start();
        serve("OMAR_DS2_QRY", new OrderQuery(orders));
        FileService files = new FileService(new File(args.length > 0 ? args[0] : "stubs/filestreams"));
        serve("SFT_FS", files);
        DataStream datastream = new DataStream("stubs/datastream");
        serve("INF_RDS", datastream);
        serve("INF_ETH", new TradeEntry());
        System.out.println("Stand-ins ready");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("revoke") && words.length == 2) {
                System.out.println(gateway.revoke(words[1]) ? "Revoked " + words[1] : words[1] + " is not logged on");
            } else if (words[0].equals("fslogoff")) {
                System.out.println("Logoff requested on " + files.logoffAll() + " file streams");
            } else if (words[0].equals("dslogoff")) {
                System.out.println("Logoff requested on " + datastream.logoffAll() + " datastreams");
            } else if (words[0].equals("quit")) {
                break;
            } else if (words[0].length() > 0) {
                System.out.println("Commands: revoke <user> | fslogoff | dslogoff | quit");
            }
        }
        System.exit(0);
    }
}
