/*
 * Stand-in for the file service that sft.SftCli talks to (its fsService): a small working
 * replacement. Each stream is a folder under the root folder it is given. A FROM_SERVER
 * stream sends the folder's files not yet acknowledged, in batches of MAX_COUNT, in chunks
 * of MAX_MESSAGE_SIZE; a TO_SERVER stream writes the files it receives into the folder.
 * logoffAll() sends FS_LOGOFF_REQUEST on every open stream.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FileService implements NewSessionListener {

    static final int MAX_MESSAGE_SIZE = 1024;

    private final File root;
    private final Set<String> delivered = Collections.synchronizedSet(new HashSet<String>());
    private final Vector<Session> open = new Vector<Session>();

    public FileService(File root) {
        this.root = root;
    }

    public void newSession(NewSessionEvent event) {
        final Session session = event.getSession();
        StructuredSet logon = event.getSessionMessage().getStructuredSet();
        final File folder = new File(root, String.valueOf(logon.get("FILESTREAM_NAME")));
        StructuredSet reply = new StructuredSet();
        if (!"FS_LOGON".equals(logon.get("MESSAGE_TYPE")) || !folder.isDirectory()) {
            reply.add("MESSAGE_TYPE", "FS_NACK");
            reply.add("ERROR_TEXT", "Unknown file stream " + logon.get("FILESTREAM_NAME"));
            session.write(reply, true);
            return;
        }
        final boolean fromServer = "FROM_SERVER".equals(logon.get("FILESTREAM_DIRECTION"));
        final Object maxCount = logon.get("MAX_COUNT");
        final Vector<String> sent = new Vector<String>();
        session.addSessionListener(new SessionListener() {
            public void sessionData(SessionEvent e) {
                StructuredSet message = e.getSessionMessage().getStructuredSet();
                Object type = (message == null) ? null : message.get("MESSAGE_TYPE");
                try {
                    if (e.getSessionMessage().isEnd() || e.getSessionMessage().isAbort()) {
                        open.remove(session);
                    } else if ("FS_MORE".equals(type)) {
                        sendBatchLater(session, folder, maxCount, sent);
                    } else if ("FS_FILE_ACK".equals(type)) {
                        delivered.add(new File(folder, (String) message.get("FILENAME")).getPath());
                    } else if ("FS_FILE".equals(type) && !fromServer) {
                        receive(session, folder, message);
                    } else {
                        session.abort("Unexpected message " + type);
                    }
                } catch (IOException ex) {
                    session.abort("File service error - " + ex);
                }
            }
        });
        reply.add("MESSAGE_TYPE", "FS_ACK");
        reply.add("MAX_MESSAGE_SIZE", Integer.valueOf(MAX_MESSAGE_SIZE));
        reply.add("COMPRESSION_TYPE", "NONE");
        session.write(reply);
        open.add(session);
        System.out.println("File stream " + folder.getName() + " opened " + logon.get("FILESTREAM_DIRECTION"));
        if (fromServer) {
            sendBatchLater(session, folder, maxCount, sent);
        }
    }

    /** Batches go out from a thread of their own, so the link's reader is never held up. */
    private void sendBatchLater(final Session session, final File folder, final Object maxCount,
                                final Vector<String> sent) {
        new Thread() {
            public void run() {
                sendBatch(session, folder, maxCount, sent);
            }
        }.start();
    }

    /**
     * Sends up to MAX_COUNT files that have not been delivered, then FS_FILE with MORE 3.
     * When there is nothing to send, the MORE 3 waits two seconds so the client polls slowly.
     */
    private void sendBatch(Session session, File folder, Object maxCount, Vector<String> sent) {
        int limit = (maxCount instanceof Integer) ? (Integer) maxCount : Integer.MAX_VALUE;
        int count = 0;
        File[] files = folder.listFiles();
        Arrays.sort(files);
        try {
            for (int i = 0; i < files.length && count < limit; ++i) {
                String path = files[i].getPath();
                if (files[i].isFile() && !delivered.contains(path) && !sent.contains(path)) {
                    byte[] data = Files.readAllBytes(files[i].toPath());
                    for (int position = 0; position == 0 || position < data.length; position += MAX_MESSAGE_SIZE) {
                        int end = Math.min(data.length, position + MAX_MESSAGE_SIZE);
                        StructuredSet chunk = new StructuredSet();
                        chunk.add("MESSAGE_TYPE", "FS_FILE");
                        chunk.add("FILENAME", files[i].getName());
                        chunk.add("FILE_DATA", Arrays.copyOfRange(data, position, end));
                        chunk.add("FILE_POSITION", Integer.valueOf(position));
                        chunk.add("MORE", Integer.valueOf(end < data.length ? 1 : 2));
                        session.write(chunk);
                    }
                    sent.add(path);
                    ++count;
                }
            }
            if (count == 0) {
                Thread.sleep(2000);
            }
            StructuredSet endOfBatch = new StructuredSet();
            endOfBatch.add("MESSAGE_TYPE", "FS_FILE");
            endOfBatch.add("MORE", Integer.valueOf(3));
            if (!session.ended()) {
                session.write(endOfBatch);
            }
        } catch (Exception e) {
            session.abort("File service error - " + e);
        }
    }

    private void receive(Session session, File folder, StructuredSet message) throws IOException {
        String name = new File((String) message.get("FILENAME")).getName();
        int position = (Integer) message.get("FILE_POSITION");
        FileOutputStream out = new FileOutputStream(new File(folder, name), position > 0);
        try {
            out.write((byte[]) message.get("FILE_DATA"));
        } finally {
            out.close();
        }
        if (Integer.valueOf(2).equals(message.get("MORE"))) {
            StructuredSet ack = new StructuredSet();
            ack.add("MESSAGE_TYPE", "FS_FILE_ACK");
            ack.add("FILENAME", name);
            session.write(ack);
            System.out.println("File " + name + " received on stream " + folder.getName());
        }
    }

    /** Asks every open stream's client to log off; returns how many were asked. */
    public int logoffAll() {
        return StandIns.requestLogoff(open, "FS_LOGOFF_REQUEST");
    }
}
