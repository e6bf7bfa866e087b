package com.lantevex.inf.examples;

import com.lantevex.inf.oa.LogonEvent;
import com.lantevex.inf.oa.LogonListener;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.ServiceDownException;
import com.lantevex.inf.oa.SessionMessage;
import com.lantevex.inf.oa.SyncSession;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Class which displays real-time bids, asks and last trade price for a given stock. The component subscribes to
 * the OA Publication service, giving a list of columns to subscribe to, and reformats this information according to
 * the row-images and updates returned by the publication adaptor.
 * <br/><br/>
 * An example stand-alone main method is provided.
 * <br/><br/>
 * This class implements Serializable, allowing it to be JavaBeans compliant.
 */
public class OAStockPriceBean extends Panel implements Serializable
{
  private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/examples/OAStockPriceBean.java#1 $";
  private PubThread pubThread = null;

  private String service = "";
  private String stock = "";
  private String userName = "";

  private Label stockLabel;
  private TextField stockTextField;
  private Label bidLabel;
  PriceField bidTextField;
  private Label askLabel;
  PriceField askTextField;
  private Label lastTrdLabel;
  PriceField lastTrdTextField;


  class PriceField extends TextField
  {
    private double oldValue = 0.0;
    PriceField()
    {
      setEditable(false);
      setBackground(Color.black);
      setValue(0.0);
    }

    /**
     * Sets a new baseline without comparison, so the next updateValue is measured from this value.
     */
    void setValue(double value)
    {
      setText(new Double(value).toString());
      this.setForeground(Color.green);
      oldValue = value;
    }

    /**
     * Colours against the previous value: 10.5 then 10.7 shows blue, then 10.6 shows red, and a
     * repeat of 10.6 leaves it red.
     */
    void updateValue(double value)
    {
      setText(new Double(value).toString());
      if (value > oldValue)
      {
        this.setForeground(Color.blue);
      }
      else if (value < oldValue)
      {
        this.setForeground(Color.red);
      }
      oldValue = value;
    }

  }

  class PubThread extends Thread
  {
    private String service;
    private String stock;
    private String userName;
    private SyncSession session;
    public PubThread(String service, String stock, String userName)
            throws OAException
    {
      // The thread name carries service, stock and user, so each subscription thread can be told
      // apart.
      super("Publication thread for OAStockPriceBean " +
              "(" + service + ", " + stock + ", " + userName + ")");
      this.service = service;
      this.stock = stock;
      this.userName = userName;
      session = new SyncSession(this.service);

      // The three COLUMN_NAMES are read back by name in processImage and processUpdate, so adding
      // a column means changing all three places.
      StructuredSet open = new StructuredSet();
      open.add("MESSAGE_TYPE", "PUB_OPEN");
      open.add("USER_NAME", this.userName);
      open.add("SUBJECT_NAME", this.stock);
      open.addRepeating("COLUMN_NAMES", "m_BID");
      open.addRepeating("COLUMN_NAMES", "m_ASK");
      open.addRepeating("COLUMN_NAMES", "m_TRD_PRICE");
      // A failed write is reported as ServiceDownException, which setStock catches and prints.
      if (!session.write(open))
      {
        throw new ServiceDownException("Service " + service + " is down");
      }
    }

    public void run()
    {
      SessionMessage message = null;
      try
      {
        // Loops until an end or abort message has been passed to sessionMessage, so that final
        // message still clears pubThread before the thread exits.
        do
        {
          // Waits for the next message; an interrupt from setStock surfaces here as
          // InterruptedException and leaves the loop.
          message = session.read();
          sessionMessage(message);
        }
        while (!message.isAbort() && !message.isEnd());
      }
      catch (InterruptedException ignored)
      {
        // On interrupt the old subscription's session is aborted from this thread, and run then
        // returns without calling sessionMessage again.
        session.abort("Unsubscribing from " + stock);
      }
    }
  }

