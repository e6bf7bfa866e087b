package com.lantevex.inf.sft;

import com.lantevex.inf.oa.LogonEvent;
import com.lantevex.inf.oa.LogonListener;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.utl.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The main class of the application.
 * <p>
 * Has minimal application tracing code.
 */
public class SftCli
{
    public static void main(String[] args)
    {
	try
	{
	    // Set the default trace if it hasn't been set on the command line
	    if (System.getProperty("com.lantevex.FID_TRACE_ENABLE") == null)
	    {
		// Set only when absent, so a value given with -D on the command line takes precedence.
		System.setProperty("com.lantevex.FID_TRACE_ENABLE",
				   "LOG_TRACE LOG_TRACE_EVENT LOG_WARNING");
	    }

	    // Arguments are read as flag/value pairs from index 0. A trailing flag without a value is
	    // ignored, and a repeated flag takes its last value. Example: "-c sft.cfg -n Feed1".
	    String configFileName = getCmdLineOption(args, "-c", null);
	    String processName = getCmdLineOption(args, "-n", "SftCli");

	    // Create the log file
	    createLogFile(processName);

	    // Log the build details
	    printBuildDetails();

	    // Figure out what config file we're using.
	    if (configFileName == null)
	    {
		// Thrown into the catch below, which logs it and exits with status 1.
		throw new SftException("Usage: java " +
				       SftCli.class.getName() +
				       " -c <configFileName>" +
				       " [-n <processName>]");
	    }

	    // Parse the config file
	    ConfigFileReader configFile = new ConfigFileReader(configFileName);

	    // Create the transfer log file
	    PrintStream transferLogStrm = null;
	    // transferLogStrm stays null when the transfer log is off. The reader and writer then skip
	    // logging.
	    if (configFile.transferLog())
	    {
		transferLogStrm = createTransferLog(processName);
	    }

	    // Create the main application object
	    StreamNode streamNode = new StreamNode(configFile, transferLogStrm);

	    // Initialise the openAccess interface
	    initialise(configFile, streamNode);

	    Log.sendTrace("LOG_TRACE", 
			  SftCli.class.getName(),
			  "main", 
			  "Secure File Transfer Client started successfully");

	    streamNode.deleteFiles();
	    
	    // Run the application
	    run(configFile);
	}
	catch(Exception e)
	{
	    Log.sendTrace("LOG_WARNING",
	                  SftCli.class.getName(),
		          "main",
		          e.getMessage());
	    Log.sendTrace("LOG_WARNING",
	                  SftCli.class.getName(),
			  "main",
			  "Secure File Transfer Client has failed");
	    System.exit(1);
	}
    }


    /**
     * Only static methods, so no instances are made.
     */
    private SftCli()
    {
    }


    private static String getCmdLineOption(String[] args,
                                           String opt,
					   String defaultVal)
    {
        String val = defaultVal;

	// Scanning in steps of 2 means a value is never matched as a flag.
	for (int i = 0; i + 1 < args.length; i+=2)
	{
	    if (args[i].equals(opt))
	    {
		val = args[i + 1];
	    }
	}

	return(val);
    }


    /**
     * Creates the log file
     */
    private static void createLogFile(String processName)
        throws IOException
    {
	SimpleDateFormat format =
	    new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
	// The file is named processName + "_" + a timestamp down to seconds, and is opened for append.
	Log.setPrintStream(new PrintStream(new FileOutputStream(
	    processName + "_" + format.format(new Date()), true)));	    
    }


    /**
     * Creates the transfer log file
     */
    private static PrintStream createTransferLog(String processName)
        throws IOException
    {
	SimpleDateFormat format =
	    new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
	PrintStream transferLogStrm= new PrintStream(
	    new FileOutputStream(processName + "." + format.format(new Date()) +
				 ".transferlog.txt", true));
	// The header is written on every start. A run in the same second appends to the same file, so
	// it gets a second header.
	transferLogStrm.println("date,time,[from|to],filename,filesize");
	transferLogStrm.flush();

	return(transferLogStrm);
    }


