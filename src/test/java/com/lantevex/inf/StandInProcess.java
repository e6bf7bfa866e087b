package com.lantevex.inf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs stubs.StandIns in another JVM (OpenAccess is static), reads its output and types its commands. */
public class StandInProcess {

    private final Process process;
    private final PrintWriter console;
    /**
     * Filled by the reader thread and drained by waitFor. Lines that do not match are discarded by
     * waitFor, so a later wait can no longer find them.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public StandInProcess(String... args) throws Exception {
        process = java("stubs.StandIns", args).redirectErrorStream(true).start();
        // Auto-flush is on, so each println in command reaches the child straight away.
        console = new PrintWriter(process.getOutputStream(), true);
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line = output.readLine(); line != null; line = output.readLine()) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                }
            }
        };
        // A daemon, so a child that never closes its output cannot keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        waitFor("Stand-ins ready");
    }

    /** A java command line for a main class of this project, with its arguments. */
    public static ProcessBuilder java(String mainClass, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "-Dcom.lantevex.FID_CONFIG_PATH=config", mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    /** Waits up to 20 seconds for an output line holding the text and returns it. */
    public String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (String line = ""; System.currentTimeMillis() < end; ) {
            // The poll timeout shrinks as the deadline nears, so the total wait stays near 20
            // seconds however many non-matching lines arrive.
            line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("The stand-ins did not print \"" + text + "\"");
    }

    public void command(String line) {
        console.println(line);
    }

    public void stop() throws InterruptedException {
        command("quit");
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy();
        }
    }
}
