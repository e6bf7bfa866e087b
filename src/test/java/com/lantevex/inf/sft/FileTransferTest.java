/*
 * Tests the transfer client's classes inside one JVM. It checks that ConfigFileReader rejects bad
 * configs and that FileWriter joins received chunks in a tmp folder. It covers FileWriter's
 * trigger, accumulate and line-ending options and its exit on chunks that break the sequence. It
 * also checks that FileReader splits matching files into fixed-size chunks and archives them when
 * acknowledged. One server named SFT_FS is started for the whole class, and its listeners push the
 * messages it receives onto the shared serverSide queue, which tests drain with timed polls. Each
 * test gets a fresh temp directory under target, a new Session, a StreamNode built from a
 * generated config and an emptied queue.
 */
package com.lantevex.inf.sft;

import static org.junit.Assert.*;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.Server;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ConfigFileReader's checks, FileWriter's modes and sequence errors, FileReader's chunks and archiving. */
public class FileTransferTest {

    /**
     * Filled from the server's listener threads and read only with poll timeouts, so a missing
     * message fails a test after a bounded wait instead of hanging.
     */
    static final BlockingQueue<StructuredSet> serverSide = new LinkedBlockingQueue<StructuredSet>();
    /**
     * Statuses passed to System.exit, caught by the security manager set in startServer; tests
     * look here for the 1 that a FileWriter requests on a sequence error.
     */
    static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
    /**
     * All three are rebuilt by folders before each test, so no files, session or node carry over
     * between tests.
     */
    File work;
    Session session;
    StreamNode node;

    /** SFT_FS here records every message that the writer and reader send. */
    @BeforeClass
    public static void startServer() throws Exception {
        OpenAccess.initialise();
        Server server = new Server("SFT_FS");
        server.addNewSessionListener(new NewSessionListener() {
            public void newSession(NewSessionEvent event) {
                // The message that opens a session is queued as well as later data, so a test sees
                // every message a client sends, including its first.
                serverSide.add(event.getSessionMessage().getStructuredSet());
                event.getSession().addSessionListener(new SessionListener() {
                    public void sessionData(SessionEvent e) {
                        // Abort messages are skipped so they never sit in the queue where a test
                        // expects a data message or an acknowledgement.
                        if (!e.getSessionMessage().isAbort()) {
                            serverSide.add(e.getSessionMessage().getStructuredSet());
                        }
                    }
                });
            }
        });
        server.setServiceUp(true);
        OpenAccess.contactService("SFT_FS");
        // Polls up to 50 times at 100 ms, about 5 seconds, for the service to be reported up; if
        // it never is, the loop just ends and the tests run anyway.
        for (int i = 0; i < 50 && !OpenAccess.isServiceUp("SFT_FS"); ++i) {
            Thread.sleep(100);
        }
        // The writer thread ends the program on a protocol error; here that exit is recorded instead.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only System.exit is affected.
            public void checkPermission(Permission permission) {
            }

            // The status is recorded and then the exit is refused by throwing, which unwinds the
            // calling thread instead of ending the test JVM.
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Removing the manager lets System.exit end the JVM again after this class.
        System.setSecurityManager(null);
    }

    @Before
    public void folders() throws Exception {
        work = Files.createTempDirectory(new File("target").toPath(), "sft").toFile();
        session = new Session("SFT_FS");
        // Drops any messages still queued from an earlier test before this test's clients send
        // anything.
        serverSide.clear();
        node = streamNode("");
    }

    /**
     * Writes a minimal fromServer config to work/ok.xml with destination work/in and builds a
     * StreamNode from it; more is placed inside fromServer so callers can add options, and each
     * call overwrites the same file.
     */
    StreamNode streamNode(String more) throws Exception {
        File config = new File(work, "ok.xml");
        Files.write(config.toPath(), ("<SftCli><logonGateway><id>1000</id><address>localhost:16000</address>"
            + "<systemGroupId>g</systemGroupId><userName>u</userName><password>p</password></logonGateway>"
            + "<fsService>SFT_FS</fsService><fsName>S</fsName><fromServer><destinationDirectory>" + dir("in")
            + "</destinationDirectory>" + more + "</fromServer></SftCli>").getBytes("UTF-8"));
        return new StreamNode(new ConfigFileReader(relative(config)), null);
    }

    @Test
    public void startDeletesOldFilesAndLeftTmpFiles() throws Exception {
        // With deleteAfterDays 30, the file dated 31 days back is removed and the one just written
        // is kept.
        StreamNode cleaning = streamNode("<tmpDirectory>" + dir("tmp") + "</tmpDirectory><deleteAfterDays>30</deleteAfterDays>");
        File old = new File(work, "in/old.txt");
        File recent = new File(work, "in/recent.txt");
        // A dot-prefixed name in tmp, the form FileWriter gives a file it is still receiving.
        File unfinished = new File(work, "tmp/.part.txt");
        for (File file : new File[] {old, recent, unfinished}) {
            Files.write(file.toPath(), "x".getBytes());
        }
        // 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, more than an int can hold, hence the long
        // literal 31L.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        cleaning.deleteFiles();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertFalse(unfinished.exists());
    }

