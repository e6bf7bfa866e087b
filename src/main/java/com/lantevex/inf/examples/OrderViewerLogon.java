package com.lantevex.inf.examples;

import com.lantevex.inf.oa.LogonEvent;
import com.lantevex.inf.oa.LogonListener;
import com.lantevex.inf.oa.OpenAccess;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The OrderViewerLogon class listens for changes in logon state.  It provides a logon window that allows a user
 * to logon to the Gateway and then once logged on will receive logon revocation events that will cause the
 * orders being displayed to be stopped.
 *
 */
class OrderViewerLogon extends JDialog implements ActionListener, LogonListener {
    private OrderViewerApplet applet;
    private OrderViewerModel model;

    private JTextField userField;
    private JPasswordField passwordField;
    
    /**
     * The logon window has two buttons logon and cancel the actionPerformed handles actions by the user.  
     * Cancel just closes the dialog.  The logon action on the other hand closes the dialog
     * then logs on with the entered username and password.
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        // Both actions hide the dialog first. Because it is modal, hiding it also returns from the
        // setVisible(true) call that opened it.
        if (event.getActionCommand().equals("cancel")) {
            setVisible(false);
        } else if (event.getActionCommand().equals("logon")) {
            setVisible(false);
            applet.showStatus("Logging on...");
            // Deferred so the logon starts after the dialog has gone. It still runs on the event
            // thread, which stays busy until OpenAccess.logon returns.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Attempt logon to the Gateway with user's credentials
                    logon(userField.getText(), new String(passwordField.getPassword()));
                }
            });
        }
    }

    /**
     * When a logon is revoked the orders are stopped and the user is informed via a dialog.
     * @see com.lantevex.inf.oa.LogonListener#logonRevoked(com.lantevex.inf.oa.LogonEvent)
     */
    public void logonRevoked(LogonEvent event) {
        // The reason is copied into a final local before the UI work is posted to the event
        // thread.
        final String reasonText = event.getReasonText();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                applet.showStatus("Logon revoked");
                model.stop();
                JOptionPane.showMessageDialog(applet, reasonText, "Logon revoked", JOptionPane.INFORMATION_MESSAGE);
                // Reopening the modal dialog blocks this runnable until the user logs on or
                // cancels again.
                setVisible(true);
            }
        });
    }

    /**
     * Creates the visual elements of the applet, there is a dialog window with user name and password entry
     * text boxes that allow the user to enter a password.  A logon button logs on to the Gateway with the user's
     * login id and password. A cancel button closes the dialog window.
     * @param applet Applet which is launching logon window
     * @param model Order model which will be displaying orders on behalf of the user
     */
    OrderViewerLogon(OrderViewerApplet applet, OrderViewerModel model) {
        this.applet = applet;
        this.model  = model;

        // Prompt user for logon credentials
        userField     = new JTextField();
        passwordField = new JPasswordField();
        
        JPanel userLabelPanel = new JPanel();
        userField.setColumns(20);
        userLabelPanel.add(new JLabel("Username"));
        userLabelPanel.add(userField);
        
        JPanel passwordLabelPanel = new JPanel();
        passwordField.setColumns(20);
        passwordLabelPanel.add(new JLabel("Password"));
        passwordLabelPanel.add(passwordField);
        
        JButton loginButton = new JButton("Logon");
        loginButton.setActionCommand("logon");
        loginButton.addActionListener(this);
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(loginButton);
        buttonPanel.add(cancelButton);
        
        getContentPane().add(userLabelPanel, BorderLayout.NORTH);
        getContentPane().add(passwordLabelPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        // Default button makes it possible to press enter for logon
        getRootPane().setDefaultButton(loginButton);

        // Window as a modal dialog on the center of the applet with fixed dimensions
        setModal(true);
        setTitle("Acme Order Viewer");
        setSize(400, 150);
        setLocationRelativeTo(this.applet);
        // The constructor blocks here until the dialog is hidden. The logon listener below is
        // therefore registered only after the first logon or cancel.
        setVisible(true);
        
        // Listen to logon revocation events
        OpenAccess.addLogonListener(this);
    }

    /**
     * Logs into the Gateway notifying the user of success or failure.
     * @param username Users Gateway user name 
     * @param password Users Gateway password
     */
    private void logon(String username, String password) {
        try {
            // Logon and on successful logon show orders on the screen
            OpenAccess.logon(username, password, 5000);
            applet.showStatus("Logged on as user \"" + username + "\"");
            // Orders start only when OpenAccess.logon returns without throwing.
            model.start(username);
        } catch (Exception ex) {
            applet.showStatus("Logon failed");
            JOptionPane.showMessageDialog(applet, ex.getMessage(), "Logon failed", JOptionPane.INFORMATION_MESSAGE);
            // On failure the dialog reopens with the entered username and password still in the
            // fields.
            setVisible(true);
        }
    }
}
