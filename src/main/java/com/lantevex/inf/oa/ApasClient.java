package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Used by <code>OpenAccess</code> to log on and off to APAS gateways
 * <p>
 * Creates the password encryption ciphers used when logging on and the
 * session ciphers used by <code>OutLink</code>s to encrypt session messages.
 */
class ApasClient implements ServiceListener, 
                            SessionListener {
      
  private static final String perforceId="@(#) $Id:$";
                            
  // States logon can be in in
  private static final int SERVICE_DOWN   = 1;
  private static final int LOGGING_ON     = 2;
  private static final int LOGGED_ON      = 3;
  private static final int LOGGING_OFF    = 4;
  private static final int LOGGED_OFF     = 5;
  private static final int LOGON_FAILED   = 6;

  // States password changing can be in in
  private static final int NOT_CHANGING_PASSWORD = 1;
  private static final int CHANGING_PASSWORD     = 2;
  private static final int CHANGED_PASSWORD      = 3;

  // Logon parameters supplied in the constructor
  private String logonGatewayName = null;
  private int logonGatewayId = -1;
  private String systemGroupId = null;
  private String application = null;
  private String pcId = null;

  // The username we logon with
  private String userName = null;

  // The password cipher used to authenticate logon
  private Cipher passwordCipher = null;

  // The current logon session
  private Session session = null;

  // The current logon state and the number of logons made for this user
  private int state = LOGGED_OFF;
  private int numLogons = 0;

  // The error text from the last logon, logoff or password change
  private String errorText = null;

  // True if there is an account password change required on the next logon
  private boolean passwordChangeRequired = false;

  // The current password changing state
  private int passwordState = NOT_CHANGING_PASSWORD;

  // The old and new passwords if we are changing the password
  private String oldPassword = null;
  private String newPassword = null;

  // RSA KeyPair to generate session ciphers from the login session RSA private key
  private KeyPair sessionKeyPair = null;

  // Password cipher to generate session ciphers from the login session DES key
  private Cipher macPasswordCipher = null;

  // Timer thread that updates the state when login fails.
  private Timer timerThread = null;
  private TimerTask logonFailedTask = null;

  /**
   * TimerTask that updates state a delay after logon failed is received, because the
   * gateway closes the connection on receiving logon failed.
   * <p>
   * If a service came back up or another logon was attempted in between the two then this
   * task's state updating behaviour is cancelled.
   */
  private class LogonFailedTask extends TimerTask {

    // The session on which logon failure is received
    private Session failedSession = null;

    /**
     * Constructs a logon failed task.
     *
     * @param failedSession the session on which a logon failed message is received
     */
    public LogonFailedTask(Session failedSession) {
      this.failedSession = failedSession;
    }

    /**
     * Start the logon failed task.
     */
    public void run() {
      synchronized(failedSession) {
        synchronized(ApasClient.this) {
          if (state == LOGON_FAILED) {
            state = LOGGED_OFF;
            if (numLogons == 0)
              OpenAccess.logonReply(false, userName, errorText);
            else
              OpenAccess.logonRevoked(userName, errorText);
          }
        }
      }
    }
  }

  /*
   * Methods to help create ciphers
   */

  /**
   * Derives a Triple DES key from the given key using the provided digest algorithm.
   *
   * @return a new Triple DES symmetric key
   */
  private SecretKey createKey(byte[] key, MessageDigest alg) throws GeneralSecurityException {
    byte[] dkey   = alg.digest(key);
    byte[] keyBuf = new byte[24];                   // empty crypt key for 3DES
    // 3DES needs a 24-byte key; spread the SHA-1 digest over it, 7 bytes per 8-byte block (6 in the last)
    int i, j, len;
    for (i = 0, len = (24/8); i < len ; i ++ ) {
        int iter = (i < len-1) ? 7 : 6;
        for (j=0; j < iter; j++) {
            keyBuf[i*8+j] = dkey[i*7+j];
        }
    }

    return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(keyBuf));
  }

  /**
   * Generates an initialisation vector for the given key and algorithm.
   *
   * @return initialisation vector
   */
  private IvParameterSpec createIV(byte[] key, MessageDigest alg) {

    byte[] iv = new byte[8];
    byte[] md;                                      /* digest */
    int used = 0;
    int needed1 = 24;
    int needed2 = 8;

    /* loop */
    md = null;
    do {

      /* digest */
      alg.reset();                                  /* clear */
      if (md != null)                               /* prev iter */
        alg.update(md, 0, md.length);               /* prev digest */
      alg.update(key);                              /* cipher key */
      md = alg.digest();                            /* digest */
      int i = 0;
      if (needed1 > 0 && i != md.length) {
        int n = (needed1 < md.length - i) ? needed1 : md.length - i;
        needed1 -= n;
        i += n;
      }
      if (needed2 > 0 && i != md.length) {
        int n = (needed2 < md.length - i) ? needed2 : md.length - i;
        needed2 -= n;
        for ( ; n != 0; n--, i++)                   /* copy while left */
          iv[used++] = md[i];
      }

      /* loop? */
    } while (needed1 != 0 || needed2 != 0);         /* while still needed */

    /* return */
    return new IvParameterSpec(iv, 0, 8);
   }

  /*
   * Ciphers and builder methods for their parts
   */

  /**
   * Sets the password cipher from the given password.
   * <p>
   * Stores the password cipher and uses it when authenticating a logon.
   *
   * @param password the password to store
   */
  private void setPassword(String password) throws GeneralSecurityException {
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    passwordCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    SecretKey key = createKey(password.getBytes(), sha1);
    passwordCipher.init(Cipher.ENCRYPT_MODE, key, createIV(key.getEncoded(), sha1));
  }

  /**
   * Sets the session password cipher from the given password.
   * <p>
   * Stores the password cipher and uses it when creating the session ciphers.
   *
   * @param password the password to store
   */
  private void setMACPassword(String password) {
    try {
      macPasswordCipher = null;
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      macPasswordCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      SecretKey key = createKey(password.getBytes(), sha1);
      macPasswordCipher.init(Cipher.ENCRYPT_MODE, key, createIV(key.getEncoded(), sha1));
    } catch (GeneralSecurityException gse) {
      macPasswordCipher = null;
      Log.sendTrace("LOG_WARNING", getClass().getName(), "setMACPassword",
        "Cannot generate session encryption key. Session encrpytion will not be supported.");
    }
  }

  /**
   * Builds and returns a structured set representing a logon key request message.
   *
   * @return a structured set for a logon key request message
   */
  private StructuredSet logonKeyRequest() {
    String clientName = "";
    String clientIp = "";
    try { InetAddress inet = InetAddress.getLocalHost();
          clientName = inet.getHostName();
          clientIp = inet.getHostAddress();
    } catch (UnknownHostException uhe) { }

    StructuredSet s = new StructuredSet();
    s.add("MESSAGE_TYPE", "REQ_LOGON_KEY");
    s.add("MF_VERSION", new Integer(4));
    s.add("USER_NAME", userName);
    s.add("CLIENT_NAME", clientName);
    s.add("CLIENT_IP_ADDR", clientIp);
    s.add("SYSTEM_GROUP_ID", systemGroupId);
    s.add("APPLICATION", application);

    return s;
  }

  /**
   * Builds and returns a structured set representing a password change request.
   * <p>
   * Uses the old and new passwords and the given RSA public key to produce the message.
   *
   * @return a structured set for a password change request message
   */
  private StructuredSet passwordChangeRequest(byte[] modulus, byte[] exponent) throws GeneralSecurityException {
    // Get hashes of the old and new passwords
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    byte[] oldDigest = sha1.digest(oldPassword.getBytes());
    byte[] newDigest = sha1.digest(newPassword.getBytes());
    byte[] verifDigest = sha1.digest(newPassword.toUpperCase().getBytes());
    // Generate a 3DES key to encrypt these three hashes
    byte[] desKey = new byte[24];
    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
    random.setSeed(SecureRandom.getSeed(128));
    random.nextBytes(desKey);
    SecretKey skey1 = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(desKey));
    Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    c1.init(Cipher.ENCRYPT_MODE, skey1, createIV(skey1.getEncoded(), sha1));
    // Create a public key from the given modulus and exponent bytes
    PublicKey pkey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    Cipher c2 = Cipher.getInstance("RSA");
    c2.init(Cipher.ENCRYPT_MODE, pkey);

    // Build the password change message
    StructuredSet s = new StructuredSet();
    s.add("MESSAGE_TYPE", "REQ_PW_CHANGE");
    s.add("MF_VERSION", new Integer(2));
    s.add("USER_NAME", userName);
    s.add("OLD_PASSWORD", c1.doFinal(oldDigest));
    s.add("NEW_PASSWORD", c1.doFinal(newDigest));
    s.add("VERIFICATION_PASSWORD", c1.doFinal(verifDigest));
    s.add("DES_KEY", c2.doFinal(skey1.getEncoded()));

    return s;
  }

  /**
   * Validates that the user's new password satisfies the password rules returned by the gateway.
   *
   * @param rules the password rules returned by the gateway
   * @throws OAException if the new password does not satisfy one or more of the password rules
   */
  private void validateNewPassword(StructuredSet rules) throws OAException {
    Object o;

    // Password cannot be the same as username
    o = rules.get("DISALLOW_USERNAME");
    if (o != null && o.getClass() == Byte.class && ((Byte)o).byteValue() == 'Y') {
      if (newPassword.equalsIgnoreCase(userName))
        throw new OAException("Usernames cannot be used as passwords");
    }

    // Password has a minimum length
    o = rules.get("MIN_LENGTH");
    if (o != null && o.getClass() == Integer.class) {
      int minLength = ((Integer)o).intValue();
      if (newPassword.length() < minLength)
        throw new OAException("Passwords must be at least " + minLength + " characters long");
    }

    // Password does not have illegal number of repeating characters
    o = rules.get("MAX_REPEATING");
    if (o != null && o.getClass() == Integer.class) {
      int maxRepeating = ((Integer)o).intValue();
      if (maxRepeating > 0) {
        int currentRepeating = 1; // Need to start at 1
        for (int i = 1; i < newPassword.length(); i++) {
          if (newPassword.charAt(i) == newPassword.charAt(i - 1)) {
            currentRepeating++;
            if (currentRepeating > maxRepeating)
              throw new OAException("Passwords cannot contain more than " + maxRepeating + " repeating characters");
          } else
            currentRepeating = 1;
        }
      }
    }

    // Password does not start or end with a single numeric digit
    o = rules.get("DISALLOW_SINGLE_NUM_AT_END");
    if (o != null && o.getClass() == Byte.class && ((Byte)o).byteValue() == 'Y') {
      if (Pattern.matches("[0-9][^0-9]*", newPassword) || Pattern.matches("[^0-9]*[0-9]", newPassword))
        throw new OAException("Passwords cannot start or end with a single numeric digit");
    }

    // Password contains a mix of alphabetic and numeric characters
    o = rules.get("MIX_CHARS");
    if (o != null && o.getClass() == Byte.class && ((Byte)o).byteValue() == 'Y') {
      if ( !Pattern.matches("[^\\p{Alpha}]*\\p{Alpha}.*", newPassword) ||
           !Pattern.matches("[^\\p{Digit}]*\\p{Digit}.*", newPassword))
        throw new OAException("Passwords must contain a mix of alphabetic and numeric characters");
    }

    // Password contains at least 2 of upper case, lower case, numeric or punctuation
    o = rules.get("MIX_GROUPS");
    if (o != null && o.getClass() == Byte.class && ((Byte)o).byteValue() == 'Y') {
      int mixed = 0;

      // Check for 1 upper case
      if (Pattern.matches("[^\\p{Upper}]*\\p{Upper}.*", newPassword))
        mixed++;
      // 1 lower case
      if (Pattern.matches("[^\\p{Lower}]*\\p{Lower}.*", newPassword))
        mixed++;
      // 1 numeric digit
      if (Pattern.matches("[^\\p{Digit}]*\\p{Digit}.*", newPassword))
        mixed++;
      // 1 punctuation character
      if (Pattern.matches("[^\\p{Punct}]*\\p{Punct}.*", newPassword))
        mixed++;

      if (mixed < 2)
        throw new OAException("Passwords must contain at least two types of character. Valid character types are upper case letters, lower case letters, numbers and symbols");
    }
  }

  /*
   * Method to read a structured set and perform the appropriate logon actions
   */

  /**
   * Process the given logon session message and perform the appropriate actions.
   * <p>
   * Sends another logon message if the reply to the logon key request was successful.
   * If an exception occurs then it is propogated up to where it can be handled appropriately.
   * <p>
   * Potentially call <code>OpenAccess.logonReply</code>,
   * <code>OpenAccess.logonRevoked</code>,
   * <code>OpenAccess.logoffReply</code>,
   * <code>OpenAccess.changePasswordReply</code> or
   * <code>OpenAccess.addServices</code> with appropriate data depending on the
   * message type and its current state.
   *
   * @param s the logon session message to process
   * @throws GeneralSecurityException if a security error occurred
   * @throws OAException if an error other than a security error occurs
   */
  private void logonSessionMessage(StructuredSet s)
               throws GeneralSecurityException, OAException {
    Object o;
    String messageType = null;
    int errorCode = 0;

    o = s.get("MESSAGE_TYPE");
    if (o == null || o.getClass() != String.class)
      throw new OAException("Received reply on logon session with no MESSAGE_TYPE");
    messageType = (String)o;

    // Found an error on the gateway, if more data then it is the error text
    o = s.get("ERROR_CODE");
    if (o != null && o.getClass() == Integer.class) {
      errorCode = ((Integer)o).intValue();
      if (errorCode != 0) {
        o = s.get("ERROR_TEXT");
        if (o != null && o.getClass() == String.class)
          errorText = (String)o;
      }
    }

    if (messageType.equals("REP_LOGON_KEY")) {
      if (errorCode == 0) {
        if (state == LOGGING_ON) {
          o = null;
          boolean hasApplication = false;

          // Get the challenge string and whether APPLICATION is a repeating attribute
          o = s.get("CHALLENGE_STR");
          if (o == null || o.getClass() != byte[].class)
            throw new OAException("Missing CHALLENGE_STR in logon key reply");
          byte[] challengeStr = (byte[])o;
          for (Enumeration e = s.getRepeating("USER_DETAIL_FIELDS"); e != null && e.hasMoreElements(); ) {
            if (((String)e.nextElement()).equals("APPLICATION")) {
              hasApplication = true;
              break;
            }
          }

          // Create logon request message and sign the challenge string
          StructuredSet t = new StructuredSet();
          t.add("MESSAGE_TYPE", "REQ_LOGON");
          t.add("MF_VERSION", new Integer(4));
          t.add("USER_NAME", userName);

          // Sign challenge with password to produce new challenge and set in message
          byte[] newChallenge = passwordCipher.doFinal(challengeStr);
          t.add("CHALLENGE_STR", newChallenge);

          // Set the application
          if (hasApplication)
            t.add("USER_DETAILS.APPLICATION", application);

          // Use the first 24 bytes of the signed challenge as 3DES key
          // Encrypt PC_ID with this key and CBC to get encrypted bytes to add to set
          if (pcId != null) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            SecretKey skey1 = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(newChallenge));
            Cipher pcIdCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            pcIdCipher.init(Cipher.ENCRYPT_MODE, skey1, createIV(newChallenge, sha1));
            byte[] encpc_id = pcIdCipher.doFinal(pcId.getBytes());

            t.add("PC_ID", encpc_id);
          }

          // Add a RSA public key to the message if we can generate session ciphers from it for the session
          try {
              if (macPasswordCipher != null) {
                  KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

                  keyGen.initialize(1024);
                  sessionKeyPair = keyGen.generateKeyPair();

                  RSAPublicKey pub = (RSAPublicKey)sessionKeyPair.getPublic();
                  byte[] publicExponent = pub.getPublicExponent().toByteArray();
                  t.add("PUBLIC_KEY_MOD", pub.getModulus().toByteArray());
                  t.add("PUBLIC_KEY_EXP", publicExponent);
              }
          } catch (GeneralSecurityException gse) {
              Log.sendTrace("LOG_WARNING", getClass().getName(), "logonSessionMessage",
                  "Cannot generate session encryption key. Session encrpytion will not be supported.");
          }

          // Send the logon request
          session.write(t);

        } // End REP_LOGON_KEY while logon key requesting

      } else {  // errorCode != 0

        // Error, update state to "failed" and wait for the gateway to close connection
        if (state == LOGGING_ON) {
          state = LOGON_FAILED;
          logonFailedTask = new LogonFailedTask(session);
          timerThread.schedule(logonFailedTask, logonFailedDelayMs);
        }
      }

    } // End REP_LOGON_KEY

    else if (messageType.equals("REP_LOGON")) {
      if (errorCode == 0) {
        if (state == LOGGING_ON) {

          // Update state
          state = LOGGED_ON;
          numLogons++;

          // Read and store the server time
          String serverTime = "";
          o = s.get("SERVER_TIME");
          if (o != null && o.getClass() == String.class)
            serverTime = (String)o;

          // Read and store the CHANGE_PASSWORD option
          o = s.get("CHANGE_PASSWORD");
          if (o != null && o.getClass() == Integer.class)
            passwordChangeRequired = ((Integer)o).intValue() == 1;

          // Get the services from the message and create interested services and their ins/outs
          OpenAccess.addServices(s.getRepeating("SERVICE"), serverTime, (OutLink)session.getLink());

          // Init the session ciphers
          initSessionCiphers(s);

          // Only send a logon reply if it is the first logon
          if (numLogons == 1)
            OpenAccess.logonReply(true, userName, null);

        } // End REP_LOGON while logging on
      } else {  // errorCode != 0

        // Error, does the user get logged off or is this a logon reply error?
        state = LOGGED_OFF;
        if (numLogons == 0)
          OpenAccess.logonReply(false, userName, errorText);
        else
          OpenAccess.logonRevoked(userName, errorText);
      }
    } // End REP_LOGON

    else if (messageType.equals("REP_PW_KEY")) {
      if (errorCode == 0) {
        o = null;
        byte[] modulus = null;
        byte[] exponent = null;
        StructuredSet rules = null;

        // Try and get the modulus and exponent of the public key returned
        o = s.get("PUBLIC_KEY_MOD");
        if (o == null || o.getClass() != byte[].class)
          throw new OAException("Missing PUBLIC_KEY_MOD in password key reply");
        modulus = (byte[])o;
        o = s.get("PUBLIC_KEY_EXP");
        if (o == null || o.getClass() != byte[].class)
          throw new OAException("Missing PUBLIC_KEY_EXP in password key reply");
        exponent = (byte[])o;

        // Optionally get the password rules from the message
        o = s.get("PASSWORD_RULES");
        if (o != null && o.getClass() == StructuredSet.class)
          rules = (StructuredSet)o;

        // Build and send the password change request message
        try {
          if (rules != null)
            validateNewPassword(rules);
          session.write(passwordChangeRequest(modulus, exponent));

        } catch (GeneralSecurityException gse) {
          passwordState = NOT_CHANGING_PASSWORD;
          errorText = gse.getMessage();
          OpenAccess.changePasswordReply(false, userName, errorText);
        } catch (OAException oae) {
          // Validation error message, so report it to the user
          passwordState = NOT_CHANGING_PASSWORD;
          errorText = oae.getMessage();
          OpenAccess.changePasswordReply(false, userName, errorText);
        }

      } else { // errorCode != 0

        // If the gateway returns an error message then just return a password change failed message
        passwordState = NOT_CHANGING_PASSWORD;
        OpenAccess.changePasswordReply(false, userName, errorText);
      }
    } // End REP_PW_KEY

    else if (messageType.equals("REP_PW_CHANGE")) {
      if (errorCode == 0) {

        // Update state to be changed password
        try { setPassword(newPassword); } catch (GeneralSecurityException gse) { }
        setMACPassword(newPassword);

        passwordChangeRequired = false;
        passwordState = CHANGED_PASSWORD;
        oldPassword = null;
        newPassword = null;
        OpenAccess.changePasswordReply(true, userName, null);

      } else { // errorCode != 0

        // Error changing password, send failure reply
        passwordState = NOT_CHANGING_PASSWORD;
        OpenAccess.changePasswordReply(false, userName, errorText);
      }
    } // End REP_PW_CHANGE

    else if (messageType.equals("REP_LOGOFF")) {

        // Successfully logged off, inform user and update state
        // DONT Remove as SessionListener - server will close connection
        state = LOGGED_OFF;
        passwordState = NOT_CHANGING_PASSWORD;
        OpenAccess.logoffReply();
    } // End REP_LOGOFF

    else if (messageType.equals("REP_FORCE_LOGOFF")) {
      /* If ALLOW_RECONNECT is 'Y' and we are not logging off, wait for the
         service to come back and reconnect; otherwise revoke the logon.
      */
      boolean doReconnect = false;
      /* get the allow reconnect */
      o = s.get("ALLOW_RECONNECT");
      if ((o != null) && (o.getClass() == Byte.class) &&
              (((Byte)o).byteValue() == 'Y')) {
        doReconnect = true;
      }
      o = s.get("REASON_TEXT");
      if (o != null && o.getClass() == String.class)
        errorText = (String)o;

      // Either wait to reconnect, or log the user off and revoke the logon.
      if (doReconnect && state != LOGGING_OFF) {
        state = SERVICE_DOWN;       // so waiting for reconnect
      } else {
        state = LOGGED_OFF;
        passwordState = NOT_CHANGING_PASSWORD;
        OpenAccess.logonRevoked(userName, errorText);
      }

    } // End REP_FORCE_LOGOFF

    else {
      throw new OAException("Received reply on logon session with invalid MESSAGE_TYPE \"" + messageType + "\"");

    }
  }

  /*
   * Method to create encrpytion ciphers for the session to use
   */

  /**
   * Called when login is complete to generate session encryption ciphers using the
   * <code>keyPair</code> generated for the session.
   * <p>
   * Reads the "SESSION_KEY_1", "SESSION_KEY_2" and "CHALLENGE_STR" attributes for the
   * message and initialises the ciphers, which it passes to the <code>OpenAccess</code>
   * cipher set for this user.
   *
   * @param s the structured set of the logon reply message
   * @throws OAException if problems reading bytes from the structured set occurred
   */
  private synchronized void initSessionCiphers(StructuredSet s) throws OAException {
    byte[] sessionKey1 = null;
    byte[] sessionKey2 = null;
    byte[] challengeStr = null;
    Object o = null;

    o = s.get("SESSION_KEY_1");
    if (o != null && o.getClass() == byte[].class)
      sessionKey1 = (byte[])o;
    o = s.get("SESSION_KEY_2");
    if (o != null && o.getClass() == byte[].class)
      sessionKey2 = (byte[])o;
    o = s.get("CHALLENGE_STR");
    if (o != null && o.getClass() == byte[].class)
      challengeStr = (byte[])o;

    // If the network is using encryption then try to extract it into cipher pairs
    if (sessionKey1 != null && sessionKey2 != null && challengeStr != null) {

      try {
        // RSA decrypt the session keys and set the ciphers
        Cipher desRSACipher = Cipher.getInstance("RSA");
        desRSACipher.init(Cipher.DECRYPT_MODE, sessionKeyPair.getPrivate());

        OpenAccess.initSessionCiphers(
          desRSACipher.doFinal(sessionKey1),
          desRSACipher.doFinal(sessionKey2),
          macPasswordCipher.doFinal(challengeStr));

      } catch (GeneralSecurityException gse) {
        Log.sendTrace("LOG_WARNING", getClass().getName(), "initSessionCiphers",
          "Could not retrieve session key. Encrypted sessions will not be supported.");
      }

    } else {
      OpenAccess.clearSessionCiphers();
    }
  }

  /*
   * Constructor - called from OpenAccess to set parameters and create timer thread
   */

  /**
   * Constructs a new logon to the APAS system.
   *
   * @param logonGatewayName the logon gateway service name
   * @param logonGatewayId the logon gateway service identifier
   * @param systemGroupId the system group identifier
   * @param application the application to connect with
   * @param pcId the identification of the PC and application being connected to APAS
   */
  ApasClient(String logonGatewayName, int logonGatewayId, String systemGroupId, String application, String pcId) {
    this.logonGatewayName = logonGatewayName;
    this.logonGatewayId = logonGatewayId;
    this.systemGroupId = systemGroupId;
    this.application = application;
    this.pcId = pcId;

    if (this.application == null)
      this.application = "JOAL";

    // Create the daemon timer used for logon failure handling
    timerThread = new Timer("APAS Client Timer Thread", true);

  }

  /*
   * Public methods for use by OpenAccess
   */

  /**
   * Stops the ApasClient from being used and stops its logon failed timer thread.
   */
  void stop() {
    timerThread.cancel();
  }

  /**
   * Create a new logon session, send a logon request key message and update state.
   * If the user is already logged on then throw an exception and do nothing.
   *
   * @param userName The user name to logon with
   * @param password The password to logon with
   * @throws OAException if it is not possible to start the logon
   */
  void sendLogonRequest(String userName, String password) throws OAException {
    Session session = new Session(logonGatewayName, logonGatewayId, this);
    synchronized(session) {
      synchronized(this) {
        if (state != LOGGED_OFF)
          throw new OAException("Already logged on as user \"" + this.userName + "\"");

        // Store the password and user name in case we need them later
        try {
          setPassword(password);
          setMACPassword(password);
          this.userName = userName;
          numLogons = 0;
          errorText = null;
          passwordChangeRequired = false;
          passwordState = NOT_CHANGING_PASSWORD;

        } catch (GeneralSecurityException gse) {
          throw new InitException("GeneralSecurityException whilst attempting authenticated logon - " + gse);

        }

        // Write the logon key request
        if (session.write(logonKeyRequest())) {
          state = LOGGING_ON;
          this.session = session;

        } else {
          state = SERVICE_DOWN;

        }
      }
    }
  }

  /**
   * Send a password change request message to the gateway.
   * <p>
   * If the user is not logged on then an exception is thrown and nothing is done.
   * If the user is not in a logged on state or is already changing their password
   * then an exception is thrown and nothing is done.
   *
   * @param oldPassword the user's old password
   * @param newPassword the user's new password
   * @throws OAException if it is not possible to change the user password
   */
  void sendChangePasswordRequest(String oldPassword, String newPassword) throws OAException {
    if (session == null)
      throw new OAException("Cannot change password - no user is logged on");

    synchronized(session) {
      synchronized(this) {
        if (state != LOGGED_ON)
          throw new OAException("Cannot change password - user is not logged on");

        if (passwordState == CHANGING_PASSWORD)
          throw new OAException("Cannot change password - already changing password");

        // Create and send the password key request and mark the password state as changing
        StructuredSet s = new StructuredSet();
        s.add("MESSAGE_TYPE", "REQ_PW_KEY");
        s.add("MF_VERSION", new Integer(2));
        s.add("USER_NAME", userName);
        session.write(s);
        errorText = null;
        passwordState = CHANGING_PASSWORD;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

      }
    }
  }

  /**
   * Logs the user off and sends a log off message to the gateway if the user is logged on.
   * <p>
   * If the user is already logged off or not logged on then it sets the user
   * to be logged off and doesn't send a message.
   */
  void sendLogoffRequest() {
    boolean sentLocally = false;

    // If the user is logged off or lost connection then just set user to be logged off
    synchronized(this) {
      if (state == SERVICE_DOWN || state == LOGGED_OFF) {
        state = LOGGED_OFF;
        sentLocally = true;
      } else if (state == LOGON_FAILED) {
        logonFailedTask.cancel();
        state = LOGGED_OFF;
        sentLocally = true;
      }
    }

    // Build and send logoff request, and set state to be logging off
    if (! sentLocally) {
      synchronized(session) {
        synchronized(this) {
          StructuredSet s = new StructuredSet();
          s.add("MESSAGE_TYPE", "REQ_LOGOFF");
          s.add("MF_VERSION", new Integer(1));
          s.add("USER_NAME", userName);

          if (session.write(s))
            state = LOGGING_OFF;
          else
            state = LOGGED_OFF;
        }
      }
    }
  }

  /**
   * Returns true if the user is currently logging on and false otherwise.
   *
   * @return true if logging on and false otherwise
   */
  synchronized boolean isLoggingOn() {
    return state == LOGGING_ON || state == SERVICE_DOWN || state == LOGON_FAILED;
  }

  /**
   * Returns true if the user is currently logged on and false otherwise.
   *
   * @return true if logged on and false otherwise
   */
  synchronized boolean isLoggedOn() {
    return (state == LOGGED_ON);
  }

  /**
   * Returns true if the user is currently logging off and false otherwise.
   *
   * @return true if logging off and false otherwise
   */
  synchronized boolean isLoggingOff() {
    return state == LOGGING_OFF;
  }

  /**
   * Returns true if the user is currently logged off and false otherwise.
   *
   * @return true if logged off and false otherwise
   */
  synchronized boolean isLoggedOff() {
    return state == LOGGED_OFF;
  }

  /**
   * Returns the current user name or null if the user is logged off.
   *
   * @return the current user name or null if logged off
   */
  synchronized String getUserName() {
    return state == LOGGED_OFF ? null : userName;
  }

  /**
   * Returns the last error text.
   *
   * @return the last error text
   */
  synchronized String getErrorText() {
    return errorText;
  }

  /**
   * Returns true if a password change is required false otherwise.
   *
   * @return true if a password change is required false otherwise
   */
  synchronized boolean passwordChangeRequired() {
    return state == LOGGED_OFF ? false : passwordChangeRequired;
  }

  /**
   * Returns true if the user is currently changing their password and false otherwise.
   *
   * @return true if password changing and false otherwise
   */
  synchronized boolean changingPassword() {
    return passwordState == CHANGING_PASSWORD;
  }

  /**
   * Returns true if the user password was successfully changed.
   *
   * @return true if password changed and false otherwise
   */
  synchronized boolean changedPassword() {
    return (passwordState == CHANGED_PASSWORD);
  }

  /*
   * Callbacks from Sessions
   */

  /**
   * Called when a service comes up.
   * <p>
   * Initiates a logon to the gateway if it is the logon gateway of this client.
   *
   * @param e the ServiceEvent indicating that the service is up
   */
  public void serviceUp(ServiceEvent e) {
    if (e.getService().equals(logonGatewayName)) {
      Session session = new Session(logonGatewayName, logonGatewayId, this);
      synchronized(session) {
        synchronized(this) {

          // If the service went down, try and reconnect
          if (state == SERVICE_DOWN) {
            session.write(logonKeyRequest());
            state = LOGGING_ON;
            this.session = session;

          // If previous logon failed then log back on
          } else if (state == LOGON_FAILED) {
            logonFailedTask.cancel();
            session.write(logonKeyRequest());
            state = LOGGING_ON;
            this.session = session;
          }
        }
      }
    }
  }

  /**
   * Called when a service goes down.
   * <p>
   * If the user was logged on or logging off then the appropriate actions are taken
   * for a dropped connection.
   *
   * @param e the ServiceEvent indicating that the service is down
   */
  public void serviceDown(ServiceEvent e) {

    if (e.getService().equals(logonGatewayName)) {
      synchronized(this) {

        // If we were changing the password then inform the user as password changing has failed
        if (passwordState == CHANGING_PASSWORD) {
          passwordState = NOT_CHANGING_PASSWORD;
          OpenAccess.changePasswordReply(false, userName, null);
        }

        // We are either just logging on here or logged on, still want to log back on
        if (state == LOGGING_ON || state == LOGGED_ON) {
          state = SERVICE_DOWN;

        // We were logging off, just set state to be logged off
        } else if (state == LOGGING_OFF) {
          state = LOGGED_OFF;
          OpenAccess.logoffReply();
        }
      }
      if (session != null) {
        session.removeSessionListener(this);
      }
    }
  }

  /**
   * Called when a message has been received from the gateway.
   * <p>
   * If the message is processed by the call to logonSessionMessage successfully then no
   * action is taken. If it is not successfully processed then an abort is sent to the
   * gateway and the user logged off from the client side.
   *
   * @param e the SessionEvent indicating that a message has been received
   */
  public void sessionData(SessionEvent e) {
    Object o = null;

    synchronized(this) {

      if (state != LOGGED_OFF) {
        SessionMessage m = e.getSessionMessage();
        StructuredSet s = m.getStructuredSet();
        boolean doAbort = false;

        // Must have a valid structured set in message, so process
        if (m.isData() || m.isEnd()) {
          try {
            if (s == null)
              throw new OAException("Received reply on logon session with no data");
            logonSessionMessage(s);
          } catch (GeneralSecurityException gse) {
            doAbort = true;
            errorText = gse.getMessage();
          } catch (OAException oae) {
            doAbort = true;
            errorText = oae.getMessage();
          }

        // Gateway aborted session, try and extract error text
        } else if (m.isAbort()) {
          doAbort = true;
          if (s != null) {
            o = s.get("ABORT_TEXT");
            if (o != null && o.getClass() == String.class)
              errorText = (String)o;
          }
        }

        // Something went wrong, inform the gateway and client and log the user off.
        if (doAbort) {

          // Abort the session if it has not already ended
          if (! session.ended()) {
            session.abort(errorText);
          }

          // Generate abort reply to the user if changing password
          if (passwordState == CHANGING_PASSWORD) {
            passwordState = NOT_CHANGING_PASSWORD;
            OpenAccess.changePasswordReply(false, userName, null);
          }

          // State specific actions
          if (state == LOGGING_ON && numLogons == 0) {

            // If we are just trying to log on then just fail the logon
            state = LOGGED_OFF;
            OpenAccess.logonReply(false, userName, errorText);

          } else if (state == LOGGING_OFF) {

            // We were logging off, so complete the logoff
            state = LOGGED_OFF;
            OpenAccess.logoffReply();

          } else {

            // None of the above, so forcibly logoff
            state = LOGGED_OFF;
            OpenAccess.logonRevoked(userName, errorText);

          }
        } // End something went wrong
      } // end If state != LOGGED_OFF
    } // End of synchronized(this)
  }

  // Delay before a logon failure is reported; can be overridden by a system property
  private static int logonFailedDelayMs = 10000;

  static {
    try {
      String lfdm = System.getProperty("com.lantevex.FID_APAS_LOGON_FAILED_DELAY_MS");
      if (lfdm != null)
        logonFailedDelayMs = Integer.parseInt(lfdm);
    } catch (SecurityException se) {
      // ignore this nicely
    } catch (NumberFormatException ne) {
      //ignore
    }
  }
}
