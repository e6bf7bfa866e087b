/*
 * Runs SftCli as a separate JVM with -c config and -n name against the processes that
 * StandInProcess starts over the STREAMS folder. It checks the files the client delivers, its exit
 * status and the logs it writes into WORK. Files placed in STREAMS/REPORTS feed a fromServer
 * stream, and a toServer stream's files arrive in STREAMS/UPLOADS. Configs are copies of the
 * samples in the config folder with target/sft/ replaced by WORK. WORK is wiped only once before
 * the class, so each test uses its own process names and folders.
 */
package com.lantevex.inf.sft;

import static org.junit.Assert.*;

import com.lantevex.inf.StandInProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** sft.SftCli as its users start it, against the gateway and file service stand-ins. */
public class SftCliTest {

    static final File WORK = new File("target/sft-test");
    static final File STREAMS = new File(WORK, "streams");
    static StandInProcess standIns;

    /**
     * Deletes depth-first, children before their directory; listFiles gives null for a plain file
     * or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        file.delete();
    }

    @BeforeClass
    public static void start() throws Exception {
        delete(WORK);
        new File(STREAMS, "REPORTS").mkdirs();
        new File(STREAMS, "UPLOADS").mkdirs();
        // Started only after the stream folders exist, with STREAMS as its root.
        standIns = new StandInProcess(STREAMS.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        standIns.stop();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; ++i) {
            // Repeats a to z, so 3000 bytes hold 115 full alphabets (2990 bytes) followed by a to
            // j.
            data[i] = (byte) ('a' + i % 26);
        }
        return data;
    }

    /** Writes a config from the sample one, with its stream part replaced. */
    static String config(String name, String sample, String from, String to) throws Exception {
        // The sample is read from the config folder under the working directory; replaceAll takes
        // from as a regular expression, so each '.' in it matches any character.
        String xml = new String(Files.readAllBytes(new File("config", sample).toPath()), "UTF-8");
        File file = new File(WORK, name);
        Files.write(file.toPath(), xml.replaceAll(from, to).getBytes("UTF-8"));
        return file.getPath();
    }

    static Process sftCli(String config, String name) throws Exception {
        // Output and errors are merged into WORK/<name>.out, and -n points inside WORK, where log
        // and transferLog look for the client's files.
        return StandInProcess.java("com.lantevex.inf.sft.SftCli", "-c", config, "-n", new File(WORK, name).getPath())
            .redirectErrorStream(true).redirectOutput(new File(WORK, name + ".out")).start();
    }

    static String log(String name) throws Exception {
        // Returns the first file in WORK whose name starts with name_, or empty text if there is
        // none; listFiles has no set order, so this relies on there being one such file.
        for (File file : WORK.listFiles()) {
            if (file.getName().startsWith(name + "_")) {
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        return "";
    }

    static List<String> transferLog(String name) throws Exception {
        for (File file : WORK.listFiles()) {
            // Matches name.<anything>.transferlog.txt and gives an empty list when no such file
            // exists.
            if (file.getName().startsWith(name + ".") && file.getName().endsWith(".transferlog.txt")) {
                return Files.readAllLines(file.toPath());
            }
        }
        return Arrays.asList();
    }

    static void waitFor(File file) throws InterruptedException {
        // Checks every 100 ms for up to 200 rounds, about 20 seconds, then asserts so that a
        // timeout names the missing file.
        for (int i = 0; i < 200 && !file.exists(); ++i) {
            Thread.sleep(100);
        }
        assertTrue(file + " arrives", file.exists());
    }

    @Test
    public void fromServerStreamDeliversEveryFileOverSeveralBatches() throws Exception {
        File in = new File(WORK, "in");
        byte[] large = bytes(3000);
        Files.write(new File(STREAMS, "REPORTS/a.txt").toPath(), "first\n".getBytes());
        Files.write(new File(STREAMS, "REPORTS/b.txt").toPath(), "second\n".getBytes());
        Files.write(new File(STREAMS, "REPORTS/c.bin").toPath(), large);
        String config = config("from.xml", "sftFromServer.xml", "target/sft/", WORK.getPath() + "/");
        Process client = sftCli(config, "From");

        // Only c.bin is waited for; b.txt is then read directly, so it must have arrived by that
        // time.
        waitFor(new File(in, "c.bin"));
        assertArrayEquals("larger than MAX_MESSAGE_SIZE, arrives whole", large, Files.readAllBytes(new File(in, "c.bin").toPath()));
        assertEquals("second\n", new String(Files.readAllBytes(new File(in, "b.txt").toPath())));
        // After the fslogoff command the client must end by itself with status 0 within 10
        // seconds.
        standIns.command("fslogoff");
        assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());

        List<String> transfers = transferLog("From");
        assertEquals("date,time,[from|to],filename,filesize", transfers.get(0));
        // The header plus one line for each of the three files, with c.bin's 3000 bytes as a
        // single transfer.
        assertEquals(4, transfers.size());
        assertTrue(transfers.get(3).endsWith(",from,c.bin,3000"));
        String log = log("From");
        assertTrue(log.contains("compileTimestamp="));
        assertTrue(log.contains("Secure File Transfer Client has finished"));
    }

    @Test
    public void toServerStreamSendsMatchingFilesAndArchivesThem() throws Exception {
        File out = new File(WORK, "out");
        File archive = new File(WORK, "archive");
        out.mkdirs();
        byte[] large = bytes(2500);
        Files.write(new File(out, "up1.txt").toPath(), large);
        Files.write(new File(out, "up2.txt").toPath(), "small\n".getBytes());
        Files.write(new File(out, "stay.dat").toPath(), "not matching".getBytes());
        String config = config("to.xml", "sftToServer.xml", "target/sft/", WORK.getPath() + "/");
        Process client = sftCli(config, "To");

        waitFor(new File(archive, "up1.txt"));
        waitFor(new File(archive, "up2.txt"));
        assertArrayEquals(large, Files.readAllBytes(new File(STREAMS, "UPLOADS/up1.txt").toPath()));
        // Only the non-matching stay.dat remains, so both .txt files were moved out of the source
        // directory.
        assertArrayEquals(new String[] {"stay.dat"}, out.list());
        standIns.command("fslogoff");
        assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());
        // The header plus one line each for up1.txt and up2.txt.
        assertEquals(3, transferLog("To").size());
    }

    @Test
    public void configErrorOrUnknownStreamExitsOne() throws Exception {
        // Removing the fsName element must make the client exit with status 1 and log the
        // missing-element error.
        String missing = config("bad.xml", "sftFromServer.xml", "<fsName>REPORTS</fsName>", "");
        Process client = sftCli(missing, "Bad");
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, client.exitValue());
        assertTrue(log("Bad").contains("Missing mandatory <fsName> XML element"));

        // Every REPORTS in the sample becomes NO_SUCH_STREAM, leaving a well-formed config that
        // names a stream with no folder under STREAMS.
        String unknown = config("unknown.xml", "sftFromServer.xml", "REPORTS", "NO_SUCH_STREAM");
        client = sftCli(unknown, "Unknown");
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, client.exitValue());
        assertTrue(log("Unknown").contains("Unknown file stream NO_SUCH_STREAM"));
    }
}
