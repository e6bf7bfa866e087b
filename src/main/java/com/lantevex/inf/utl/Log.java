package com.lantevex.inf.utl;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
  The Log class writes trace messages of all threads to a single shared PrintStream (System.out by default).

  The logging level is defined using the following System Properties:<br>

  <table border=1>
  <tr><td colspan=2>#Enable traces </td></tr>
  <tr><td>Property name  </td><td>com.lantevex.FID_TRACE_ENABLE</td></tr>
  <tr><td>Property value </td><td>list of trace levels seperated by spaces</td></tr>
  </table>

  <p>
  E.g. to enable level 1, pass the following system properties to the module:<br>
  <table border=1>
  <tr><td>Property name  </td><td>com.lantevex.FID_TRACE_ENABLE</td></tr>
  <tr><td>Property value </td><td>1</td></tr>
  </table>

  <p>
  If the com.lantevex.FID_TRACE_ENABLE system property is not set, then logging is disabled
  <p>
  LOG_WARNING is always enabled, regardless of whether it is set with com.lantevex.FID_TRACE_ENABLE.

  <p>
  <h3>Example usage:</h3>
  <code>
  if(Log.traceEnabled("LOG_TRACE_1")) <br>
  &nbsp{<br>
  &nbsp&nbspLog.sendTrace("LOG_TRACE_1", LOG_ID, "startSequencer", "LOG_TRACE_1 Tracing credential "+credential); <br>
  &nbsp} <br>
  <p>
  Or
  if the activity being traced is known to be time consuming (like dumpToString):
  <p>
  <code>
  Log.sendTrace("LOG_TRACE_1", LOG_ID, "LOG_TRACE_1", dumpToString()); <br>
 */
public class Log {

    private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/utl/Log.java#1 $";

    private static volatile boolean  init      = false;
    private static Hashtable<String, LogLevel> traceLevelHash;
    private static PrintStream       printStream;
    private static SimpleDateFormat  dateFormat;

    /**
     * Each time that an attempt is made to log a trace on Log, a LogLevel Object
     * representing the "trace level" of the trace is found in a private hash table.
     * If the corresponding LogLevel does not exist then it is created.
     * If the status of the LogLevel is enabled, the caller's trace is printed.
     */
    class LogLevel {
        private String name;
        private boolean enabled;
        private int noTests;
        private int noPrinted;

        /** Constructs a new LogLevel Object
         * @param   logName     Specifies the name of the represented trace level.
         * @param   enableLog   Specifies the enabled state of the trace level.
         */
        public LogLevel(String logName, boolean enableLog) {
            name = logName;
            enabled = enableLog;
            noTests = 0;
            noPrinted = 0;
        }

        /** Returns the LogLevel object name
         */
        public String getName() {
            return name;
        }

        /** Returns the enabled state of the LogLevel object
         */
        public boolean getEnabled() {
            return enabled;
        }

        /** Allows the enabled state of the LogLevel object to be set externally
         */
        public void setEnabled(boolean enableLog) {
            enabled = enableLog;
        }

        /** Increments the Number of tests performed on an object
         * when testing whether or not to send a specific trace
         */
        public void incrNoTests() {
            noTests++;
        }

        /** Allows externally increments the Number of traces printed on a specific LogLevel object
        */
        public void incrNoPrinted() {
            noPrinted++;
        }

        /** Returns a formatted string representation of this LogLevel Object
         */
        public String toString() {
            String tmpString = "\n" +
                    "    Log level name : " + name + "\n" +
                    "    Enabled          : " + enabled + "\n" +
                    "    No of tests      : " + noTests + "\n" +
                    "    Messages printed : " + noPrinted + "\n";
            return tmpString;
        }
    }

    /**
     * Prints a trace message if the given trace level is enabled.
     *
     * @param   logLevel    Trace level of the message.
     * @param   logSource   Source class string.
     * @param   logMethod   Source method string.
     * @param   logText     Text to be printed to the trace log.
     */
    public static synchronized void sendTrace(String logLevel,
                                              String logSource,
                                              String logMethod,
                                              String logText) {
        // Every public entry point initialises lazily, so the first call from any of them reads
        // the FID_TRACE_ENABLE property.
        if (!init) {
            Init();
        }

        // Any level name is accepted. An unknown name is created on first use, disabled unless it
        // is LOG_WARNING, and stays in the table for dumpToString.
        LogLevel logger = findCreate(logLevel);

        if (logger.getEnabled()) {
            logger.incrNoPrinted();
            printTopLine(logLevel,logSource,logMethod);
            // The extra "\n" plus println leaves a blank line after each message; the Throwable
            // variant prints an empty line to match.
            printStream.println(logText + "\n");
        }
    }

    /**
     * Same as the sendTrace function with a string parameter, but it expects a Throwable instead and prints the stack trace
     */
    public static synchronized void sendTrace(String logLevel,
                                              String logSource,
                                              String logMethod,
                                              Throwable e) {
        if (!init) {
            Init();
        }

        LogLevel logger = findCreate(logLevel);

        if (logger.getEnabled()) {
            logger.incrNoPrinted();
            printTopLine(logLevel,logSource,logMethod);
            e.printStackTrace(printStream);
            printStream.println("");
        }
    }

