package com.lantevex.inf.examples;

import com.lantevex.inf.oa.LogonEvent;
import com.lantevex.inf.oa.LogonListener;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.ServiceEvent;
import com.lantevex.inf.oa.ServiceListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * This applet demonstrates the logon, password change and subscription
 * facilities of the Open Access APAS classes.
 */
public class APASLogonApplet extends JApplet implements LogonListener {
 
  /**
   * All of these are set by createGUI on the event thread and stay null until it has run.
   */
  private JDialog            logonDialog;
  private JButton            logonButton;
  private JButton            passwordChangeButton;
  private JDialog            passwordChangeDialog;
  private JButton            logoffButton;
  private JButton            subscribeButton;
  private JDialog            subscribeDialog;
  private SubscriptionTableModel subscriptionTableModel;
  
  /** Initialisation of applet. */
  public void init() {

    try {
      int gatewayId = 1000;
      if (getParameter("LOGON_GATEWAY_ID") != null) {
        // A parameter that is present overrides the default set just above; an absent one keeps
        // the default.
        gatewayId = Integer.parseInt(getParameter("LOGON_GATEWAY_ID"));
      }
  
      // The array always holds a single entry, and only that first address can be replaced by the
      // parameter.
      String gatewayAddresses[] = {"gateway-host.example:16000"};
      if (getParameter("LOGON_GATEWAY_ADDRESS") != null) {
        gatewayAddresses[0] = getParameter("LOGON_GATEWAY_ADDRESS");
      }
  
      String systemGroupId = "examplegroup";
      if (getParameter("SYSTEM_GROUP_ID") != null) {
        systemGroupId = getParameter("SYSTEM_GROUP_ID");
      }
      
      if (getParameter("FID_TRACE_ENABLE") != null) {
        Log.setTraceLevel(getParameter("FID_TRACE_ENABLE"));
      }
      
      // The logon listener is registered before initialise, so it is in place from the moment Open
      // Access starts.
      OpenAccess.addLogonListener(this);
      OpenAccess.initialise(gatewayId, gatewayAddresses, systemGroupId,
                            "APASLogonApplet");
      
      // Create the GUI
      SwingUtilities.invokeLater( 
                        new Runnable() {
                          public void run() {
                            createGUI();
                          }
                        }
                       ); 
    }
    catch (OAException e) {
      // The startup failed
      showStatus("Initialisation failed - " + e.getMessage());
      // When initialise throws, the invokeLater above is never reached, so no GUI is built and
      // every button, dialog and the table model stay null.
      Log.sendTrace("LOG_WARNING", getClass().getName(), "init", e);
    }
    
  }
  
  /** Destroy the applet. */
  public void destroy() {
    // If there was a logon then stop it
    showStatus("Logging off...");
    // Logoff is requested before destroy. The subscriptions are stopped after both calls.
    OpenAccess.logoff(1000);
    OpenAccess.destroy();
    // The model only exists once the GUI has been created
    if (subscriptionTableModel != null) {
      subscriptionTableModel.stopAll();
    }
    showStatus("Logged off"); 
  }
  
  /**
   * Called by Open Access if the logon is revoked. A modal dialog is show
   * so that the user knows he has been logged off. 
   * 
   * @param event contains the reason the logon has been revoked
   */
  public void logonRevoked(final LogonEvent event) {
    
    // The dialog is shown from inside the SWING event thread
    // using invokeLater()
    final String reasonText = event.getReasonText();
    
    // The reason text is read on the calling thread and captured in a final local for the event
    // thread.
    SwingUtilities.invokeLater(
        new Runnable()
          {
            public void run() {
              showStatus("Logon revoked");
              // showMessageDialog blocks until dismissed, so the subscriptions are stopped and the
              // buttons reset only after the user closes it.
              JOptionPane.showMessageDialog(APASLogonApplet.this, reasonText,
                    "Logon revoked", JOptionPane.INFORMATION_MESSAGE);
              
              subscriptionTableModel.stopAll();
              logonButton.setEnabled(true);
              passwordChangeButton.setEnabled(false);
              subscribeButton.setEnabled(false);
              logoffButton.setEnabled(false);
            }
          }
        );
  }
 
