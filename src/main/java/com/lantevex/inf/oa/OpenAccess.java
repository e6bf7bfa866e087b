package com.lantevex.inf.oa;

import com.lantevex.inf.utl.ConfigFile;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** Static class for exchanging messages with OpenAccess services.
  * <p>
  * The class requires an initialisation step in which it is configured to use
  * a set of services, each identified by service name and service id.
  * The initialise() method of this class reads this configuration from the
  * "OAServices" file on the standard configuration path.
  * initialise(URL) can be used when the configuration file has to be read
  * from a URL.
  * <p>
  * Each service line in the configuration file has four or five columns.
  * The first column must contain "T" to indicate the service is accessed over
  * TCP. The second column is the service name, the third column is the
  * numeric service id and the fourth column is the address, in host:port or
  * ipaddress:port format. Text following a '!' on a line is ignored.
  * <p>
  * A line holding only a domain name, followed by a block in braces, qualifies
  * the names of the services defined inside the block with that domain name.
  * <p>
  * Several lines with the same service name define additional addresses at
  * which the same service may be contacted; the service id must be the same
  * on each of them.
  * <p>
  * The initialise(int, String[], String, String) method sets up a logon
  * gateway, named "__APAS_OALGW__", through which logon(), changePassword()
  * and logoff() operate. Any number of host:port addresses may be given for
  * the gateway.
  */
public class OpenAccess {

	private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/OpenAccess.java#2 $";

	/** Central registar of all services. 
	  * Multiple addresses for a single service are allowed.
	  */
	@SuppressWarnings("rawtypes")
	static Hashtable <String,ServiceInfo> serviceDirectory = new Hashtable<String,ServiceInfo>();
	private static HashSet <Integer> encryptedServiceIds = new HashSet<Integer>(); 

	/** Central registar of all outgoing links. 
	  * There is one link per network address.
	  */
	@SuppressWarnings("rawtypes")
	private static Hashtable <TCPAddress, OutLink> outLinkList = new Hashtable<TCPAddress, OutLink>();

	/** TCP links indexed by service name. 
	  * There may be more than one outlink for a given service. The first 
	  * element is the currently active link.
	  */
	@SuppressWarnings("rawtypes")
	private static Hashtable <String,Vector<OutLink>> linksByServiceList = new Hashtable<String,Vector<OutLink>>();

	private static boolean init = false;

	@SuppressWarnings("rawtypes")
	private static Vector <ServiceListener> listeners = new Vector<ServiceListener>();


	// ---------------------------------------------------------------------------
	// Electronic PAS support...
	// ---------------------------------------------------------------------------

	// We can only log on if we've already got a logon gateway...
	private static ServiceInfo logonGateway = null;

	private static ApasClient apasClient = null;
	private static Thread waitingForLogonReply = null;
	private static Thread waitingForPasswordReply = null;
	private static Vector <Thread> waitingForLogoffReply = new Vector<Thread>();

	@SuppressWarnings("rawtypes")
	private static Vector <LogonListener> logonListeners = new Vector<LogonListener>();


	// Services removed by deleteServices(); still used to find the names
	// of services by id and address.
	@SuppressWarnings("rawtypes")
	private static Vector <ServiceInfo> deletedServices = new Vector<ServiceInfo>();


	static long keepAliveIntervalMillis = 30000L;
	static long maxMessageSize = 16777216L;
	static byte sessionProtocolVersion = 64;
	static byte controlSessionOption = 2;
	static final String SDS_ENCODE_V1_NAME = "SDS_ENCODE_V1";
	static final int SDS_ENCODE_V1_BIT = 4;

	// ---------------------------------------------------------------------------

	// ---------------------------------------------------------------------------
	// Services File Grammar...
	// ---------------------------------------------------------------------------
	
	/** A local class used to represent a TCP address and port number
	  */
	static class TCPAddress {
		public String host = "";	// the host part of an address
		public int port = 0;		// the port part of an address

		/** Prints the address */
		@Override
		public String toString() {
			return host + ":" + port;
		}

		// Makes this usable in a Hashtable...
		
		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return host.hashCode() + port;
		}
		