    /** Returns whether or not the trace level is enabled.
     * @param   logLevel    The trace level to test for.
     */
    public static boolean traceEnabled(String logLevel) {
        if (!init) {
            Init();
        }

        LogLevel logger = findCreate(logLevel);
        // Only this method counts tests; sendTrace counts printed messages but not tests.
        logger.incrNoTests();
        return logger.getEnabled();
    }

    /** Sets the PrintStream for this Object to output the trace log results to.
     * @param   logPrintStream The PrintStream that Log should write traces to.
     */
    public static PrintStream setPrintStream(PrintStream logPrintStream) {
        if (!init) {
            Init();
        }

        // The previous stream is returned so a caller can restore it later.
        PrintStream existingPrintStream = printStream;
        printStream = logPrintStream;

        return existingPrintStream;
    }

    /** Sets the enabled trace levels from a whitespace separated list of trace level names.
     * All existing trace levels are first reset to 'false', except for the special
     * "LOG_WARNING" level, which is left unchanged because that level is for warnings.
     * @param   enableString    The names of the trace levels to enable, may be null.
     */
    public static void setTraceLevel(String enableString) {
        if (!init) {
            Init();
        }

        // Set all existing levels to 'false', except for the special "LOG_WARNING" level, which is left unchanged, because that level is for warnings.
        for (Enumeration en = traceLevelHash.elements(); en.hasMoreElements(); ) {
            LogLevel logg = (LogLevel) en.nextElement();
            // LOG_WARNING keeps its state. It is created enabled and nothing here disables it, so
            // warnings cannot be turned off through this method.
            if (!"LOG_WARNING".equals(logg.getName())) {
                logg.setEnabled(false);
            }
        }

        if (enableString != null) {
            // The default delimiters are space, tab, newline, carriage return and form feed. A
            // name listed twice just enables the same level again.
            StringTokenizer tokloader = new StringTokenizer(enableString);
            while (tokloader.hasMoreTokens()) {
                String enableLevel = tokloader.nextToken();
                LogLevel logLevel = findCreate(enableLevel);
                logLevel.setEnabled(true);

            }
        }
    }

    /** Dumps the logging system's current state to a prettyfied String.
     */
    public static String dumpToString() {
        if (!init) {
            Init();
        }

        String dumpText =
                "\nBEGIN Log dump\n" +
                        "=================\n\n" +
                        "The following trace levels have been used: \n";

        // Hashtable enumeration order is unspecified, so levels are not listed in creation order.
        for (Enumeration en = traceLevelHash.elements(); en.hasMoreElements(); ) {
            LogLevel logg = (LogLevel) en.nextElement();
            dumpText = dumpText + logg.toString() + "\n";
        }

        dumpText = dumpText + "\nEND Log dump\n===============\n\n";
        return dumpText;
    }

    private Log() {
    }

    private final static synchronized void Init() {
        if (!init) {
            traceLevelHash = new Hashtable<String, LogLevel>();
            printStream = System.out;
            // The pattern gives weekday, month, day, time with milliseconds, zone and year.
            // SimpleDateFormat is not thread-safe; it is only used from printTopLine, which is
            // only reached from the synchronized sendTrace methods.
            dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss.SSS z yyyy");
            // The fields above exist before init is set, so a thread that sees init true can use
            // them. init is set before setTraceLevel runs below, because setTraceLevel itself
            // calls Init while init is false and would otherwise recurse.
            init = true;

            // function to set the trace levels passed to the machine as system properties.
            String enableLogs = null;
            try {
                enableLogs = System.getProperty("com.lantevex.FID_TRACE_ENABLE");
            }
            catch (SecurityException e) {
                /* no trace string - will use default set "true" only for LOG_WARNING */
            }

            // A null here, whether the property is unset or unreadable, leaves every level but
            // LOG_WARNING disabled.
            setTraceLevel(enableLogs);
        }
    }


    // Searches the LogLevel Hashtable to see if it has already been created for the <code>traceLevel</code>.
    // If the level has not yet been created, a new LogLevel is created and is disabled, except for the special "LOG_WARNING" level, which is set to "true", because that level is for warnings.
    // If the LogLevel exists then it is returned, otherwise the new LogLevel is added to the table and also returned.
    private final static synchronized LogLevel findCreate(String traceLevel) {
        LogLevel retVal = traceLevelHash.get(traceLevel);
        if (retVal == null) {
            // The LogLevel does not exist so create it and add it to the Hashtable.
            // Set the ennabled value, except for the special "LOG_WARNING" level, which is set to "true",
            // because that level is for warnings.
            if ("LOG_WARNING".equals(traceLevel)) {
                // LogLevel is an inner class, so each instance needs an enclosing Log; the private
                // constructor is reachable from here.
                retVal = (new Log()).new LogLevel(traceLevel, true);
            }
            else {
                retVal = (new Log()).new LogLevel(traceLevel, false);
            }

            traceLevelHash.put(retVal.getName(), retVal);
        }
        return retVal;
    }

    private final static void printTopLine (String logLevel, String logSource, String logMethod) {
        StringBuffer logPrint = new StringBuffer(100);
        // The top line has the shape LEVEL : "timestamp" [source:method].
        logPrint.append(logLevel).append(" : \"");
        logPrint.append(dateFormat.format(new Date())).append("\" [");
        logPrint.append(logSource).append(":").append(logMethod).append("]");
        printStream.println(logPrint.toString());
    }
}