  /** Create the GUI. */
  private void createGUI() {

    // Panel at left of window has a border around it with a title
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    optionsPanel.setBorder(new TitledBorder("Options"));
    // The preferred size is set just wide enough for the buttons
    optionsPanel.setPreferredSize(new Dimension(180, 85));

    // The table of data comes in inside a scroll pane
    JScrollPane scrollPane = new JScrollPane();

    // Panel at right of window has a border around it with a title
    JPanel marketDataPanel = new JPanel();
    marketDataPanel.setBorder(new TitledBorder("Market data"));
    marketDataPanel.add(scrollPane);
    
    // Logon button
    logonButton = new JButton();
    logonButton.setText("Logon...");
    logonButton.setToolTipText("Logon to the market data publisher");
    logonButton.setPreferredSize(new Dimension(160, 25));
    logonButton.addActionListener(
                      new ActionListener(){
                        public void actionPerformed(ActionEvent e) {
                          // The dialogs are created at the end of createGUI on the event thread,
                          // which finishes before any click on these buttons can be handled there.
                          logonDialog.setVisible(true);
                        }
                      }
                    );
    
    // Password change button
    passwordChangeButton = new JButton();
    passwordChangeButton.setText("Change password...");
    passwordChangeButton.setToolTipText("Change the user's password");
    passwordChangeButton.setPreferredSize(new Dimension(160, 25));
    passwordChangeButton.addActionListener(
                      new ActionListener(){
                        public void actionPerformed(ActionEvent e) {
                          passwordChangeDialog.setVisible(true);
                        }
                      }
                    );
    // Disabled until logon.
    passwordChangeButton.setEnabled(false);
    
    // Logoff button
    logoffButton = new JButton();
    logoffButton.setText("Logoff");
    logoffButton.setToolTipText("Logoff from the market data publisher");
    logoffButton.setPreferredSize(new Dimension(160, 25));
    logoffButton.addActionListener(
                      new ActionListener(){
                        public void actionPerformed(ActionEvent e) {
                          showStatus("Logging off...");
                          OpenAccess.logoff(1000);
                          // Leaves the buttons in the same state as a revoked logon in
                          // logonRevoked.
                          subscriptionTableModel.stopAll();
                          logonButton.setEnabled(true);
                          passwordChangeButton.setEnabled(false);
                          logoffButton.setEnabled(false);
                          subscribeButton.setEnabled(false);
                          showStatus("Logged off"); 
                        }
                      }
                    );
    // Disabled until logon.
    logoffButton.setEnabled(false);
    
    // Subscribe button
    subscribeButton = new JButton();
    subscribeButton.setText("Subscribe to FIM...");
    subscribeButton.setToolTipText("Subscribe to a FIM");
    subscribeButton.setPreferredSize(new Dimension(160, 25));
    subscribeButton.addActionListener(
                      new ActionListener(){
                        public void actionPerformed(ActionEvent e) {
                          subscribeDialog.setVisible(true);
                        }
                      }
                    );
    // Disabled until logon and FW_OPUB available.
    subscribeButton.setEnabled(false);
    
    // Add the buttons to the options panel
    optionsPanel.add(logonButton);
    optionsPanel.add(logoffButton);
    optionsPanel.add(passwordChangeButton);
    optionsPanel.add(subscribeButton);
    
    // Add the table to the scroll pane
    subscriptionTableModel = new SubscriptionTableModel();
    JTable subscriptionTable = new JTable();
    subscriptionTableModel.addTableModelListener(subscriptionTable);
    subscriptionTable.setModel(subscriptionTableModel);
    subscriptionTable.setPreferredScrollableViewportSize(new Dimension(600, 400));
    subscriptionTable.doLayout();
    
    scrollPane.setViewportView(subscriptionTable);
      
    // Add the options panel to the left of the content pane
    getContentPane().add(optionsPanel, BorderLayout.WEST);
    // Add the market data panel in the middle of the content pane
    getContentPane().add(marketDataPanel, BorderLayout.CENTER);
        
    // Initialise dialogs. These are shown from the buttons.
    // This runs in the SWING event thread
    logonDialog = new LogonDialog();
    passwordChangeDialog = new PasswordChangeDialog();
    subscribeDialog = new SubscribeDialog();
  }
  
  /**
   * Modal logon dialog prompts for username and password.  Will show a
   * password change dialog if there is a password change required.
   */
  private class LogonDialog extends JDialog {
    
    private JTextField            userField;
    private JPasswordField        passwordField;
  
