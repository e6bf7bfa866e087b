/*
 * Stand-in for a browser's applet viewer: a plain host that lets the project's applets run.
 * Usage: java stubs.AppletHost <applet class> [NAME=VALUE ...]
 * It gives the applet a stub and context (getParameter, showStatus), calls init and start
 * in a frame with a status line, and stop and destroy when the frame is closed.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

    private final Hashtable<String, String> parameters = new Hashtable<String, String>();
    private final Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();
    private final Label status = new Label(" ");
    private Applet applet;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: java " + AppletHost.class.getName() + " <applet class> [NAME=VALUE ...]");
            System.exit(1);
        }
        final AppletHost host = new AppletHost();
        for (int i = 1; i < args.length; ++i) {
            int equals = args[i].indexOf('=');
            host.parameters.put(args[i].substring(0, equals).toUpperCase(), args[i].substring(equals + 1));
        }
        host.applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);

        Frame frame = new Frame(args[0]);
        frame.add(host.applet, BorderLayout.CENTER);
        frame.add(host.status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.applet.stop();
                host.applet.destroy();
                System.exit(0);
            }
        });
        frame.setSize(900, 520);
        host.applet.init();
        host.applet.start();
        frame.setVisible(true);
    }

    // AppletStub

    public boolean isActive() {
        // Always true in this host, while a browser's applet viewer reports an applet active only
        // between start and stop.
        return true;
    }

    public URL getDocumentBase() {
        try {
            return new File(".").getCanonicalFile().toURI().toURL();
        } catch (Exception e) {
            return null;
        }
    }

    public URL getCodeBase() {
        return getDocumentBase();
    }

    public String getParameter(String name) {
        return parameters.get(name.toUpperCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * The resize request is ignored, so the frame keeps its 900 × 520 size.
     */
    public void appletResize(int width, int height) {
    }

    // AppletContext

    public void showStatus(String text) {
        status.setText(text);
        System.out.println("Status: " + text);
    }

    public AudioClip getAudioClip(URL url) {
        // Always null here, where AppletContext normally returns an AudioClip for the URL.
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singleton(applet));
    }

    public void showDocument(URL url) {
        System.out.println("Document: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