    /**
     * Logs the build details for the main jar file
     */
    private static void printBuildDetails()
        throws IOException
    {
	BufferedReader reader = null;

        try
	{
	    URL resource =
		SftCli.class.getResource("/comLantevexInf.CompileDate.txt");

	    // A missing resource only logs a warning. Missing lines are logged as "null".
	    if (resource != null)
	    {
                reader =
		    new BufferedReader(new InputStreamReader(resource.openStream()));

		String line;
		String compileTimestamp = null;
                String label = null;
                String buildNo = null;

		while ((line = reader.readLine()) != null)
		{
		    if (line.indexOf("compileTimestamp") != -1)
		    {
			compileTimestamp = line;
		    }
		    else if (line.indexOf("label") != -1)
		    {
			label = line;
		    }
		    else if (line.indexOf("buildNo") != -1)
		    {
			buildNo = line;
		    }
		}

		Log.sendTrace("LOG_TRACE",
			      SftCli.class.getName(),
                              "printBuildDetails",
			      "Build details for comLantevexInf.jar:\n" +
			      compileTimestamp + "\n" +
			      label + "\n" +
			      buildNo);
	    }
	    else
	    {
		Log.sendTrace("LOG_WARNING",
			      SftCli.class.getName(),
                              "printBuildDetails",
			      "No build details for comLantevexInf.jar");
	    }
	}
        finally
	{
	    if (reader != null)
	    {
		reader.close();
	    }
	}
    }


    /**
     * Registers the applications interest in the OpenAccess service and
     * initialises the OpenAccess API.
     */
    private static void initialise(final ConfigFileReader configFile, 
                                   StreamNode streamNode)
        throws OAException
    {
	// Add a shutdown hook that logs-off the API when the main application exits
	Thread exitThread = new Thread()
        {
            // The hook runs on every JVM exit, including the System.exit(1) calls in the worker
            // threads and the logon listener.
            public void run()
	    {
		OpenAccess.logoff(configFile.timeout());
	    }
	};
	// The hook and listeners are registered before OpenAccess.initialise is called.
	Runtime.getRuntime().addShutdownHook(exitThread);

	// Listen for OpenAccess logon events
	OpenAccess.addLogonListener(new LogonListener()
	{
	    // The connection to the APAS logon gateway was revoked - exit
	    public void logonRevoked(LogonEvent evt)
	    {
		Log.sendTrace("LOG_WARNING",
		              SftCli.class.getName(),
		              "logonRevoked",
		              evt.getReasonText());
		Log.sendTrace("LOG_WARNING",
		              SftCli.class.getName(),
		              "logonRevoked",
		              "Connection to the APAS logon gateway has been revoked - exiting");
		System.exit(1);
	    }
	});	

	// Register our main application object to receive service related events
	// generated by a given service
	OpenAccess.addServiceListener(streamNode);

	// Debug print of the connection details
	StringBuffer traceMsg = new StringBuffer(256);
	traceMsg.append("Connecting to:\n");
	for (int i = 0; i < configFile.addresses().length; i++)
	{
	    traceMsg.append("    Address    \"");
	    traceMsg.append(configFile.addresses()[i]);
	    traceMsg.append("\"\n");
	}
	traceMsg.append("    Service ID \"");
	traceMsg.append(configFile.gatewayId());
	traceMsg.append("\"\n");
	traceMsg.append("    System ID  \"");
	traceMsg.append(configFile.systemGroupId());
	traceMsg.append("\"");
	Log.sendTrace("LOG_TRACE_EVENT",
	              SftCli.class.getName(),
		      "initialise",
		      traceMsg.toString());

	// Initialise the API and connect to the gateway
	OpenAccess.initialise(configFile.gatewayId(),
			      configFile.addresses(),
			      configFile.systemGroupId(),
			      "SftCli");
    }


    /**
     * Logs on to the APAS logon gateway and contacts the file service, then
     * <code>wait</code>s forever while events generated asynchronously are
     * received and processed by the application event handler threads.
     */
    private static void run(ConfigFileReader configFile)
	throws OAException
    {			
	// Connect to the APAS logon gateway
	Log.sendTrace("LOG_TRACE_EVENT",
	              SftCli.class.getName(),
		      "run", 
		      "Logging on as user \"" + configFile.userName() + "\"");

	OpenAccess.logon(configFile.userName(),
			 configFile.password(),
			 configFile.timeout());

	// Contact the file service
	OpenAccess.contactService(configFile.fsService());

	// Don't exit from main thread. OpenAccess callbacks will be
	// received asynchronously and handled by other threads.
	synchronized(SftCli.class)
	{
	    // The reader and writer threads are daemons, so this non-daemon thread is what keeps the
	    // JVM running. The process ends only through System.exit, and interrupts are ignored.
	    while (true)
	    {
		try
		{
		    SftCli.class.wait();
		}
		catch (InterruptedException e)
		{
		}
	    }
	}
    }
}