    LogonDialog() {
      // Modal, so setVisible(true) blocks its caller until the dialog is hidden.
      setModal(true);
      setTitle("Logon");
      setSize(400, 150);
      setLocationRelativeTo(APASLogonApplet.this);
    
      // Panel with the user id entry field
      JPanel userPanel = new JPanel();
      userField = new JTextField();
      userField.setColumns(20);
      userPanel.add(new JLabel("Username"));
      userPanel.add(userField);

      // Panel with the password entry field
      JPanel passwordPanel = new JPanel();
      passwordField = new JPasswordField();
      passwordField.setColumns(20);
      passwordPanel.add(new JLabel("Password"));
      passwordPanel.add(passwordField);
      
      // OK button hides the dialog and calls logon
      JButton okButton = new JButton("Logon");
      okButton.addActionListener(
                        new ActionListener(){
                          public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                            // logon() reads the password field, so the field is cleared only after
                            // it returns.
                            logon();
                            // Don't leave the password in a text component
                            passwordField.setText("");
                          }
                        }
                      );
      
      // Cancel button just hides the dialog
      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(
                        new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                          }
                        }
                      );
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      // Add the panels to the dialogs content pane
      getContentPane().add(userPanel, BorderLayout.NORTH);
      getContentPane().add(passwordPanel, BorderLayout.CENTER);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH); 
      
      // Allows the enter to press the OK button
      getRootPane().setDefaultButton(okButton);
   }
   
    /** Do the logon.  Show a warning if it fails. */
    private void logon() {
      
      try {
        // Update the status bar with the progress of the logon
        showStatus("Logging on...");
        OpenAccess.logon(userField.getText(), new String(passwordField.getPassword()), 5000);
        showStatus("Logged on as user \"" + userField.getText() + "\"");
        logonButton.setEnabled(false);
        passwordChangeButton.setEnabled(true);
        logoffButton.setEnabled(true);
          
        // A failure here still leaves the user logged on, with logoff and password change enabled.
        // Only subscribing stays disabled.
        try {
          // Check the service is available
          OpenAccess.contactService("FW_OPUB");
          subscribeButton.setEnabled(true);
        }
        catch (OAException e) {
          // The publisher is not available
          showStatus("Failed to contact service FW_OPUB");
        }
          
        // The change dialog is modal, so this call returns only once it is closed. The logon
        // dialog's OK handler clears the password field after that.
        if (OpenAccess.passwordChangeRequired()){
          // If the password has expired then display the change dialog
          passwordChangeDialog.setVisible(true);
        }
      }
      catch (OAException e) {
        // Display warnings and errors in the status window and a dialog
        showStatus("Logon failed - " + e.getMessage());
        JOptionPane.showMessageDialog(APASLogonApplet.this, e.getMessage(),
              "Logon failed", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  } 
  
  /**
   * Modal change password dialog prompts for the old password and two
   * occurrences of the new password.
   */
  private class PasswordChangeDialog extends JDialog {
    
    private JPasswordField oldPasswordField;
    private JPasswordField newPasswordField;
    private JPasswordField confirmPasswordField;
  
    PasswordChangeDialog() {
      setModal(true);
      setTitle("Change password");
      setSize(400, 200);
      setLocationRelativeTo(APASLogonApplet.this);

      // Panel for the old password field
      JLabel label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      label.setText("Old password");
      oldPasswordField = new JPasswordField();
      oldPasswordField.setColumns(20);
      JPanel oldPasswordPanel = new JPanel();
      oldPasswordPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      oldPasswordPanel.add(label);
      oldPasswordPanel.add(oldPasswordField);
  
      // Panel for the new password field
      JLabel label1 = new JLabel();
      label1.setHorizontalAlignment(SwingConstants.RIGHT);
      label1.setText("New password");
      newPasswordField = new JPasswordField();
      newPasswordField.setColumns(20);
      JPanel newPasswordPanel = new JPanel();
      newPasswordPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      newPasswordPanel.add(label1);
      newPasswordPanel.add(newPasswordField);
  
      // Panel for the confirm new password field
      JLabel label2 = new JLabel();
      label2.setHorizontalAlignment(SwingConstants.RIGHT);
      label2.setText("Confirm new password");
      confirmPasswordField = new JPasswordField();
      confirmPasswordField.setColumns(20);
      JPanel confirmPasswordPanel = new JPanel();
      confirmPasswordPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      confirmPasswordPanel.add(label2);
      confirmPasswordPanel.add(confirmPasswordField);
  
      // OK button hides the dialog and calls changePassword
      JButton okButton = new JButton();
      okButton.setText("Change");
      okButton.addActionListener(
                        new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                            // changePassword() reads all three fields, so they are cleared only
                            // afterwards. Focus goes back to the old password field for the next
                            // time the dialog opens.
                            changePassword();
                            // Don't leave the old or new passwords
                            oldPasswordField.setText("");
                            newPasswordField.setText("");
                            confirmPasswordField.setText("");
                            oldPasswordField.requestFocus();
                          }
                        }
                      );

      // Cancel button just hides the dialog
      JButton cancelButton = new JButton();
      cancelButton.setText("Cancel");
      cancelButton.addActionListener(
                        new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                          }
                        }
                      );
      JPanel buttonsPanel = new JPanel();
      buttonsPanel.add(okButton);
      buttonsPanel.add(cancelButton);

      // Arrange the components in a vertical layout.
      getContentPane().setLayout(new GridLayout(4, 1));
      getContentPane().add(oldPasswordPanel);
      getContentPane().add(newPasswordPanel);
      getContentPane().add(confirmPasswordPanel);
      getContentPane().add(buttonsPanel); 

      // Allows the enter to press the OK button
      getRootPane().setDefaultButton(okButton);
    }
  
    /** Change the password.  Show a warning if it fails. */
    private void changePassword() {
      try {
        showStatus("Changing password...");
        String newPassword = new String(newPasswordField.getPassword());
  
        // A mismatch is thrown as an OAException so it takes the same status and dialog path as a
        // failure from Open Access. The old password is not sent in that case.
        if (newPassword.equals(new String(confirmPasswordField.getPassword()))) {
          OpenAccess.changePassword(new String(oldPasswordField.getPassword()),
                newPassword, 5000);
          // The user name shown is the one Open Access holds for the current logon.
          showStatus("Changed password for user \"" + OpenAccess.getUserName() + "\"");
        } else {
          throw new OAException("The new password and the confirmation are different");
        }
      }
      catch (OAException e) {
        // Display warnings and errors in the status window and a dialog
        showStatus("Password change failed - " + e.getMessage());
        JOptionPane.showMessageDialog(APASLogonApplet.this, e.getMessage(),
                "Password change failed", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }
  
  /**
   * Modal subscribe dialog prompts for an FIM string and creates a
   * Subscription object.  The Subscription is held in a Vector and the
   * table view for the Vector is informed about the new Subscription.
   */
  private class SubscribeDialog extends JDialog {
    
    private JTextField fimField;
    
    SubscribeDialog() {
      setModal(true);
      setTitle("Subscribe");
      setSize(400, 120);
      setLocationRelativeTo(APASLogonApplet.this);
      
      // Panel with text entry field for the FIM code
      JPanel fimPanel = new JPanel();
      fimField = new JTextField();
      fimField.setColumns(20);
      fimPanel.add(new JLabel("Enter a FIM"));
      fimPanel.add(fimField);

      // Subscribe button is the default and will create and start a new
      // Subscription
      JButton subscribeButton = new JButton("Subscribe");
      subscribeButton.setActionCommand("subscribe");
      subscribeButton.addActionListener(
                          new ActionListener(){
                            public void actionPerformed(ActionEvent e) {
                              setVisible(false);
                              // The FIM text is not checked, so an empty entry still adds a row
                              // and a subscription.
                              subscriptionTableModel.subscribe(
                                        fimField.getText(),
                                        OpenAccess.getUserName());
                              // Don't need to keep the FIM in the dialog
                              fimField.setText("");
                            }
                          }
                        );

      // Cancel button just hides the dialog
      JButton cancelButton = new JButton("Cancel");
      cancelButton.setActionCommand("cancel");
      cancelButton.addActionListener(
                        new ActionListener(){
                          public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                          }
                        }
                      );
      JPanel buttonsPanel = new JPanel();
      buttonsPanel.add(subscribeButton);
      buttonsPanel.add(cancelButton);

      // Add the panels to the dialogs content pane
      getContentPane().add(fimPanel, BorderLayout.NORTH);
      getContentPane().add(buttonsPanel, BorderLayout.SOUTH); 

      getRootPane().setDefaultButton(subscribeButton);
    }
  } 
  
  /**
   * Vector of Subscriptions that is viewed by a table.
   * Methods are called from the Subscription class
   * and the table view
   */
  private class SubscriptionTableModel extends AbstractTableModel {
    
    private Vector<Subscription> subscriptions = new Vector<Subscription>();
    
    /** Create and add a Subscription.  Also update the table view. */
    void subscribe(String fimCode, String userName) {
      subscriptions.addElement(new Subscription(fimCode, userName));
      int subscriptionsSize = subscriptions.size();
      // A new subscription is always appended, so its row is size - 1. Adding a third one reports
      // rows 2 to 2.
      fireTableRowsInserted(subscriptionsSize - 1, subscriptionsSize - 1);
    }
    
    /**
     * Called from the Subscription to notify changes.  Also updates
     * the relevant row in the table view.
     */
    void updated(Subscription subscriber) {
      // A subscription removed by stopAll gets -1 here, so data that still arrives for it after a
      // logoff is stored but never redrawn.
      int subscriberIndex = subscriptions.indexOf(subscriber);
      if (subscriberIndex != -1) {
        fireTableRowsUpdated(subscriberIndex, subscriberIndex);
      }
    }
  
    /** Stop all of the Subscriptions and update the table view. */
    void stopAll() {
      // stop() sets the stopped flag, removes the subscription as a service listener and aborts
      // its session, so no further PUB_OPEN is sent and no more data arrives for it.
      Enumeration subscriptionsEnum = subscriptions.elements();
      while (subscriptionsEnum.hasMoreElements()) {
        ((Subscription)(subscriptionsEnum.nextElement())).stop();
      }
      int subscriptionsSize = subscriptions.size();
      // With no rows the event is skipped, since the range would be 0 to -1. With four rows the
      // deleted range is 0 to 3.
      if (subscriptionsSize > 0) {
        subscriptions.removeAllElements();
        fireTableRowsDeleted(0, subscriptionsSize - 1);
      }
    }
  
    // From AbstractTableModel
    public Class getColumnClass(int col) {
      // Column 0 is the FIM text and columns 1 to 6 are Doubles. Any other index gives null.
      Class columnClass = null;
      if (col == 0) {
        columnClass = String.class;
      } else if (col < 7) {
        columnClass = Double.class;
      }
      return columnClass;
    }
  
    // From AbstractTableModel
    public int getColumnCount() {
      // Must agree with getColumnClass, getColumnName and getValueAt, which all cover indices 0 to
      // 6.
      return 7;
    }
  
    // From AbstractTableModel
    public String getColumnName(int col) {
      String columnName = null;
      switch (col) {
        case 0:
          columnName = "FIM";
          break;
        case 1:
          columnName = "Bid price";
          break;
        case 2:
          columnName = "Ask price";
          break;
        case 3:
          columnName = "Last trade price";
          break;
        case 4:
          columnName = "Volume";
          break;
        case 5:
          columnName = "Last close";
          break;
        case 6:
          columnName = "Open";
          break;
      }
      return columnName;
    }
  
    // From AbstractTableModel
    public int getRowCount() {
      return subscriptions.size();
    }
  
    // From AbstractTableModel
    public Object getValueAt(int row, int col) {
      Object value = null;
      Subscription subscription = subscriptions.elementAt(row);
      // Takes the same monitor as sessionData, serviceUp and stop, so a cell read does not
      // interleave with a field update.
      synchronized (subscription) {
        switch (col) {
          case 0:
            value = subscription.fimCode;
            break;
          case 1:
            value = subscription.bid;
            break;
          case 2:
            value = subscription.ask;
            break;
          case 3:
            value = subscription.trdPrice;
            break;
          case 4:
            value = subscription.cumVol;
            break;
          case 5:
            value = subscription.lastClose;
            break;
          case 6:
            value = subscription.open;
            break;
        }
      }
      return value;
    }
  }
  
  /** 
   * Subscription that will request a local publication for a particular FIM
   * and store values.
   */
  private class Subscription implements ServiceListener, SessionListener {
  
    String      fimCode;
    String      userName;
    /**
     * Every value shows 0 until a publication supplies it.
     */
    Double      bid         = new Double(0);
    Double      ask         = new Double(0);
    Double      trdPrice    = new Double(0);
    Double      cumVol      = new Double(0);
    Double      lastClose   = new Double(0);
    Double      open        = new Double(0);
    
    /**
     * Read and written only while holding this subscription's monitor.
     */
    private boolean  stopped     = false;
    
    /**
     * The session of the last PUB_OPEN, aborted on stop.
     */
    private Session  session     = null;
    
    Subscription(String fidCode, String userName) {
      this.fimCode = fidCode;
      this.userName = userName;
      
      // Listen for a change in service stauts
      OpenAccess.addServiceListener(this);
      
      try {
        // If the passthrough is available then open a subscription 
        if (OpenAccess.isServiceUp("FW_OPUB")) {
          sendPubOpen();
        }
      }
      catch (OAException e) {
        Log.sendTrace("LOG_WARNING", getClass().getName(),
              "Subscription", e);		    
      }
    }
    
    /**
     * Stop the subscription.  The flag is set under the monitor because
     * stopped is also checked in the serviceUp method.
     */
    void stop() {
      synchronized (this) {
        stopped = true;
      }
      // Outside the monitor, as sessionData takes it while the session's lock is held.
      OpenAccess.removeServiceListener(this);
      if (session != null) session.abort(null);
    }
    
    /** ServiceListener. Attempt to open the subscription. */
    public void serviceUp(ServiceEvent event) {
      synchronized (this) {
        // Events for other services are ignored. Each time FW_OPUB comes up again for a
        // subscription that is not stopped, a new session and PUB_OPEN are sent.
        if ((event.getService().equals("FW_OPUB")) && (stopped == false)) {
          sendPubOpen();
        }
      }
    }
    
    /** Do nothing. */
    public void serviceDown(ServiceEvent event) {}
    
    /** Store the data from the StructuredSet and update the table view. */
    public void sessionData(SessionEvent event) {
      StructuredSet messageBody = event.getSessionMessage().getStructuredSet();
      StructuredSet publicationBody = null;
      if (messageBody != null) {
        // AMENDED wins when both AMENDED and ROW are present. The exact-class test rejects
        // subclasses of StructuredSet as well as other types, leaving the values unchanged.
        if ((messageBody.get("AMENDED") != null) &&
            (messageBody.get("AMENDED").getClass() == StructuredSet.class)) {
          publicationBody = (StructuredSet)(messageBody.get("AMENDED"));
        } else if ((messageBody.get("ROW") != null) &&
                   (messageBody.get("ROW").getClass() == StructuredSet.class)) {
          publicationBody = (StructuredSet)(messageBody.get("ROW"));
        }
      }
      
      if (publicationBody != null) {
        // The SWING event thread could be making a copy of the
        // Double objects
        synchronized (this){
          
          Object value = publicationBody.get("m_BID"); 
          // A column that is missing or not exactly a Double keeps its previous value, so a
          // partial update only changes the columns it carries.
          if ((value != null) && (value.getClass() == Double.class))
            this.bid = (Double)value;
            
          value = publicationBody.get("m_ASK");
          if ((value != null) && (value.getClass() == Double.class))
            this.ask = (Double)value;
            
          value = publicationBody.get("m_TRD_PRICE");
          if ((value != null) && (value.getClass() == Double.class))
            this.trdPrice = (Double)value;
          
          value = publicationBody.get("m_CUM_VOL");  
          if ((value != null) && (value.getClass() == Double.class))
            this.cumVol = (Double)value;
            
          value = publicationBody.get("m_LAST_CLOSE");  
          if ((value != null) && (value.getClass() == Double.class))
            this.lastClose = (Double)value;
            
          value = publicationBody.get("m_OPEN");  
          if ((value != null) && (value.getClass() == Double.class))
            this.open = (Double)value;
        }
        // Called after the lock is released, so the table model is notified without this
        // subscription's monitor held, and on the event thread, which also removes the rows.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            APASLogonApplet.this.subscriptionTableModel.updated(Subscription.this);
          }
        });
      }
    }
  
    /** Create a session and send a PUB_OPEN. */
    private void sendPubOpen() {
      StructuredSet messageBody = new StructuredSet();
      messageBody.add("MESSAGE_TYPE", "PUB_OPEN");
      messageBody.add("USER_NAME", userName);
      messageBody.add("SUBJECT_NAME", fimCode);
      
      // These names must match the keys read in sessionData, or the matching table column stays at
      // 0.
      messageBody.addRepeating("COLUMN_NAMES", "m_BID");
      messageBody.addRepeating("COLUMN_NAMES", "m_ASK");
      messageBody.addRepeating("COLUMN_NAMES", "m_TRD_PRICE");
      messageBody.addRepeating("COLUMN_NAMES", "m_CUM_VOL");
      messageBody.addRepeating("COLUMN_NAMES", "m_LAST_CLOSE");
      messageBody.addRepeating("COLUMN_NAMES", "m_OPEN");
  
      try {
        // A session made when FW_OPUB comes up again replaces the one lost with the service.
        session = new Session("FW_OPUB", null, this, null);
        session.write(messageBody);
      } 
      catch (OAException e) {
        Log.sendTrace("LOG_WARNING", getClass().getName(),
              "sendPubOpen", e);
      }
    }
  }
}
