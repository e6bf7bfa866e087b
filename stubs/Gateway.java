/*
 * Stand-in for a logon gateway (a sign-in service): a plain replacement that lets the
 * project's logon code (oa.ApasClient through OpenAccess.logon, changePassword, logoff)
 * run on this machine. Users and passwords come from the file stubs/users; password
 * changes last until the stand-in stops. It offers no encrypted services.
 */
package stubs;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.StructuredSet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Gateway implements NewSessionListener {

    private final Hashtable<String, byte[]> passwordDigests = new Hashtable<String, byte[]>();
    private final Set<String> mustChange = new HashSet<String>();
    private final Hashtable<String, Session> loggedOn = new Hashtable<String, Session>();
    private final String servicesFile;
    private final String ownName;
    private final SecureRandom random = new SecureRandom();

    /**
     * Reads the users file: one user a line, "name password", followed by CHANGE for a user
     * who must change the password after logon. Text after '!' is a comment.
     */
    public Gateway(String usersFile, String servicesFile, String ownName) throws Exception {
        this.servicesFile = servicesFile;
        this.ownName = ownName;
        for (String[] user : StandIns.readTable(usersFile, "\\s+")) {
            passwordDigests.put(user[0], sha1(user[1].getBytes()));
            if (user.length > 2 && user[2].equals("CHANGE")) {
                mustChange.add(user[0]);
            }
        }
    }

    public void newSession(NewSessionEvent event) {
        final Session session = event.getSession();
        final LogonSession logon = new LogonSession();
        session.addSessionListener(new SessionListener() {
            public void sessionData(SessionEvent e) {
                if (e.getSessionMessage().isEnd() || e.getSessionMessage().isAbort()) {
                    logon.loggedOff(session);
                } else {
                    logon.handle(session, e.getSessionMessage().getStructuredSet());
                }
            }
        });
        logon.handle(session, event.getSessionMessage().getStructuredSet());
    }

    /** Revokes a logged-on user's logon with REP_FORCE_LOGOFF; false if the user is not logged on. */
    public boolean revoke(String user) {
        Session session = loggedOn.remove(user);
        if (session != null) {
            StructuredSet set = reply("REP_FORCE_LOGOFF", 0, null);
            set.add("REASON_TEXT", "Logon of user " + user + " revoked by the administrator");
            session.write(set, true);
        }
        return session != null;
    }

    /** The state of one logon session. */
    private class LogonSession {
        private String user = null;
        private byte[] challenge = null;
        private KeyPair passwordKeys = null;

        synchronized void handle(Session session, StructuredSet request) {
            String type = (String) request.get("MESSAGE_TYPE");
            try {
                if ("REQ_LOGON_KEY".equals(type)) {
                    challenge = new byte[16];
                    random.nextBytes(challenge);
                    StructuredSet set = reply("REP_LOGON_KEY", 0, null);
                    set.add("CHALLENGE_STR", challenge);
                    session.write(set);
                } else if ("REQ_LOGON".equals(type)) {
                    logon(session, request);
                } else if ("REQ_PW_KEY".equals(type)) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(1024);
                    passwordKeys = generator.generateKeyPair();
                    RSAPublicKey key = (RSAPublicKey) passwordKeys.getPublic();
                    StructuredSet set = reply("REP_PW_KEY", 0, null);
                    set.add("PUBLIC_KEY_MOD", key.getModulus().toByteArray());
                    set.add("PUBLIC_KEY_EXP", key.getPublicExponent().toByteArray());
                    set.add("PASSWORD_RULES.MIN_LENGTH", Integer.valueOf(6));
                    set.add("PASSWORD_RULES.MIX_CHARS", Byte.valueOf((byte) 'Y'));
                    session.write(set);
                } else if ("REQ_PW_CHANGE".equals(type)) {
                    changePassword(session, request);
                } else if ("REQ_LOGOFF".equals(type)) {
                    loggedOff(session);
                    session.write(reply("REP_LOGOFF", 0, null), true);
                } else {
                    session.abort("Unexpected MESSAGE_TYPE " + type + " on a logon session");
                }
            } catch (GeneralSecurityException e) {
                session.abort("Logon gateway error - " + e);
            }
        }

        private void logon(Session session, StructuredSet request) throws GeneralSecurityException {
            String name = (String) request.get("USER_NAME");
            byte[] digest = (name == null) ? null : passwordDigests.get(name);
            Object signed = request.get("CHALLENGE_STR");
            if (digest == null || challenge == null || !(signed instanceof byte[])
                    || !Arrays.equals(sign(digest, challenge), (byte[]) signed)) {
                session.write(reply("REP_LOGON", 1, "Invalid user name or password"), true);
                return;
            }
            user = name;
            loggedOn.put(user, session);
            StructuredSet set = reply("REP_LOGON", 0, null);
            set.add("SERVER_TIME", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
            set.add("CHANGE_PASSWORD", Integer.valueOf(mustChange.contains(user) ? 1 : 0));
            try {
                for (String[] service : StandIns.readTable(servicesFile, "\\s+")) {
                    if (service.length == 4 && !service[1].equals(ownName)) {
                        int colon = service[3].lastIndexOf(':');
                        StructuredSet entry = new StructuredSet();
                        entry.add("SERVICE_NAME", service[1]);
                        entry.add("SERVICE_ID", Integer.valueOf(service[2]));
                        entry.add("HOST_NAME", service[3].substring(0, colon));
                        entry.add("PORT_NUMBER", Integer.valueOf(service[3].substring(colon + 1)));
                        set.addRepeating("SERVICE", entry);
                    }
                }
            } catch (IOException e) {
                System.out.println("Cannot read " + servicesFile + " - " + e);
            }
            session.write(set);
            System.out.println("User " + user + " logged on");
        }

        private void changePassword(Session session, StructuredSet request) throws GeneralSecurityException {
            if (user == null || passwordKeys == null) {
                session.write(reply("REP_PW_CHANGE", 3, "No password key requested"));
                return;
            }
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, passwordKeys.getPrivate());
            SecretKey key = desKey(rsa.doFinal((byte[]) request.get("DES_KEY")));
            Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, key, iv(key));
            byte[] oldDigest = des.doFinal((byte[]) request.get("OLD_PASSWORD"));
            if (!Arrays.equals(oldDigest, passwordDigests.get(user))) {
                session.write(reply("REP_PW_CHANGE", 2, "The old password is wrong"));
                return;
            }
            passwordDigests.put(user, des.doFinal((byte[]) request.get("NEW_PASSWORD")));
            mustChange.remove(user);
            session.write(reply("REP_PW_CHANGE", 0, null));
            System.out.println("User " + user + " changed the password");
        }

        synchronized void loggedOff(Session session) {
            if (user != null && loggedOn.get(user) == session) {
                loggedOn.remove(user);
                System.out.println("User " + user + " logged off");
            }
        }
    }

    private static StructuredSet reply(String type, int errorCode, String errorText) {
        StructuredSet set = new StructuredSet();
        set.add("MESSAGE_TYPE", type);
        set.add("ERROR_CODE", Integer.valueOf(errorCode));
        if (errorText != null) {
            set.add("ERROR_TEXT", errorText);
        }
        return set;
    }

    static byte[] sha1(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** The 3DES key a password signs with: its SHA-1 digest in 7-byte runs over three 8-byte blocks. */
    static byte[] sign(byte[] passwordDigest, byte[] challenge) throws GeneralSecurityException {
        byte[] keyBytes = new byte[24];
        for (int block = 0; block < 3; ++block) {
            System.arraycopy(passwordDigest, block * 7, keyBytes, block * 8, block < 2 ? 7 : 6);
        }
        SecretKey key = desKey(keyBytes);
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, key, iv(key));
        return des.doFinal(challenge);
    }

    static SecretKey desKey(byte[] bytes) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(bytes));
    }

    /** The IV follows the key bytes: bytes 4 to 11 of SHA-1(SHA-1(key) + key). */
    static IvParameterSpec iv(SecretKey key) throws GeneralSecurityException {
        byte[] encoded = key.getEncoded();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(sha1.digest(encoded));
        sha1.update(encoded);
        return new IvParameterSpec(sha1.digest(), 4, 8);
    }
}