    static String relative(File file) {
        // Makes the path relative to the working directory, e.g. /proj/target/sft1/ok.xml seen
        // from /proj becomes target/sft1/ok.xml.
        return new File("").getAbsoluteFile().toPath().relativize(file.toPath().toAbsolutePath()).toString();
    }

    File dir(String name) {
        File dir = new File(work, name);
        dir.mkdirs();
        return dir;
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    String ackedFile() throws Exception {
        // Waits up to 5 seconds; if nothing comes, ack is null and the next line throws
        // NullPointerException, failing the test.
        StructuredSet ack = serverSide.poll(5, TimeUnit.SECONDS);
        assertEquals("FS_FILE_ACK", ack.get("MESSAGE_TYPE"));
        return (String) ack.get("FILENAME");
    }

    /**
     * Builds and starts a FileWriter thread that delivers into work/in; tests pass null for
     * options they do not use.
     */
    FileWriter writer(File trigger, File tmp, String accumulateTo, boolean windowsLineEndings, PrintStream log) {
        FileWriter writer = new FileWriter("tester", dir("in"), trigger, tmp, accumulateTo, log,
                                           windowsLineEndings, session, node);
        writer.start();
        return writer;
    }

    @Test
    public void configErrorsAreReported() throws Exception {
        String logon = "<logonGateway><id>1000</id><address>localhost:16000</address>"
            + "<systemGroupId>g</systemGroupId><userName>u</userName><password>p</password></logonGateway>";
        String dirs = "<destinationDirectory>" + dir("dest") + "</destinationDirectory>";
        // Each case pairs a config body with the error text expected at the start or at the end of
        // the SftException message.
        String[][] cases = {
            {"<Other/>", "Missing mandatory <SftCli> XML element"},
            {logon + "<fsName>S</fsName><fromServer>" + dirs + "</fromServer>", "Missing mandatory <fsService> XML element"},
            {"<logonGateway><id>x</id></logonGateway>", "Failed to read integer value of <id> XML element"},
            {logon + "<fsService>F</fsService><fsName>S</fsName>", "Must define either a <fromServer> XML element or a <toServer> XML element"},
            {logon + "<fsService>F</fsService><fsName>S</fsName><transferLog>maybe</transferLog>",
                "Invalid setting 'maybe' for <transferLog> XML element, valid values are 'true' or 'false'"},
            {logon + "<fsService>F</fsService><fsName>S</fsName><fromServer>" + dirs
                + "<maxCount>-1</maxCount></fromServer>", "Invalid maxCount value, must be >= 0"},
            {logon + "<fsService>F</fsService><fsName>S</fsName><toServer><filenamePattern>[</filenamePattern>"
                + "</toServer>", "Invalid filename pattern"},
            {logon + "<fsService>F</fsService><fsName>S</fsName><toServer><filenamePattern>.*</filenamePattern>"
                + "<sourceDirectory>" + dir("src") + "</sourceDirectory><archiveDirectory>" + dir("src")
                + "</archiveDirectory></toServer>", "cannot be the same as the source directory"},
        };
        for (String[] config : cases) {
            File file = new File(work, "bad.xml");
            // Only the <Other/> case is written without the <SftCli> root, so it can raise the
            // missing-root error.
            String root = config[0].startsWith("<Other") ? config[0] : "<SftCli>" + config[0] + "</SftCli>";
            Files.write(file.toPath(), root.getBytes("UTF-8"));
            try {
                new ConfigFileReader(relative(file));
                fail("refused: " + config[1]);
            } catch (SftException expected) {
                // The actual message is the assertion text, so a failure shows what was reported
                // instead.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(config[1])
                    || expected.getMessage().endsWith(config[1]));
            }
        }
    }