		/** Checks equality */
		@Override
		public boolean equals(Object obj) {
			boolean ret = false;
			
			if (obj.getClass() == TCPAddress.class) {
				TCPAddress that = (TCPAddress) obj;
				
				if (this.port == that.port && this.host.equals(that.host)) {
					ret = true;
				}
			}
			
			return ret;
		}
	}
	

	/** a local class used to information read from the service file. */
	static class ServiceInfo {
		public String domainName = ""; // the domain name read from the service file
		public String name = ""; // the full name of a service
		public int id = 0; // the id of the service
		public boolean encrypted = false; // true if the service is encrypted
		/**
		 * The addresses where the service may be contacted on an IP network
		 */
		public Vector<TCPAddress> addresses = new Vector<TCPAddress>();

		/** Returns service name, service id and address as a string */
		@Override
		public String toString() {
			String ret = "SvcName: " + name + ", " +
			             "Id: " + id + ", " +
					"addresses: ";

			@SuppressWarnings("rawtypes")
			Enumeration addressEnum = addresses.elements();
			
			while (addressEnum.hasMoreElements()) {
				ret += " " + (TCPAddress) addressEnum.nextElement();
            }
			
			return ret + "\n";
		}
	}

	
	// A small state machine for parsing bits of the services files
	static class ServicesFileReader {
		
		private static final int NO_CONTEXT = 0;
		private static final int CONTEXT_NO_BLOCK_START = 1;
		private static final int IN_CONTEXT = 2;
		
		
		ServicesFileReader(Reader reader) throws IOException, OAException {
			BufferedReader buffReader = new BufferedReader(reader);
			
			Hashtable <Integer, Vector<ServiceInfo>> servicesById =
					new Hashtable <Integer, Vector<ServiceInfo>>();
			
			int context = NO_CONTEXT;
			String domainName = "";
			int lineCount = 1;
			
			for (String line = buffReader.readLine();
						line != null;
						line = buffReader.readLine(), ++lineCount) {
				// See if the line contains a comment.
				int commentPos = line.indexOf('!');
				if (commentPos != -1) {
					line = line.substring(0, commentPos);
				}

				
				StringTokenizer tokenizer = new StringTokenizer(line, " \t");
				int tokenCount = tokenizer.countTokens();
				
				if (tokenCount > 0) {
					if (context == CONTEXT_NO_BLOCK_START) {
						// The most recent line contained a domain name.  We
						// must find a block start.

						if (tokenCount != 1 ||
									!tokenizer.nextToken().equals("{")) {
							throw new InitException(
							        "Can't read line " + lineCount + " of services file" +
							        " - expected block" + " start after domain name");
						}
						
						context = IN_CONTEXT;
					}
					else if (tokenCount == 4 || tokenCount == 5) {
						readServiceLine(tokenizer, lineCount, domainName,
								servicesById);
					}
					else if (tokenCount == 1) {
						String firstToken = tokenizer.nextToken();
						
						if (context == IN_CONTEXT) {
							if (!firstToken.equals("}")) {
								throw new InitException(
								        "Can't read line " + lineCount + " of services file" +
								        " - expected block" + " end or service");
							}
							
							context = NO_CONTEXT;
							domainName = "";
						}
						else {
							if (firstToken.equals("{") ||
										firstToken.equals("}")) {
								throw new InitException(
								        "Can't read line " + lineCount + " of services file" +
								        " - unexpected" + " block start or end");								
							}
							
							domainName = firstToken;
							context = CONTEXT_NO_BLOCK_START;
						}
					}
					else {
						throw new InitException(
						        "Can't read read line " + lineCount + " of services file - unexpected" +
						        " number of tokens");
					}
				}
			}
		}

		/**
		 * Reads and validates a single line containing a service definition. Creates or updates
		 * a <code>ServiceInfo</code> entry for the new information and adds this to the service	 
		 * directory.
		 * 
		 * @param tokenizer                 the tokens of the line
		 * @throws IOException              If the config file is unreadable
		 * @throws OAException              If the line is not a valid service definition
		 */
		private void readServiceLine(StringTokenizer tokenizer,
						 int lineCount, String domainName,
						 Hashtable<Integer,Vector<ServiceInfo>> servicesById)
								 throws IOException, OAException {
			ServiceInfo newService = new ServiceInfo();

			boolean newInfo = true;

			Vector<ServiceInfo> servicesWithId = null;

			String type = tokenizer.nextToken();

			if (!type.equals("T")) {
				throw new InitException(
				        "Invalid type \"" + type + "\" at line " + lineCount + " of services file; only TCP/IP connections " +
				        "(type T) are supported"
				        );
			}

			String baseName = tokenizer.nextToken();
			
			String name = baseName;
			
			if (!domainName.equals("")) {
				name = domainName + "." + baseName;
			}

			Object obj = serviceDirectory.get(name);

			if (obj != null) {
				newService = (ServiceInfo) obj;
				newInfo = false;
			}
			else {
				newService.name = name;
				newService.domainName = domainName;
			}

			String idStr = tokenizer.nextToken();
			readId(idStr, lineCount, newInfo, newService);

			String address = tokenizer.nextToken();
			
			if (!readAddress(address, newService)) {
				throw new InitException("Invalid address \"" + address + 
					"\" at line " + lineCount + " of services file - addresses must be in " +
					"host:port format or ipaddress:port format");
			}

			
			servicesWithId = servicesById.get(new Integer(newService.id));
			
			if (servicesWithId != null) {
				@SuppressWarnings("rawtypes")
				Enumeration svcEnum = servicesWithId.elements();
				
				while (svcEnum.hasMoreElements()) {
					ServiceInfo existingSvc = 
							(ServiceInfo) svcEnum.nextElement();
					
					if (existingSvc != newService) {
						if (existingSvc.domainName.equals(newService.domainName)) {
							throw new InitException("Duplicate service id \"" + 
								newService.id + "\" on services \"" +
								newService.name + "\" and \"" + existingSvc.name + "\"");
						}
						else if (existingSvc.addresses.indexOf(newService.addresses.lastElement()) 
																!= -1) { 
							throw new InitException("Duplicate service id \"" +
								newService.id + "\" and address \"" + 
								newService.addresses.lastElement() +
								"\" on services \"" +
								newService.name + "\" and \"" + existingSvc.name + "\"");
						}
					}
				}
			}

			if (newInfo) {
				if (servicesWithId == null) {
					servicesWithId = new Vector<ServiceInfo>();
					servicesById.put(new Integer(newService.id), servicesWithId);
				}
				
				servicesWithId.addElement(newService);
				serviceDirectory.put(newService.name, newService);
			}
		}


		/** Extract the ID from a given line looked at in the service file
		  */
		private void readId(String idStr, int lineCount, boolean newInfo, ServiceInfo newService)
		    throws OAException {
			int id;

			try {
				id = Integer.parseInt(idStr);

				if (newInfo) {
					newService.id = id;
				}
				else {
					if (newService.id != id) {
						throw new InitException(
						        "Two entries for service name \"" + newService.name
						        + "\" with different service ids");
					}
				}
			}
			catch (NumberFormatException e) {
				throw new InitException("Invalid service id \"" + idStr + "\" at line " + lineCount +
				                        " of services file - service ids must " + "be numeric"
				);
			}
		}


		/** True if, and only if, the string address could be parsed 
		  * successfully.  If returning true, the parsed address will have
		  * been appended to the ServiceInfo's list of addresses; otherwise,
		  * nothing will have been appended.
		  * Note that the host name of the address will be used if this can 
		  * be determined.
		  */
		static boolean readAddress(String addressString, ServiceInfo info)
		        throws OAException {
			boolean ret = false;
			
			TCPAddress address = new TCPAddress();
			
			StringTokenizer addrTokenizer = new StringTokenizer(addressString, ":");

			try {
				String addr = addrTokenizer.nextToken();
				String hostName = addr;
				
				try {
					InetAddress addressRec = InetAddress.getByName(addr);
					hostName = addressRec.getHostName();
				}
				catch (UnknownHostException ex) {
					// keep the address as given
				}
				
				address.host = hostName;
				address.port = Integer.parseInt(addrTokenizer.nextToken());

				if (!addrTokenizer.hasMoreTokens()) {
					ret = true;
				}
			}
			catch (NoSuchElementException|NumberFormatException ex) {
				// invalid address; return false
			}
	
			if (ret) {
				// That went OK, appending the address info to the given
				// ServiceInfo.
				info.addresses.addElement(address);
			}
			
			return ret;
		}
	}
	

	// ---------------------------------------------------------------------------

	private OpenAccess() {

		return;
	}


	private static synchronized boolean initialised() { return init; }


	/**
	 * Reads the service file "OAServices" from the standard configuration
	 * path. If the file is not present, or is unreadable an
	 * <code>InitException</code> is thrown. If the file was successfully read,
	 * all services listed in it are added to the service directory.
	 * <p>
	 * Calls {@link #initialise(String)}.
	 * 
	 * @throws OAException <br>
	 *             {@link InitException} if the service file is unreadable
	 */
	public synchronized static void initialise() throws OAException {
		initialise((String) null);
	}


	/**
	 * Reads a named service file from the standard configuration path. If the
	 * file cannot be found, or is unreadable, an <code>InitException</code> is
	 * thrown. If the file was successfully read, all services listed in it are
	 * added to the service directory.
	 * 
	 * @param fileName      The name of the service file to read, or null to
	 *                      read the default service file "OAServices"
	 * 
	 * @throws OAException <br>
	 *             {@link InitException} if the service file is unreadable
	 */
	public synchronized static void initialise(String fileName)
			throws OAException {
		if (!init) {
			FileInputStream inputStream = null;

			if (fileName == null)
				fileName = "OAServices";

			String path = ConfigFile.findConfigFile(fileName);

			if (path == null)
				throw new InitException("Failed to find file \"" + fileName +
				                        "\" on standard configuration path"
				);

			Log.sendTrace("LOG_TRACE", OpenAccess.class.getName(), "initialise",
			              "Reading OpenAccess services from " + path);

			try {
				inputStream = new FileInputStream(path);
				new ServicesFileReader(new InputStreamReader(inputStream));
			}
			catch (IOException e) {
				Log.sendTrace("LOG_WARNING", "OpenAccess", "initialise",
				              "IOException whilst reading services file - \"" +
				              e + "\""
				);
				throw new InitException("IOException - " + e);
			}
			finally {
				if (inputStream != null)
					try { inputStream.close(); } catch (IOException e) { }
			}

			init = true;
		}
	}


	/**
	 * Reads a service file from a URL. If the file cannot be found, or is
	 * unreadable, an <code>InitException</code> is thrown. If the file was
	 * successfully read, all services listed in it are added to the service
	 * directory.
	 * 
	 * @param url                     The URL from which the service file is to
	 *            be read
	 * 
	 * @throws OAException {@link InitException} if the service file is unreadable
	 */
	public synchronized static void initialise(URL url) 
	                throws OAException {
		if (!init) {
			InputStream inputStream = null;

			try {
				inputStream = url.openStream();
				new ServicesFileReader(new InputStreamReader(inputStream));
			}
			catch (IOException e) {
				Log.sendTrace("LOG_WARNING", "OpenAccess", "initialise",
				              "IOException whilst reading services file from URL - \"" + e + "\""
				);
				throw new InitException("IOException - " + e);
			}
			finally {
				if (inputStream != null)
					try { inputStream.close(); } catch (IOException e) { }
			}

			init = true;
		}
	}


	/**
	 * Initialise the electronic PAS logon process. This method sets up the
	 * logon gateway and the client that talks to it, and creates links to
	 * each of the gateway's addresses. Once this method has been called,
	 * logon() can be used.
	 * 
	 * @param logonGatewayId          The service id for the logon gateway
	 * @param  addresses              a list of addresses, in host:port or
	 *            ipaddress:port format, of the logon gateway service
	 * @param userName                the user name passed to the logon client
	 * @param password                the password passed to the logon client
	 * 
	 * @throws OAException {@link InitException} if no address or an invalid
	 *             address is supplied
	 */
	public synchronized static void initialise(int logonGatewayId, String[] addresses,
					   String userName, String password
	)
	        throws OAException {
		initialise(logonGatewayId, addresses, userName, password, null);
	}


	/**
	 * Initialise the electronic PAS logon process. This method sets up the
	 * logon gateway and the client that talks to it, and creates links to
	 * each of the gateway's addresses. Once this method has been called,
	 * logon() can be used.
	 * 
	 * @param logonGatewayId          The service id for the logon gateway
	 * @param  addresses              a list of addresses, in host:port or
	 *            ipaddress:port format, of the logon gateway service
	 * @param userName                the user name passed to the logon client
	 * @param password                the password passed to the logon client
	 * @param encoding                the encoding passed to the logon client
	 * 
	 * @throws OAException {@link InitException} if no address or an invalid
	 *             address is supplied
	 */
	public synchronized static void initialise(int logonGatewayId, String[] addresses,
					   String userName, String password,
					   String encoding
	)
	        throws OAException {
		if (!init) {
			if (addresses.length == 0) {
				throw new InitException(
				        "Must supply at least one address in host:port or ipaddress:port format");
			}
			
			logonGateway = new ServiceInfo();

			// Use a predefined name for the logon gateway; the gateway is
			// identified by its id and addresses.
			logonGateway.name = "__APAS_OALGW__";

			logonGateway.id = logonGatewayId;

			// Process the supplied addresses, which can either be in 
			// the form host:port or ipaddress:port.  The hostname will
			// be used if this can be obtained.
			for (int index = 0; index < addresses.length; ++index) {
				String addr = addresses[index];

				if (!ServicesFileReader.readAddress(addr, logonGateway)) {
					throw new InitException("Invalid address \"" + addr +
					                        "\" at index " + index + " - " + "addresses must be in " +
					                        "host:port format or ipaddress:port format"
					);
				}
			}

			apasClient = new ApasClient (logonGateway.name, logonGateway.id, userName, password, encoding);

			@SuppressWarnings("rawtypes")
			Enumeration enumLogonAddresses = logonGateway.addresses.elements();
			while (enumLogonAddresses.hasMoreElements()) {
				TCPAddress addr = (TCPAddress) enumLogonAddresses.nextElement();

				if (!outLinkList.containsKey(addr)) {
					outLinkList.put(addr, new OutLink(addr.host, addr.port));
				}
			}

			init = true;
		}
	}


	/**
	 * Destroy the OA class, shutdown all connections, and destroys all the
	 * structures OA uses.
	 */
	public static void destroy() {
		Enumeration<?> stopList = null;
		
		synchronized(OpenAccess.class) {
			serviceDirectory = new Hashtable<String,ServiceInfo>();

			deletedServices = new Vector<ServiceInfo>();

			logonGateway = null;

			synchronized (linksByServiceList) {
				Enumeration<?> linksByServiceListEnum = linksByServiceList.keys();

				while (linksByServiceListEnum.hasMoreElements()) {
					linksByServiceList.remove((String) linksByServiceListEnum
							.nextElement());
				}
			}

			stopList = outLinkList.elements();
			outLinkList = new Hashtable<TCPAddress, OutLink>();

			init = false;
		}
		
		while (stopList.hasMoreElements()) {
			OutLink link = (OutLink) stopList.nextElement();
			
			link.stop();
		}
		
		Link.stopTimeoutMonitor();
		
		synchronized (listeners){
			listeners.removeAllElements();
		}
		
		synchronized (logonListeners){
			logonListeners.removeAllElements();
		}
		
		if (apasClient != null) {
			apasClient.stop();
			
			synchronized (apasClient) {
				apasClient = null;
				
				waitingForLogonReply = null;
				waitingForPasswordReply = null;
				waitingForLogoffReply.removeAllElements();
			}
		}
	}


	/** Logs on at the logon gateway, giving up after the specified timeout. */
	 public static void logon (String userName, String password, int timeOutMillis) 
	                                          throws OAException {
		 
		boolean timedOut = false;

		if (apasClient == null) {
			throw new OAException ("" + "Link to logon gateway has not been initialised");
		}

		apasClient.sendLogonRequest (userName, password);

		synchronized (apasClient) {
			if (apasClient.isLoggingOn()) {
				waitingForLogonReply = Thread.currentThread();

				try {
					if (timeOutMillis >= 0) {
						apasClient.wait (timeOutMillis);
					}
					else {
						apasClient.wait();
					}
				}
				catch (InterruptedException ex) {
				}

				waitingForLogonReply = null;
			}

			if (apasClient.isLoggingOn()) {
				// Timed out.
				timedOut = true;
			}
			else if (!apasClient.isLoggedOn()) {
				throw new OAException (apasClient.getErrorText());
			}
		}

		if (timedOut) {
			// Abandon the pending logon.
			apasClient.sendLogoffRequest();
			throw new OAException ("" + "Logon request timed out");
		}
	 }


	/**
	  * Gets the user name from the logon client.
	  * @return Returns the user name, or null if the logon gateway has not been initialised.
	  */
	public static String getUserName(){
		if(apasClient!=null)	{
			return apasClient.getUserName();
		}
		else {
			return null;
		}
	}

	/**
	 * Finds out whether the gateway requires that the password be changed.
	 * @return If the pasword needs to be changed return true. 
	 */
	public static boolean passwordChangeRequired(){
		if (apasClient!=null) {
			return apasClient.passwordChangeRequired();
		}
		else {
			return false;
		}
	}

	// Change password...
	// ---------------------------------------------------------------------------
	
	public static void changePassword (String currentPassword, String newPassword, int timeOutMillis) 
	                    		throws OAException {
		 
		if (apasClient == null) {
			throw new OAException ("" + "Link to logon gateway has not been initialised");
		}

		apasClient.sendChangePasswordRequest (currentPassword, newPassword);

		synchronized (apasClient) {
			if (apasClient.changingPassword()) {
				waitingForPasswordReply = Thread.currentThread();
				try {
					if (timeOutMillis >= 0) {
						apasClient.wait (timeOutMillis);
					}
					else {
						apasClient.wait();
					}
				}
				catch (InterruptedException ex) {
				}
				
				waitingForPasswordReply = null;
			}

			if (apasClient.changingPassword()) {
				// Timed out...
				throw new OAException ("Password change timed out");
			}
			else if (!apasClient.changedPassword()) {
				String errorText = apasClient.getErrorText();
				throw new OAException (errorText);
			}
		}
	 }
	
	public static void logoff(int timeOutMillis) {
		if (apasClient != null) {
			apasClient.sendLogoffRequest();

			synchronized (apasClient) {
				if (apasClient.isLoggingOff()) {
					waitingForLogoffReply.addElement(Thread.currentThread());

					try {
						if (timeOutMillis >= 0) {
							apasClient.wait(timeOutMillis);
						}
						else {
							apasClient.wait();
						}
					}
					catch (InterruptedException ex) {
					}
					
					waitingForLogoffReply.removeElement(Thread.currentThread());
				}
				
				// Delete the service list whether or not the logoff
				// request timed out.
				deleteServices();
			}
		}
	}
	

	/** Defines a logon listener to receive logon event
	 * @param listener the LogonListener to accept the event
 	 */
	@SuppressWarnings("unchecked")
	public static void addLogonListener(LogonListener listener){
		synchronized (logonListeners){
			logonListeners.addElement(listener);
		}
	}

    /** Removes a LogonListener from the list associated with OpenAccess
    * @param listener The LogonListener to be removed
    */
	public static void removeLogonListener(LogonListener listener){
		synchronized (logonListeners){
			logonListeners.removeElement(listener);
		}
	}

	/** Gets the list of services that we can see
	 * @return  returns a list of services as an array of strings
  	 */
	public static synchronized String[] getServices() {
		String[] services = null;
		int index = 0;
		
		@SuppressWarnings("rawtypes")
		Enumeration svcEnum = serviceDirectory.keys();
		
		while (svcEnum.hasMoreElements()) {
			++index;
			svcEnum.nextElement();
		}
		
		svcEnum = serviceDirectory.keys();
		services = new String[index];
		index = 0;
		while (svcEnum.hasMoreElements()) {
			services[index++] = (String) svcEnum.nextElement();
		}

		return services;
	}

    /**
	 *  Makes a link to all the addresses associated with a service name
	 * @param aServiceName the service name to look for
	 * @throws OAException
  	 */
	public static synchronized void
		contactService(String aServiceName)
	  	  throws OAException {
		ServiceInfo serviceInfo = getServiceInfo(aServiceName);

		@SuppressWarnings("rawtypes")
		Enumeration enumAddresses = serviceInfo.addresses.elements();

		while (enumAddresses.hasMoreElements()) {
			TCPAddress addr = (TCPAddress) enumAddresses.nextElement();

			if (!outLinkList.containsKey(addr)) {
				outLinkList.put(addr, new OutLink(addr.host, addr.port));
			}
		}
		return;
	}

	/**
	* Tells whether the service is up
	* @param aServiceName the service name to look for
	* @throws OAException
  	*/
	public static synchronized boolean isServiceUp(String aServiceName)
	        throws OAException {
		boolean ret = false;
		ServiceInfo serviceInfo = getServiceInfo(aServiceName);
		OutLink link = getLink(serviceInfo.name);

		if (link != null) {
			ret = true;
		}

		return ret;
	}

	/**
	 * adds a service listener to the OpenAccess list of service listeners 
   	 * @param aLogonListener the ServiceListener to receive the event
     */
	@SuppressWarnings("unchecked")
	public static void addServiceListener(ServiceListener aLogonListener)
	{

		synchronized(listeners)	{
			listeners.addElement(aLogonListener);
		}
	}

	/** removes a Service listener from the OpenAccess list of service listeners  
	 * 
	 * @param aLogonListener  the service listener to be removed
	 * 
     */
	public static void removeServiceListener(ServiceListener aLogonListener)
	{

		synchronized(listeners)	{
			listeners.removeElement(aLogonListener);
		}
	}



	// ---------------------------------------------------------------------------
	// MCS internal stuff
	// ---------------------------------------------------------------------------

	/** Gets the service ID for a service name
	 * @param aServiceName the service name to look for
 	 * @return  the service id
 	 * @throws OAException
  	 */
	static synchronized int 
		getServiceId(String aServiceName)
	  		throws OAException {
		return getServiceInfo(aServiceName).id;
	}
	
	/** Gets whether the service is encrypted or not
     * @param  aServiceId the service id to look for
     *@return  true if the id for a service is encrypted
     */
	static synchronized boolean isEncrypted(int aServiceId) {
		return encryptedServiceIds.contains(new Integer(aServiceId));
	}

	/** Gets the list of service names for a service id
     * @param  aServiceId the service id to find a service
     * @param  hostName the host name to find the service on
     * @param  port the port number
	 * @return the service names
 	 * @throws OAException
  	 */
	static synchronized Vector<String>
	
		getServiceNames(int aServiceId, String hostName, int port)
	  		throws OAException {
		Vector<String> svcNames = new Vector<String>();
		@SuppressWarnings("rawtypes")
		Enumeration svcEnum = serviceDirectory.elements();

		TCPAddress targetAddress = new TCPAddress();
		targetAddress.host = hostName;
		targetAddress.port = port;

		while (svcEnum.hasMoreElements()) {
			ServiceInfo info = (ServiceInfo) svcEnum.nextElement();

			if (info.id == aServiceId && info.addresses.indexOf(targetAddress) != -1) {
				svcNames.addElement(info.name);
			}
		}

		if (svcNames.isEmpty()) {
			svcEnum = deletedServices.elements();

			while (svcEnum.hasMoreElements()) {
				ServiceInfo info = (ServiceInfo) svcEnum.nextElement();

				if (info.id == aServiceId && info.addresses.indexOf(targetAddress) != -1) {
					svcNames.addElement(info.name);
				}
			}
		}

		if (svcNames.isEmpty()) {
			throw new NoSuchServiceException("" + "No OpenAccess service with id " + aServiceId + 
							 "and address " + hostName + ":" + port
			);
		}

		return svcNames;
	}


	/**
	 * looks up the service list to return the service info for a service name
     * @param  aServiceName the service name to look for
	 *@return  the details of a service
	 *@throws OAException Thrown if there is no service with that name
     */
	static synchronized ServiceInfo getServiceInfo(String aServiceName)
	  		throws OAException {

		ServiceInfo ret = null;
		Object obj = serviceDirectory.get(aServiceName);
		
		if (obj != null) {
			ret = (ServiceInfo) obj;
		}
		else {
			throw new NoSuchServiceException("No OpenAccess service named \"" +
				aServiceName + "\""
			);
		}

		return ret;
	}

	static synchronized int getLocalPort(String aServiceName)
	  		throws OAException {
		ServiceInfo info = getServiceInfo(aServiceName);
		int ret = -1;

		@SuppressWarnings("rawtypes")
		Enumeration addressEnum = info.addresses.elements();

		try {
			// Find out the address of the local machine...
			InetAddress localAddress = InetAddress.getLocalHost();

			while (addressEnum.hasMoreElements() && ret == -1){
				TCPAddress tcpAddress =
				        (TCPAddress) addressEnum.nextElement();

				try {
					InetAddress tcpInetAddress = InetAddress.getByName(tcpAddress.host);
					
					if (localAddress.equals(tcpInetAddress)) {
						ret = tcpAddress.port;
					}
				}
				catch (UnknownHostException ex) {
				}
			}
		}
		catch (UnknownHostException ex) {
			Log.sendTrace("LOG_WARNING", OpenAccess.class.getName(),
			              "getLocalPort", ex
			);
		}

		if (ret == -1) {
			throw new NoLocalPortException("No local instance of this service");
		}

		return ret;
	}

	private static Cipher rxCipher = null;
	private static Cipher txCipher = null;
	private static byte[] challengeStr = null;

	static synchronized void clearSessionCiphers() {
		rxCipher = null;
		txCipher = null;
		challengeStr = null;
	}
	
	static synchronized void initSessionCiphers(byte[] aLocalSessionKey, byte[] aRemoteSessionKey,
						byte[] aChalStr
	) {
		try {
			rxCipher = Cipher.getInstance("RC4");
			txCipher = Cipher.getInstance("RC4");
			challengeStr = aChalStr;

            SecretKeySpec localKeys = new SecretKeySpec(aLocalSessionKey, "RC4");
            SecretKeySpec remoteKeys = new SecretKeySpec(aRemoteSessionKey, "RC4");
            rxCipher.init(Cipher.DECRYPT_MODE, remoteKeys);
            txCipher.init(Cipher.ENCRYPT_MODE, localKeys);
		}
		catch (NoSuchAlgorithmException e) {
			rxCipher = null;
			txCipher = null;
			challengeStr = null;
			Log.sendTrace("LOG_WARNING", 
                                       OpenAccess.class.getName(), 
                                       "initSessionCiphers",
                                       "Could not initialise session ciphers, required encryption is not supported. Encrypted sessions will not be supported.");
		}
		catch (NoSuchPaddingException e) {
			rxCipher = null;
			txCipher = null;
			challengeStr = null;
			Log.sendTrace("LOG_WARNING", 
                                       OpenAccess.class.getName(), 
                                       "initSessionCiphers",
                                       "Could not initialise session ciphers, encryption not supported. Encrypted sessions will not be supported.");
		}
		catch (IllegalArgumentException|GeneralSecurityException e) {
			rxCipher = null;
			txCipher = null;
			challengeStr = null;
			Log.sendTrace("LOG_WARNING", 
                                       OpenAccess.class.getName(), 
                                       "initSessionCiphers",
                                       "Could not initialise session ciphers, received keys are not valid. Encrypted sessions will not be supported.");
		}
		
	}

	
	@SuppressWarnings({ "boxing", "unlikely-arg-type" })
	static synchronized int getNextTxSeqNo(int svcId) {
		int seqNo = 0;
		Integer svcIdKey = new Integer(svcId);
		Integer lastSeq = txSeqNos.get(svcIdKey);

		if (lastSeq == null) {
			txSeqNos.put(svcIdKey, new Integer(1));
		}
		else {
			seqNo = lastSeq.intValue();
			txSeqNos.put(svcIdKey, new Integer(seqNo + 1));
		}
		
		return seqNo;
	}

	private static Hashtable<Integer, Integer> rxSeqNos = new Hashtable<Integer, Integer>();
	private static Hashtable<Integer, Integer> txSeqNos = new Hashtable<Integer, Integer>();

	@SuppressWarnings("boxing")
	static synchronized int getNextRxSeqNo(int svcId) {
		int seqNo = 0;
		Integer svcIdKey = new Integer(svcId);
		Integer lastSeq = rxSeqNos.get(svcIdKey);

		if (lastSeq == null) {
			rxSeqNos.put(svcIdKey, new Integer(1));
		}
		else {
			seqNo = lastSeq.intValue();
			rxSeqNos.put(svcIdKey, new Integer(seqNo + 1));
		}
		
		return seqNo;
	}


	static synchronized StructuredSet encryptMessage(byte[] aMessageBytes, int svcId)
                                                     throws EncryptionException {
		if (txCipher == null) {
			throw new EncryptionException(  
                                        "Cannot encrypt message for service " + 
                                        svcId + ", encryption keys have not" + 
                                        " been initialised."
                                );
                }
                
                StructuredSet download = new StructuredSet();
                
		int seqNo = getNextTxSeqNo(svcId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// Build up the string to MAC...
			dos.writeInt(seqNo);
			dos.write(challengeStr);
			
			for (int i = 0; i < 12; ++i) {
				dos.write((byte) 0);
            }
			
			dos.write(aMessageBytes);
			dos.flush();

			byte[] byteToMac = null;
			byteToMac = baos.toByteArray();
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] mac = digest.digest(byteToMac);

			// ... then the MAC, padding and message to encrypt.
			baos.reset();
			dos.write(mac);
			
			for (int i = 0; i < 12; ++i) {
				dos.write((byte) 0);
            }
			
			dos.write(aMessageBytes);
			byteToMac = baos.toByteArray();
			download.add("MESSAGE", txCipher.update(byteToMac));
		}
		catch (GeneralSecurityException e) {
			throw new EncryptionException(
			        "Cannot encrypt message for service " + svcId +
			        " cannnot get message digest."
			);
		}
		catch (IOException ioex) {
			throw new EncryptionException(
			        "Cannot encrypt message for service " + svcId +
			        " cannnot write MAC string."
			);
		}

		return download;
	}


	static synchronized StructuredSet decryptMessage(
	        StructuredSet aSParamsSS,
	        int p,
	        int m,
	        int appid, 
	        int svcId) throws EncryptionException {

		if (rxCipher == null) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", encryption keys have not been initialised."
			);
		}
		int seqNo = getNextRxSeqNo(svcId);
		StructuredSet download = null;
		Object obj = aSParamsSS.get("MESSAGE");

		if (obj == null) {
			throw new EncryptionException(
			        "Received encrypted message from " + svcId +
			        " with invalid format."
			);
		}
		else if (obj.getClass() != byte[].class) {
			throw new EncryptionException(
			        "Cannot decrypt message from " + svcId +
			        ", it contains an invalid " + "message field."
			);
		}

		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA1");
		}
		catch (GeneralSecurityException e) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", cannot find message digest."
			);
		}

		byte[] encryptedStr = (byte[]) obj;

		if (encryptedStr.length < digest.getDigestLength()) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        " it has an invalid size."
			);
		}

		byte[] decrytedStr = rxCipher.update(encryptedStr);
		byte[] mac = new byte[digest.getDigestLength()];

		for (int index = 0; index < digest.getDigestLength(); ++index) {
			mac[index] = decrytedStr[index];
		}

		byte[] completeMessage = new byte[encryptedStr.length - 
		                                  digest.getDigestLength()];

		for (int i = 0; i < completeMessage.length; ++i) {
			completeMessage[i] = 
			        decrytedStr[digest.getDigestLength() + i];
        }

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] calculatedMacStr = null;

		try {
			dos.writeInt(seqNo);
			dos.write(challengeStr);
			dos.write(completeMessage);
			dos.flush();

			byte[] byteToMac = baos.toByteArray();
			calculatedMacStr = digest.digest(byteToMac);
		}
		catch (IOException e) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", error writing MAC string."
			);
		}

		boolean macOk = true;

		if (calculatedMacStr.length != mac.length) {
			macOk = false;
		}
		else {
			for (int index = 0; index < calculatedMacStr.length; ++index) {
				if (mac[index] != calculatedMacStr[index]) {
					macOk = false;
				}
			}
		}

		if (!macOk) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", it has an invalid MAC."
			);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(
		        completeMessage);

		DataInputStream dis = new DataInputStream(bais);

		Message aStructuredMessage = null;

		try {
			aStructuredMessage = new Message(
					dis, 
					completeMessage.length, 
					p, m, appid, svcId);

			download = aStructuredMessage.getStructuredSet();
		}
		catch (IOException e) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", IO error building new message."
			);
		}
		catch (InvalidItemException e) {
			throw new EncryptionException(
			        "Cannot decrypt message from service " + svcId +
			        ", invalid item building new message."
			);
		}

		return download;
	}


	/**
	 * Called when a link reports that a service is up. The link is added to
	 * the links of each service name with the given id at the link's address.
	 * When it is the first link for a service name, the logon client (for the
	 * logon gateway) or the service listeners are told that the service is up.
	 * 
	 * @param aServiceId     the id of the service that came up
	 * @param aLocalOutLink  the link on which the service came up
	 */
	@SuppressWarnings("boxing")
	static void 
	serviceUp(int aServiceId, OutLink aLocalOutLink) {

		try {
			Vector<String> serviceNames = null;
			boolean isAuthService = false;
			
			if (isLogonGateway(aServiceId, 
			                   aLocalOutLink.getHost(), 
			                   aLocalOutLink.getPort()
			                   )
			) {
				isAuthService = true;
				// The logon gateway is only known by its predefined name.
				serviceNames = new Vector<String>();
				serviceNames.addElement(logonGateway.name);
			}
			else {
				serviceNames = getServiceNames(
						aServiceId,
						aLocalOutLink.getHost(),
						aLocalOutLink.getPort()
				);
			}

			@SuppressWarnings("rawtypes")
			Enumeration svcNameEnum = serviceNames.elements();
			
			while (svcNameEnum.hasMoreElements()) {
				String serviceName = (String) svcNameEnum.nextElement();
				boolean firstServiceOfType = false;

				synchronized (linksByServiceList) {
					Vector<OutLink> linkList = linksByServiceList.get(serviceName);
					
					if (linkList == null) {
						// 1st service of this type
						firstServiceOfType = true;
						linkList = new Vector<OutLink>();
						linksByServiceList.put(serviceName, linkList);
					}
					else if (linkList.isEmpty()) {
						firstServiceOfType = true;
					}

					linkList.addElement(aLocalOutLink);
				}

				if (isAuthService && firstServiceOfType) {
					// Tell the logon client that the gateway is up.
					apasClient.serviceUp (new ServiceEvent (serviceName, ServiceEvent.UP));
				}
				else if (firstServiceOfType) {
					synchronized (listeners) {
						@SuppressWarnings("rawtypes")
						Enumeration listenerEnum = listeners.elements();
						
						while (listenerEnum.hasMoreElements()) {
							ServiceListener listener = (ServiceListener)
									                          listenerEnum.nextElement();
							listener.serviceUp(
									   new ServiceEvent(serviceName, ServiceEvent.UP));
						}
					}
				}
			}
		}
		catch (OAException ex) {
			// Unknown services are only reported while initialised and
			// not on the logon gateway link.
			if (initialised() && !isLogonGatewayLink(aLocalOutLink.getHost(), aLocalOutLink.getPort())
			) {
				Log.sendTrace("LOG_WARNING", "OpenAccess", "serviceUp",
				             ("Received service up for unknown service id " + aServiceId + 
				             " on link " + aLocalOutLink.getAddress())
				);
			}
		}
	}

	/**
	 * Called when a link reports that a service is down. The link is removed
	 * from the links of each service name with the given id at the link's
	 * address. If it was the active link, the logon client (for the logon
	 * gateway) or the service listeners are told that the service is down,
	 * and up again if another link remains.
	 *
	 * @param aServiceId     the id of the service that went down
	 * @param aLocalOutLink  the link whose service has just become unavailable
	 */
	@SuppressWarnings({ "boxing", "rawtypes", "unchecked" })
	static void serviceDown(int aServiceId, OutLink aLocalOutLink) {
		try {
			Vector<String> serviceNames = null;
			boolean isAuthService = false;
			
			if (isLogonGateway(aServiceId, 
			                   aLocalOutLink.getHost(), 
			                   aLocalOutLink.getPort()
			                   )
			) {
				isAuthService = true;
				// The logon gateway is only known by its predefined name.
				serviceNames = new Vector<String>();
				serviceNames.addElement(logonGateway.name);
			}
			else {
				// Clear the seq nos for the encrypted transmition associated with
				// the service down.
				if (isEncrypted(aServiceId)) {
					if ( txSeqNos.get(new Integer(aServiceId)) != null ) {
						txSeqNos.put(new Integer(aServiceId), new Integer(0));
					}
					if ( rxSeqNos.get(new Integer(aServiceId)) != null ) {
						rxSeqNos.put(new Integer(aServiceId), new Integer(0));
					}
				}

				serviceNames = getServiceNames(
						aServiceId,
						aLocalOutLink.getHost(),
						aLocalOutLink.getPort()
				);
			}
			
			Enumeration svcNameEnum = serviceNames.elements();
			
			while (svcNameEnum.hasMoreElements()) {
				String serviceName = (String) svcNameEnum.nextElement();

				boolean serviceDeadOrUseless = false;
				Vector<OutLink> servicesOfType = null;

				synchronized (linksByServiceList) {
					servicesOfType = linksByServiceList.get(serviceName);

					if (servicesOfType != null && !servicesOfType.isEmpty()) {
						OutLink deadLink = servicesOfType.elementAt(0);
						
						if (deadLink == aLocalOutLink) {
							serviceDeadOrUseless = true;
						}

						servicesOfType.removeElement(aLocalOutLink);
					}
				}

				if (isAuthService && serviceDeadOrUseless) {
					apasClient.serviceDown (new ServiceEvent (serviceName, ServiceEvent.DOWN));

					if (!servicesOfType.isEmpty()) {
						// Another link to the gateway is still available.
						apasClient.serviceUp (new ServiceEvent (serviceName, ServiceEvent.UP));
					}
				}
				else if (serviceDeadOrUseless) {
					synchronized (listeners) {
						Enumeration listenerEnum = listeners.elements();
						
						while (listenerEnum.hasMoreElements()) {
							ServiceListener listener = (ServiceListener)
									listenerEnum.nextElement();
							
							listener.serviceDown(
									new ServiceEvent(serviceName, ServiceEvent.DOWN));
						}
					}

					if (!servicesOfType.isEmpty()) {
						// The service is still provided on another link.
						synchronized (listeners) {
							Enumeration listenerEnum = listeners.elements();
							
							while (listenerEnum.hasMoreElements()) {
								ServiceListener listener = (ServiceListener)
										listenerEnum.nextElement();
								
								listener.serviceUp(
										new ServiceEvent(serviceName, ServiceEvent.UP));
							}
						}
					}
				}

				synchronized (linksByServiceList) {
					if (servicesOfType != null && servicesOfType.isEmpty()) {
						// This service is no longer being served.
						linksByServiceList.remove(serviceName);
					}
				}
			}
		}
		catch (OAException ex) {
			// Unknown services are only reported while initialised and
			// not on the logon gateway link.
			if (initialised() && 
			    !isLogonGatewayLink(aLocalOutLink.getHost(), 
			                        aLocalOutLink.getPort()
			                        )
			) {
				Log.sendTrace("LOG_WARNING", "OpenAccess", "serviceDown",
				              ("Received service down for unknown service id " +
				              aServiceId + " on link " + aLocalOutLink.getAddress())
				);	
			}
		}
	}
	
	/**
	 * returns the first link associated with a given service
	 *@param aServiceName the name of the service
	 * @return The first element in a Vector of all Links in linksByServiceList,
	 *         or null if there is none
	 */
	@SuppressWarnings({ "boxing", "unlikely-arg-type" })
	static OutLink
			getLink(String aServiceName) {
		OutLink ret = null;
		
		synchronized (linksByServiceList) {
			Vector<OutLink> vctLink = linksByServiceList.get(aServiceName);
			
			if ((vctLink != null) && (!vctLink.isEmpty())) {
				ret = vctLink.elementAt(0);
			}
		}

		return ret;
	}
	
	/**
	* Determines whether we shall disable Nagle algorithm on an outlink.
	* Nagle is disabled by default, 
	* but is enabled by a system property being set. 
	* When set the value of the property is not checked.
	*/
	static boolean nagleDisable() {
		boolean disable = true;
		
		try {
			String enableNagle = System.getProperty("com.lantevex.FID_NAGLE_ENABLE");
			
			if (enableNagle != null) {
				disable = false;
			}
		}
		catch (SecurityException ex) {
			// do nothing ;
		}
		
		return disable;
	}
	
	/**
	* Returns the vector of requested capabilities, read from System Properties.
	* Uses a different system property depending on whether the outbound
	* connection is to the local host or to a remote one.
	*/
	@SuppressWarnings("rawtypes")
	static Vector<String> requestCapabilities(InetAddress addr) {
		Vector<String> ret = new Vector<String>();
		String capRequests = null;

		try {
			if (InetAddress.getLocalHost().equals(addr)) {
				// ... it's a local address.
				
				try {
					capRequests = System.getProperty("com.lantevex.FID_DEFAULT_LOCAL_CAPABILITIES");
				}
				catch (SecurityException ex) {
					// do nothing ;
				}
				
				if (capRequests == null) {
					capRequests = "";
				}
			}
			else {
				// ... not a local address, so ask for some info encoding.
				try {
					capRequests = System.getProperty("com.lantevex.FID_DEFAULT_REMOTE_CAPABILITIES");
				}
				catch (SecurityException ex) {
					// do nothing ;
				}
				
				if (capRequests == null) {
					capRequests = SDS_ENCODE_V1_NAME;
				}
			}	

			if (!capRequests.equals("")) {
				StringTokenizer tokenizer = new StringTokenizer(capRequests, " ");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (getCapabilityBit(token) != 0) {
						ret.addElement(token);
					} 
					else {
						Log.sendTrace("LOG_WARNING",
						              OpenAccess.class.getName(),
							      "buildCapabilityRequest", 
							      token + " is not a supported capability" 
						);
					}
				}
			}
		}
		catch (UnknownHostException ex) {
		}

		return ret;
		}
	
	/**
	* Will the capability be allowed?
	* 
	* Checks a requested capability against system properties to see
	* if the requested capability will be allowed.   This will be the 
	* case if the system property is not set or the requested
	* capability is found in its list.
	*/
   static boolean allowRequestedCapability(String aRequestedCapability) {
           boolean ret = false;
           long capabilityBit = getCapabilityBit(aRequestedCapability);
           if (capabilityBit != 0) {
                   String allowCapabilities = null;

                   try {
                           allowCapabilities = System.getProperty("com.lantevex.FID_ALLOW_INCOMING_CAPABILITIES");
                   }
                   catch (SecurityException ex) {
                           // do nothing ;
                   }
                   if (allowCapabilities == null) {
                           ret = true;
                   }
                   else {
                           StringTokenizer tokenizer = new StringTokenizer(allowCapabilities, " ");
                           while (tokenizer.hasMoreTokens() && !ret) {
                                   String token = tokenizer.nextToken();
                                   if (token.equals(aRequestedCapability)) {
                                           ret = true;
                                   }
                           }
                   }
           }
           return ret;
   }
   
	/**
	* Returns the bit for the named capability, or 0 if the capability
	* is not supported.
	*/
   static long getCapabilityBit(String aCapability) {
           long bit = 0;
           
                   if (aCapability.equals(SDS_ENCODE_V1_NAME)) {
                           bit = SDS_ENCODE_V1_BIT;
                   }
           return bit;
   }
	
	/**
	* Tells whether given service id, host and port is the logon gateway
	*/
	static boolean isLogonGateway(int serviceId, String hostName, int port) {
		boolean ret = false;

		if (isLogonGatewayLink(hostName, port)) {
			if (logonGateway.id == serviceId) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	* Tells whether given host and port is an address of the logon gateway
	*/
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static boolean isLogonGatewayLink(String hostName, int port) {
		boolean ret = false;

		if (logonGateway != null) {
			TCPAddress addr = new TCPAddress();

			addr.host = hostName;
			addr.port = port;

			if (logonGateway.addresses.indexOf(addr) != -1) {
				ret = true;
			}
		}

		return ret;
	}

	static void logonReply(boolean successful, String responseCode, String errorText) {
		if (!successful) {
			Log.sendTrace("LOG_WARNING", OpenAccess.class.getName(),
			              "logonReply",
			              "\"" + responseCode + "\" failed to logon - " + errorText
			);
		}

		synchronized (apasClient) {
			if (waitingForLogonReply != null) {
				waitingForLogonReply.interrupt();
			}
		}
	}


	static void changePasswordReply(boolean successful, String responseCode, String errorText) {
		if (!successful) {
			Log.sendTrace("LOG_WARNING", OpenAccess.class.getName(),
			              "changePasswordReply",
			              "\"" + responseCode + "\" failed to change password - " + errorText
			);
		}

		synchronized (apasClient) {
			if (waitingForPasswordReply != null) {
				waitingForPasswordReply.interrupt();
			}
		}
	}


	static void logoffReply() {
		synchronized (apasClient) {

			// Wake every thread waiting for a logoff reply.
			{
				@SuppressWarnings("rawtypes")
				Enumeration enumThread = waitingForLogoffReply.elements();

				while (enumThread.hasMoreElements()) {
					Thread thrd = (Thread)enumThread.nextElement();

					thrd.interrupt();
				}
			}

			// Do the same for logon and password change.
			if (waitingForLogonReply != null) {
				waitingForLogonReply.interrupt();
			}

			if (waitingForPasswordReply != null) {
				waitingForPasswordReply.interrupt();
			}
		}
	}
	

	static void logonRevoked(String responseCode, String errorText) {
		synchronized (logonListeners){
			if (logonListeners.isEmpty()) {
					Log.sendTrace("LOG_WARNING", 
					              OpenAccess.class.getName(),
					              "logonRevoked",
					    "User " + responseCode + "'s logon has been revoked" 
					    + ", but no listener to handle it"
						);
					
			}
			else{
				@SuppressWarnings("rawtypes")
				Enumeration logonEnum = logonListeners.elements();
				
				while (logonEnum.hasMoreElements()) {
					LogonListener listener = (LogonListener) logonEnum.nextElement();
	
					listener.logonRevoked(new LogonEvent(responseCode, errorText));
				}
			}
		 }

		synchronized (apasClient) {

			// Wake every thread waiting for a logoff reply.
			{
				Enumeration<?> enumThread = waitingForLogoffReply.elements();

				while (enumThread.hasMoreElements()) {
					Thread thrd = (Thread)enumThread.nextElement();

					thrd.interrupt();
				}
			}

			// Do the same for logon and password change.
			if (waitingForLogonReply != null) {
				waitingForLogonReply.interrupt();
			}

			if (waitingForPasswordReply != null) {
				waitingForPasswordReply.interrupt();
			}
		}

		deleteServices();
	}

	@SuppressWarnings("unchecked")
	static synchronized void
		addServices(Enumeration aServiceListEnum, String serverTime, OutLink link) {

		String serviceInfoList = 
			"Active link: " + link.getAddress() + "\n" +
			"Server time: " + serverTime + "\n";

		while (aServiceListEnum != null && aServiceListEnum.hasMoreElements()){
			Object elem = aServiceListEnum.nextElement();
			String serviceName = null;
			int serviceId = -1;
			String ipAddress = null;
			int port = -1;
			boolean onLink = false;
			boolean encrypted = false;
			
			if (elem != null && elem.getClass() == StructuredSet.class){
				StructuredSet serviceSS = (StructuredSet) elem;
				{
					Object srvcName = serviceSS.get("SERVICE_NAME");
					if (srvcName != null && srvcName.getClass() == String.class){
						serviceName = (String) srvcName;
					}
				}
				{
					Object srvcId= serviceSS.get("SERVICE_ID");
					if (srvcId != null && srvcId.getClass() == Integer.class){
						serviceId = ((Integer) srvcId).intValue();				
					}
				}
				
				// If we have a host name and port, the service is at that
				// address, otherwise it is reached through this link.
				{
					Object hostName = serviceSS.get("HOST_NAME");
					if (hostName != null && hostName.getClass() == String.class) {
						ipAddress = (String) hostName;
					
						Object portNo  = serviceSS.get("PORT_NUMBER");
						if (portNo != null && portNo.getClass() == Integer.class) {
							port = ((Integer) portNo).intValue();
						}
					}
					else {
						ipAddress = link.getHost();
						port = link.getPort();

						Object enc = serviceSS.get("ENCRYPTED");
						if (enc != null && enc.getClass() == String.class) {
							if (enc.equals("Y")) {
								encrypted = true;
							}
						}

						onLink = true;
					}
				}
			}
			if (serviceName != null && serviceId != -1 && ipAddress != null && port != -1) {
				if (onLink) {
					if (encrypted) {
						serviceInfoList += "\nE ";
					}
					else {
						serviceInfoList += "\nS ";
					}
				}
				else {
					serviceInfoList += "\nT ";
				}

				String padding = "                        ";
				
				serviceInfoList += (serviceName + padding).substring(0, padding.length());
				serviceInfoList += (Integer.toString(serviceId ) + padding).substring(0, padding.length());

				if (onLink) {
					serviceInfoList += "secure:0";
				}
				else {
					serviceInfoList += ipAddress + ":" + Integer.toString(port);
				}

				TCPAddress aTCPAddress = new TCPAddress();
				aTCPAddress.host = ipAddress;
				aTCPAddress.port = port;
				
				Object obj = serviceDirectory.get(serviceName);
				if (obj != null) {
					ServiceInfo serviceInfo = (ServiceInfo) obj;

					if (serviceInfo.id != serviceId) {
						Log.sendTrace("LOG_WARNING", OpenAccess.class.getName(),
						              "addServices",
						              "Two entries for service name \"" + serviceName
						              + "\" with different service ids - " + "ignoring service \"" +
						              serviceId + "\""
						);
					}
					else {
						// Known service; record the address if it is new.
						if (serviceInfo.addresses.indexOf(aTCPAddress) == -1) {
							serviceInfo.addresses.addElement(aTCPAddress);
						}
					}
				}
				else {
					ServiceInfo serviceInfo = new ServiceInfo();
					
					serviceInfo.name = serviceName;
					serviceInfo.id = serviceId;
					serviceInfo.encrypted = encrypted;
					serviceInfo.addresses.addElement(aTCPAddress);

					serviceDirectory.put(serviceInfo.name, serviceInfo);
					
					if (encrypted) {
						encryptedServiceIds.add(new Integer(serviceId));
					}
				}
			}
		}
		
		Log.sendTrace("LOG_TRACE", OpenAccess.class.getName(),
		              "addServices", serviceInfoList
		) ;
	}
	
	
	@SuppressWarnings("rawtypes")
	static void deleteServices() {
		synchronized (OpenAccess.class) {
			Enumeration elems = serviceDirectory.keys();
			
			while (elems.hasMoreElements()) {
				deletedServices.addElement(serviceDirectory.remove(elems.nextElement()));
			}
		}

		Enumeration tcpAddrElems = outLinkList.keys();
		
		while (tcpAddrElems.hasMoreElements()) {
			TCPAddress tcpAddr = (TCPAddress)tcpAddrElems.nextElement();
			
			if (!isLogonGatewayLink(tcpAddr.host, tcpAddr.port)) {
				outLinkList.get(tcpAddr).stop();
				outLinkList.remove(tcpAddr);
			}
		}
	}
}