  /**
   * Constructor for the OAStockPriceBean class.
   */
  public OAStockPriceBean() throws OAException
  {
    // A 4 by 2 grid fills row by row, so each label pairs with the field added straight after it.
    setLayout(new GridLayout(4,2));
    OpenAccess.initialise();
    stockLabel = new Label("Stock:");
    bidLabel = new Label("Bid:");
    askLabel = new Label("Ask:");
    lastTrdLabel = new Label("Last Trade:");

      // Set the labels
      stockLabel.setText("Stock:");
      bidLabel.setText("Bid:");
      askLabel.setText("Ask:");
      lastTrdLabel.setText("Last Trade:");

    stockTextField = new TextField("");
    stockTextField.setEditable(true);
    stockTextField.setBackground(Color.black);
    stockTextField.setForeground(Color.green);
    stockTextField.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        try
        {
          // Subscription failures are already caught and printed inside setStock, so nothing
          // further is done here.
          setStock(stockTextField.getText());
        }
        catch (OAException ignored)
        {
        }
      }
    });

    bidTextField = new PriceField();
    askTextField = new PriceField();
    lastTrdTextField = new PriceField();

    add(stockLabel);
    add(stockTextField);
    add(bidLabel);
    add(bidTextField);
    add(askLabel);
    add(askTextField);
    add(lastTrdLabel);
    add(lastTrdTextField);
  }

  /**
   * Property which identifies the publication service ID which should be subscribed to.
   */
  public synchronized void setService(String service)
  {
    this.service = service;
  }

  /**
   * Property which refers to the service ID of the publication adaptor currently being subscribed to.
   */
  public synchronized String getService()
  {
    return service;
  }

  /**
   * Property which identifies the stock symbol which should be subscribed to.  Setting it cancels any current
   * subscription and subscribes to the new stock symbol.
   */
  public synchronized void setStock(String stock) throws OAException
  {
    // The previous subscription thread is interrupted before the new one is built, so each stock
    // change starts a fresh PUB_OPEN session.
    this.stock = stock;
    stockTextField.setText(this.stock);
    if (pubThread != null)
    {
      pubThread.interrupt();
    }
    try
    {
      // Uses the current service and userName, so both must be set before setStock; logon sets
      // them in that order.
      pubThread = new PubThread(service, this.stock, userName);
      pubThread.start();
      System.out.println("Subject requested ");
    }
    catch (OAException e)
    {
      System.out.println("Service " + service + " is currently DOWN");
    }
  }

  /**
   * Property which refers to the stock symbol of the publication adaptor currently being subscribed to.
   */
  public synchronized String getStock()
  {
    return stock;
  }

  /**
   * Property which identifies the user name to be used, typically this will be the name of the user logged on.
   */
  public synchronized void setUserName(String userName)
  {
    this.userName = userName;
  }

  /**
   * Property which refers to the user name currently being used to subscribe.
   */
  public synchronized String getUserName()
  {
    return userName;
  }

  /**
   * Method illustrating how to use the Stock Bean with a logon dialog.
   */
  public static void main(String[] args)
  {
    // Logs off on every exit, including the System.exit from closing the window.
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        OpenAccess.logoff(1000);
      }
    });

    try
    {
      // Try to change the look and feel to match the system
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      // Ignore any errors.
    }

    // Create the main window
    final Frame f = new Frame("Test");
    f.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        System.exit(0);
      }
    });
    // Set the size and display the window
    f.setSize(300, 300);
    f.setVisible(true);

    OpenAccess.addLogonListener(new LogonListener()
    {
      public void logonRevoked(LogonEvent evt)
      {
        JOptionPane.showMessageDialog(f, evt.getReasonText(), "Logon revoked", JOptionPane.WARNING_MESSAGE);
      }
    });

    // Display the logon dialog.
    (new LogonDialog(f)).setVisible(true);
  }

  /**
   * Runs on the PubThread, not the AWT event thread, and is synchronized with the property
   * setters. End, abort and PUB_CLOSE all clear pubThread, so the next setStock has no finished
   * thread to interrupt. Messages of a thread that setStock has replaced are dropped; that thread
   * aborts its own session once interrupted.
   */
  synchronized void sessionMessage(SessionMessage message)
  {
    if (Thread.currentThread() != pubThread)
    {
      return;
    }
    // MESSAGE_TYPE may be absent; end and abort are tested first because they are decided by the
    // message itself, and a PUB_NACK arrives as an end message.
    String messageType = (String) message.getStructuredSet().get("MESSAGE_TYPE");
    if (message.isEnd())
    {
      if ("PUB_NACK".equals(messageType))
      {
        System.out.println("Subscription request was NACKed - " + message.getStructuredSet().get("ERROR_TEXT"));
      }
      System.out.println("Session has ended");
      pubThread = null;
    }
    else if (message.isAbort())
    {
      System.out.println("Session was aborted - " + message.getStructuredSet().get("ABORT_TEXT"));
      pubThread = null;
    }
    else if (messageType != null)
    {
      if (messageType.equals("PUB_UPDATE"))
      {
        processUpdate(message.getStructuredSet());
      }
      else if (messageType.equals("PUB_ACK"))
      {
        processImage(message.getStructuredSet());
      }
      else if (messageType.equals("PUB_CLOSE"))
      {
        System.out.println("Publication subject closed");
        pubThread.session.abort("Publication subject was closed");
        pubThread = null;
      }
      else
      {
        Log.sendTrace("LOG_WARNING",
                getClass().getName(),
                "sessionMessage",
                "Error - Unexpected MESSAGE_TYPE in message:\n" + message.getStructuredSet().toString());
      }
    }
    else
    {
      Log.sendTrace("LOG_WARNING",
              getClass().getName(),
              "sessionMessage",
              "Error - no MESSAGE_TYPE in message:\n" + message.getStructuredSet().toString());
    }
  }

  /**
   * The PUB_ACK carries the full ROW image; setValue resets each field's baseline and shows it
   * green.
   */
  private synchronized void processImage(StructuredSet image)
  {
    StructuredSet row = (StructuredSet) image.get("ROW");
    askTextField.setValue((Double) row.get("m_ASK"));
    bidTextField.setValue((Double) row.get("m_BID"));
    lastTrdTextField.setValue((Double) row.get("m_TRD_PRICE"));
  }

  /**
   * AMENDED holds only the columns that changed; any absent column keeps its current value and
   * colour.
   */
  private synchronized void processUpdate(StructuredSet update)
  {
    StructuredSet amended = (StructuredSet) update.get("AMENDED");
    if (amended != null)
    {
      if (amended.get("m_BID") != null)
      {
        bidTextField.updateValue((Double) amended.get("m_BID"));
      }
      if (amended.get("m_ASK") != null)
      {
        askTextField.updateValue((Double) amended.get("m_ASK"));
      }
      if (amended.get("m_TRD_PRICE") != null)
      {
        lastTrdTextField.updateValue((Double) amended.get("m_TRD_PRICE"));
      }
    }
  }

  static class LogonDialog extends JDialog
  {
    private JTextField hostname = new JTextField(15);
    private JTextField port = new JTextField(15);
    private JTextField serviceId = new JTextField(15);
    private JTextField systemId = new JTextField(15);
    private JTextField userName = new JTextField(15);
    private JPasswordField password = new JPasswordField(15);
    private Frame frame;

    LogonDialog(Frame parent)
    {
      // The dialog is created without an owner; frame is kept separately for the failure message
      // and for adding the bean.
      super();
      frame = parent;
      // Set the title
      this.setTitle("Logon");

      // Set up the content pane in layout to have a label and a field on each line
      getContentPane().setLayout(new GridLayout(7,1));

      JLabel hostLabel = new JLabel();
      hostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      hostLabel.setText("Hostname / IP address:");
      JPanel hostPanel = new JPanel();
      hostPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      hostPanel.add(hostLabel);
      hostPanel.add(hostname);
      getContentPane().add(hostPanel);

      JLabel portLabel = new JLabel();
      portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      portLabel.setText("Port number:");
      JPanel portPanel = new JPanel();
      portPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      portPanel.add(portLabel);
      portPanel.add(port);
      getContentPane().add(portPanel);

      JLabel serviceIdLabel = new JLabel();
      serviceIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      serviceIdLabel.setText("Service ID:");
      JPanel serviceIdPanel = new JPanel();
      serviceIdPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      serviceIdPanel.add(serviceIdLabel);
      serviceIdPanel.add(serviceId);
      getContentPane().add(serviceIdPanel);

      JLabel systemIdLabel = new JLabel();
      systemIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      systemIdLabel.setText("System ID:");
      JPanel systemIdPanel = new JPanel();
      systemIdPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      systemIdPanel.add(systemIdLabel);
      systemIdPanel.add(systemId);
      getContentPane().add(systemIdPanel);

      JLabel userNameLabel = new JLabel();
      userNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      userNameLabel.setText("Username:");
      JPanel userNamePanel = new JPanel();
      userNamePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      userNamePanel.add(userNameLabel);
      userNamePanel.add(userName);
      getContentPane().add(userNamePanel);

      JLabel passwordLabel = new JLabel();
      passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      passwordLabel.setText("Password:");
      JPanel passwordPanel = new JPanel();
      passwordPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      passwordPanel.add(passwordLabel);
      passwordPanel.add(password);
      getContentPane().add(passwordPanel);

      // Add an OK and a cancel button.
      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      JButton okayButton = new JButton();
      okayButton.setText("Logon");
      okayButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // The dialog is hidden while logging on; on failure it is shown again with the entries
          // kept, so the user can retry.
          LogonDialog.this.setVisible(false);
          LogonDialog.this.logon();
        }
      });
      panel.add(okayButton);
      this.getRootPane().setDefaultButton(okayButton);

      JButton cancelButton = new JButton();
      cancelButton.setText("Cancel");
      cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          LogonDialog.this.setVisible(false);
        }
      });
      panel.add(cancelButton);

      // The content pane uses GridLayout, which ignores the SOUTH constraint, so the buttons
      // simply take the seventh row.
      getContentPane().add(panel, BorderLayout.SOUTH);

      pack();
    }

    private void logon()
    {
      try
      {
        // The service ID must parse as an integer; a NumberFormatException is caught below and
        // shown as a logon failure. Host and port form a single entry, so "myhost" and "9000" give
        // "myhost:9000".
        OpenAccess.initialise(Integer.parseInt(serviceId.getText()),
            new String[] { hostname.getText() + ":" + port.getText() },
            systemId.getText(),
            "OAStockPriceBean");

        OpenAccess.logon(userName.getText(),
            new String(password.getPassword()),
            5000);

        // The bean is created only after logon so that setUserName can take the user name of the
        // logged-on session.
        OAStockPriceBean bean = new OAStockPriceBean();
        bean.setService("FW_OPUB");
        bean.setUserName(OpenAccess.getUserName());
        bean.setStock("RYB.L");
        frame.add(bean, BorderLayout.CENTER);
        frame.validate();
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog(frame, e.getMessage(), "Logon failed", JOptionPane.WARNING_MESSAGE);
        setVisible(true);
      }
    }
  }
}