    @Test
    public void chunksJoinInTheTmpFolderThenMoveToTheDestination() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // One chunk with flag 1, meaning more follows, sent to a writer that is then left alone:
        // the data stays in tmp under a dot-prefixed name and nothing reaches in.
        writer(null, dir("tmp"), null, false, new PrintStream(log)).fileReceived("a.txt", 1, "hello ".getBytes(), 0);
        // The writer runs on its own thread, so the test pauses before looking at the files.
        Thread.sleep(300);
        assertEquals("hello ", read(new File(work, "tmp/.a.txt")));
        assertFalse(new File(work, "in/a.txt").exists());
        FileWriter writer = writer(null, dir("tmp"), null, false, new PrintStream(log));
        writer.fileReceived("b.txt", 1, "hello ".getBytes(), 0);
        // Position 6 is the byte count already sent, since "hello " is 6 bytes. Flag 2 marks the
        // last chunk, so b.txt is moved from tmp to in and acknowledged.
        writer.fileReceived("b.txt", 2, "world\n".getBytes(), 6);
        assertEquals("b.txt", ackedFile());
        assertEquals("hello world\n", read(new File(work, "in/b.txt")));
        assertFalse(new File(work, "tmp/.b.txt").exists());
        // The log line ends with direction, name and total size, 6 + 6 = 12 bytes.
        assertTrue(log.toString().trim().endsWith(",from,b.txt,12"));
    }

    @Test
    public void triggerFilesAccumulationAndLineEndings() throws Exception {
        FileWriter writer = writer(dir("trigger"), null, null, true, null);
        // A single chunk flagged as last, with Windows line endings on: the lone \n becomes \r\n
        // and the existing \r\n is not doubled.
        writer.fileReceived("t.txt", 2, "one\ntwo\r\n".getBytes(), 0);
        assertEquals("t.txt", ackedFile());
        assertEquals("one\r\ntwo\r\n", read(new File(work, "in/t.txt")));
        // Delivering the file also creates a file of the same name in the trigger directory.
        assertTrue(new File(work, "trigger/t.txt").exists());

        // Each file received is appended to in/all.txt in arrival order, while each is still
        // acknowledged under its own name.
        writer = writer(null, dir("in"), "all.txt", false, null);
        writer.fileReceived("x.txt", 2, "x\n".getBytes(), 0);
        writer.fileReceived("y.txt", 2, "y\n".getBytes(), 0);
        assertEquals("x.txt", ackedFile());
        assertEquals("y.txt", ackedFile());
        assertEquals("x\ny\n", read(new File(work, "in/all.txt")));
    }

    @Test
    public void outOfSequenceChunksEndTheProgram() throws Exception {
        // Each row gives the name and position of a first chunk (flag 1) and then a second chunk
        // (flag 2); every row breaks a rule, so the writer must ask to exit with status 1.
        String[][] sequences = {
            {"a.txt", "0", "a.txt", "5"},   // a file's second chunk at a wrong position
            {"a.txt", "0", "b.txt", "0"},   // a new file before the last one ended
            {"a.txt", "7", "a.txt", "11"},  // a file that starts past position 0
            {"../x", "0", "../x", "4"},     // a name with a directory part
        };
        for (String[] sequence : sequences) {
            // Cleared on each round so a status left from an earlier row cannot pass this row's
            // check.
            exits.clear();
            // A new writer for each row, since the previous one has already hit its error.
            FileWriter writer = writer(null, dir("tmp"), null, false, null);
            writer.fileReceived(sequence[0], 1, "data".getBytes(), Integer.parseInt(sequence[1]));
            writer.fileReceived(sequence[2], 2, "more".getBytes(), Integer.parseInt(sequence[3]));
            // poll gives null after 5 seconds if no exit was attempted, which fails the
            // comparison.
            assertEquals(Integer.valueOf(1), exits.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void readerChunksByMessageSizeAndArchivesOnAcknowledgement() throws Exception {
        File source = dir("out");
        // Byte values 0 to 255 repeating, so any dropped or misplaced byte changes the reassembled
        // array.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) i;
        }
        Files.write(new File(source, "big.txt").toPath(), data);
        // Same bytes under a name that the .*\.txt pattern does not match, so it must never be
        // sent.
        Files.write(new File(source, "skip.dat").toPath(), data);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        FileReader reader = new FileReader("tester", Pattern.compile(".*\\.txt"), source, dir("archive"), 60,
                                           null, new PrintStream(log), session, 1024, node);
        reader.start();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Expected {position, length, MORE}: 2500 bytes at 1024 per message give 1024 + 1024 +
        // 452, with MORE 1 on the first two and 2 on the last.
        int[][] chunks = {{0, 1024, 1}, {1024, 1024, 1}, {2048, 452, 2}};
        for (int[] chunk : chunks) {
            StructuredSet file = serverSide.poll(5, TimeUnit.SECONDS);
            assertEquals("big.txt", file.get("FILENAME"));
            assertEquals(Integer.valueOf(chunk[0]), file.get("FILE_POSITION"));
            assertEquals(chunk[1], ((byte[]) file.get("FILE_DATA")).length);
            assertEquals(Integer.valueOf(chunk[2]), file.get("MORE"));
            received.write((byte[]) file.get("FILE_DATA"));
        }
        assertArrayEquals(data, received.toByteArray());
        // Half a second of silence shows that skip.dat was not sent and big.txt was not sent
        // again.
        assertNull("skip.dat does not match", serverSide.poll(500, TimeUnit.MILLISECONDS));

        // Acknowledging moves the file from the source to the archive directory and logs a 'to'
        // line with size 2500, all before the call returns.
        reader.fileAcknowledged("big.txt");
        assertTrue(new File(work, "archive/big.txt").exists());
        assertFalse(new File(source, "big.txt").exists());
        assertTrue(log.toString().trim().endsWith(",to,big.txt,2500"));
        try {
            // The file is no longer pending, so a second acknowledgement of the same name throws
            // SftException.
            reader.fileAcknowledged("big.txt");
            fail("a second acknowledgement is refused");
        } catch (SftException expected) {
        }
        // Ends the reader's thread before the next test runs.
        reader.stopThread();
    }
}
