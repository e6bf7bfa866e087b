package com.lantevex.inf.examples;

import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.utl.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This example applet uses the infrastructure to dynamically display orders of the user logged onto 
 * the gateway in a table.  Examples of how to render columns are given.  Orders can be sorted in
 * ascending or descending order simply by clicking in the relevant column header.
 * <P>
 * The applet uses the following parameters:
 * <UL>
 * <LI>LOGON_GATEWAY_ID - ID of the Gateway to logon to 
 * <LI>LOGON_GATEWAY_ADDRESS - Gateway IP/Hostname that the connector should connect to
 * <LI>SYSTEM_GROUP_ID - The SystemGroup on which the Logon Service and Token Service files were installed
 * <LI>FID_TRACE_ENABLE - Optional trace level
 * </UL>
 */
public class OrderViewerApplet extends JApplet {
    /** Unspecified style */
    static final int STYLE_NONE         = 0;
    /** Buy/Sell style */
    static final int STYLE_BUY_SELL     = 1;
    /** Quantity or Filled quantity style */
    static final int STYLE_QUANTITY     = 2;
    /** Date style */
    static final int STYLE_DATETIME     = 3;
    /** Price style */
    static final int STYLE_PRICE        = 4;
    /** Limit price style */
    static final int STYLE_LIMIT_PRICE  = 5;
    /** Commission type */
    static final int STYLE_COMMISSION   = 6;
    /** Order state */
    static final int STYLE_ORDER_STATE  = 7;

    private OrderViewerLogon logon;
    private OrderViewerModel model;
    private OrderViewerSorter sorter;

    private Color foreground = Color.white;
    /**
     * Color(int) reads 0xRRGGBB, so 0x44 is red 0, green 0, blue 0x44. The same colour fills the
     * table, the header, the grid lines and the viewport area below the last row.
     */
    private Color background = new Color(0x44);
    private Font cellFont    = new Font("Arial", Font.BOLD, 10);
    private Font headerFont  = new Font("Arial", Font.BOLD, 12);

    /**
     * Initialise the applet.  This reads the applet parameters, sets the trace level for the infrastructure and
     * initialises it.  It then creates the GUI and the logon dialog on the AWT event thread.
     */
    public void init() {
        // Any exception here skips everything after it, including a missing parameter or a
        // non-numeric LOGON_GATEWAY_ID rejected by parseInt. Then there is no infrastructure, no
        // GUI and no logon dialog, only a status message.
        try {
            int gatewayId = 0;
            String gatewayAddress[] = null;
            String systemGroupId    = null;
            
            // Firstly get applet parameters for connector start-up
            if (this.getParameter("LOGON_GATEWAY_ID") != null) {
                gatewayId = Integer.parseInt(this.getParameter("LOGON_GATEWAY_ID"));
            } else {
                throw new Exception("Missing applet parameter - LOGON_GATEWAY_ID");
            }
            
            if (this.getParameter("LOGON_GATEWAY_ADDRESS") != null) {
                gatewayAddress = new String[] { this.getParameter("LOGON_GATEWAY_ADDRESS") };
            } else {
                throw new Exception("Missing applet parameter - LOGON_GATEWAY_ADDRESS");
            }
            
            if (this.getParameter("SYSTEM_GROUP_ID") != null) {
                systemGroupId = this.getParameter("SYSTEM_GROUP_ID");
            } else {
                throw new Exception("Missing applet parameter - SYSTEM_GROUP_ID");
            }
            
            // Set trace level
            if (this.getParameter("FID_TRACE_ENABLE") != null) {
                Log.setTraceLevel(this.getParameter("FID_TRACE_ENABLE"));
            } else {
                // This default trace level is used only when FID_TRACE_ENABLE is absent.
                Log.setTraceLevel("LOG_TRACE LOG_TRACE_EVENT");
            }
            
            // Initialise static version of OpenAccess
            OpenAccess.initialise(gatewayId, gatewayAddress, systemGroupId, "OrderViewerApplet");
            
            // Initialise Applet GUI on AWT event thread
            SwingUtilities.invokeAndWait(new Runnable() {
                // invokeAndWait returns only after createGUI has finished, so model is already set
                // when the logon runnable below reads it.
                public void run() {
                    createGUI();
                }
            });
            
            // Initialise Applet Logon on AWT event thread
            SwingUtilities.invokeLater(new Runnable() {
                // The logon dialog is modal and its constructor blocks in setVisible(true).
                // Posting it with invokeLater keeps init from waiting on the user, and it still
                // runs after createGUI on the event queue.
                public void run() {
                    // logon is assigned only once the dialog is first hidden, because the
                    // constructor does not return until then.
                    logon = new OrderViewerLogon(OrderViewerApplet.this, model);
                }
            });
        } catch (Exception ex) {
            showStatus("Initialisation failed - " + ex.getMessage());
            Log.sendTrace("LOG_WARNING", getClass().getName(), "init", ex);
        }
    }

    /**
     * Destroys the applet.  This stops all client requests from the applet and clears up the infrastructure.
     */
    public void destroy() {
        // Stops all session work on the infrastructure and clears up
        OpenAccess.logoff(5000);
        OpenAccess.destroy();

        // Stop all model requests to the connector; there is no model if init failed before
        // createGUI
        if (model != null) model.stop();
    }

    /**
     * Creates the visual part of the applet.  A table is set up with the orders as rows, initially sorted by date.
     * The renderers for the columns are assigned as follows:
     *   Alignment - the alignment of the data in the column as per the order model.
     *   Width     - the preferred width as given by the order model
     *   Style     - the style as specified in the order model
     */
    private void createGUI() {
        // Create table and initialise with order model and sorter
        final JTable table = new JTable();
        model              = new OrderViewerModel();
        sorter             = new OrderViewerSorter(table.getTableHeader(), model);
        // Model events go to the sorter and the sorter's events go to the table. Since the table's
        // model is the sorter, row numbers seen by the renderers are sorter rows.
        model.addTableModelListener(sorter);
        sorter.addTableModelListener(table);

        // Initialise the table
        table.setModel(sorter);
        table.setFont(cellFont);
        table.setForeground(foreground);
        table.setBackground(background);
        table.setRowSelectionAllowed(true);
        // With both row and column selection allowed, JTable selects single cells rather than
        // whole rows.
        table.setColumnSelectionAllowed(true);
        table.setSelectionBackground(Color.white);
        table.setSelectionForeground(Color.black);
        // Grid lines drawn in the background colour are invisible, so the 10 x 5 intercell spacing
        // acts only as cell padding.
        table.setGridColor(background);
        table.setIntercellSpacing(new Dimension(10, 5));
        table.setRowHeight(20);
        table.getTableHeader().setFont(headerFont);
        table.getTableHeader().setForeground(foreground);
        table.getTableHeader().setBackground(background);
        // Reordering is off, so view column order stays the model column order.
        table.getTableHeader().setReorderingAllowed(false);
 
    
        // Initialise the columns of the table iterating over them...
        Enumeration columns = table.getColumnModel().getColumns();
        
        // Prevent auto resizing of columns
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Stays -1 when no column is named exactly "Date", and -1 is then passed to sortByColumn.
        int modelIndex = -1;
        // For each column create a renderer to precisely match the column data type.
        while (columns != null && columns.hasMoreElements()) {
            // setModel created one column per model column, so this walks every model column once.
            TableColumn column = (TableColumn)columns.nextElement();
            
            // Set header renderer
            column.setHeaderRenderer(new HeaderRenderer(model.getColumnAlignment(column.getModelIndex())));
            
            // Set cell renderer
            column.setCellRenderer(new CellRenderer(model.getColumnStyle(column.getModelIndex()), 
                                                    model.getColumnAlignment(column.getModelIndex())));
            
            // Set required min, max and preferred column widths
            column.setMinWidth(0);
            // TableColumn clamps the preferred width into [min, max]. A model width of 450 becomes
            // 300, and a negative one becomes 0.
            column.setMaxWidth(300);
            column.setPreferredWidth(model.getColumnWidth(column.getModelIndex()));
            
            // Get the model index of the date column
            if (model.getColumnName(column.getModelIndex()).equals("Date")) {
                modelIndex = column.getModelIndex();
            }
        }

        // Sort by date
        sorter.sortByColumn(modelIndex);
        
        // Allow auto-resizing of columns to match available space
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // Widths were set with AUTO_RESIZE_OFF so each preferred width was kept as given.
        // Switching mode and calling doLayout now spreads spare or missing space over the columns.
        table.doLayout();
        
        // Add the table to a scroller
        JScrollPane scroller = new JScrollPane();
        scroller.setViewportView(table);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getViewport().setBackground(background);

        // Set specific tooltip colours
        UIManager.put("ToolTip.foreground", Color.black);
        // UIManager defaults apply to every tooltip created afterwards in this Swing context, not
        // only to this table's tooltips.
        UIManager.put("ToolTip.background", Color.white);
        
        // Add the scroller to the centre of the applet container
        getContentPane().add(scroller, BorderLayout.CENTER);
    }

    /**
     * The CellRenderer class renders the specific aspects of a column in an order.  Each column has a renderer
     * that depends on whether it is to look like text, formatted numbers, dates or styles. The alignment of
     * each column is also set here. 
     *
     */
    private class CellRenderer extends JLabel implements TableCellRenderer {
        // Style to display column
        private int style = STYLE_NONE;
        
        // Standard java formatters for numbers and dates
        private DecimalFormat    volumeFormat   = new DecimalFormat();
        private DecimalFormat    priceFormat    = new DecimalFormat();
        
        /**
         * Parses labels shaped like yyyyMMdd HH:mm:ss.SSS Z. The fraction must first be cut to
         * three digits, as the STYLE_DATETIME branch does.
         */
        private SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS Z");
        /**
         * Only day and month are shown; year and time are dropped from both the text and the
         * tooltip.
         */
        private SimpleDateFormat toDateFormat   = new SimpleDateFormat("dd MMM");
        
        /**
         * Constructs the renderer setting the style and alignment.
         * @param style Displays style to display the column in
         * @param hAlign Alignment with in the cell of the text or number
         */
        public CellRenderer(int style, int hAlign) {
            // One instance paints every cell of its column. Text, colours and tooltip set for one
            // cell remain for the next cell unless set again.
            this.style = style;
            
            volumeFormat.setGroupingUsed(true);
            volumeFormat.setMinimumFractionDigits(0);
            // With grouping and 0 to 2 fraction digits, 1234567.891 shows as 1,234,567.89 and
            // 1500.0 as 1,500 in an English locale.
            volumeFormat.setMaximumFractionDigits(2);
            
            priceFormat.setGroupingUsed(true);
            priceFormat.setMinimumFractionDigits(1);
            priceFormat.setMaximumFractionDigits(4);

            // A JLabel is transparent by default; it must be opaque for the per-cell background to
            // be painted.
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder());
            setHorizontalAlignment(hAlign);
        }
        
        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String label     = (value == null) ? "" : value.toString();
            // row is a sorter (view) row, so the state is taken from the sorter rather than the
            // model.
            int rowOrderState = sorter.getRowState(row);
            
            // Set foreground/background and font
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                // These colours use the same 0-4 numbering as the STYLE_ORDER_STATE texts below: 0
                // Memo magenta, 1 Open green, 2 Assigned yellow, 3 Completed cyan, 4 Booked white.
                // Keep both switches in step. Any other state uses the table foreground.
                switch(rowOrderState) {
                case OrderViewerModel.ROW_STATE_MEMO:
                    setForeground(Color.magenta);
                    break;
                case OrderViewerModel.ROW_STATE_OPEN:
                    setForeground(Color.green);
                    break;
                case OrderViewerModel.ROW_STATE_ASSIGNED:
                    setForeground(Color.yellow);
                    break;
                case OrderViewerModel.ROW_STATE_COMPLETED:
                    setForeground(Color.cyan);
                    break;
                case OrderViewerModel.ROW_STATE_BOOKED:
                    setForeground(Color.white);
                    break;
                default:
                    setForeground(table.getForeground());
                    break;
                }
                setBackground(table.getBackground());
            }
            // Font is set on every call because the same label is reused for all cells.
            setFont(table.getFont());
            
            // Set text and display format
            switch (style) {
            case STYLE_BUY_SELL:
                // Selected cells keep the selection colours. Unselected cells are blue for "B" and
                // red for any other label, including an empty one.
                if (!isSelected) {
                    if (label.equals("B")) {
                        setForeground(Color.white);
                        setBackground(Color.blue);
                    } else {
                        setForeground(Color.white);
                        setBackground(Color.red);
                    }
                }
                setText(label);
                break;
            case STYLE_QUANTITY:
                // Double is final, so this matches Double values only. Integer, Long and other
                // numbers fall back to toString.
                if (value != null && value.getClass() == Double.class) {
                    setText( volumeFormat.format( ( ( Double ) value ).doubleValue() ) );
                } else {
                    setText(label);
                }
                setToolTipText(getText());
                break;
            case STYLE_PRICE:
                if (value != null && value.getClass() == Double.class) {
                    setText(priceFormat.format(((Double)value).doubleValue()));
                } else {
                    setText(label);
                }
                setToolTipText(getText());
                break;
            case STYLE_LIMIT_PRICE:
                if (value != null && value.getClass() == Double.class) {
                    double limit = ((Double)value).doubleValue();
                    // A limit of 0, or -0.0, is shown as "Mkt". NaN is not equal to 0 and goes to
                    // priceFormat.
                    if (limit != 0) {
                        setText(priceFormat.format(limit));
                    } else {
                        setText("Mkt");
                    }
                } else {
                    setText(label);
                }
                setToolTipText(getText());
                break;
            case STYLE_COMMISSION:
                // Any other value, including null (label ""), shows "N/A".
                if (label.equals("PERCENTAGE")) {
                    setText("%");
                } else if (label.equals("FIXED_AMOUNT")) {
                    setText("FA");
                } else {
                    setText("N/A");
                }
                setToolTipText(getText());
                break;
            case STYLE_ORDER_STATE:
                // Text comes from the row state, not the cell value. The value is shown only for a
                // state outside 0-4.
                switch(rowOrderState) {
                case OrderViewerModel.ROW_STATE_MEMO:
                    setText("Memo");
                    break;
                case OrderViewerModel.ROW_STATE_OPEN:
                    setText("Open");
                    break;
                case OrderViewerModel.ROW_STATE_ASSIGNED:
                    setText("Assigned");
                    break;
                case OrderViewerModel.ROW_STATE_COMPLETED:
                    setText("Completed");
                    break;
                case OrderViewerModel.ROW_STATE_BOOKED:
                    setText("Booked");
                    break;
                default:
                    setText(label);
                    break;
                }
                break;
            case STYLE_DATETIME:
                try {
                    // Delimiters are space, dot and the letter s. A label shaped like yyyyMMdd
                    // HH:mm:ss.ffffff +hhmm yields four tokens, and a fraction of 123456 is cut to
                    // 123.
                    StringTokenizer st = new StringTokenizer(label, " .s");
                    // Rebuild the timestamp with the fractional seconds cut to milliseconds
                    Date date = fromDateFormat.parse(st.nextToken() + " " + st.nextToken() + "." + st.nextToken().substring(0, 3) + " " + st.nextToken());
                    // The parsed offset fixes the instant, but formatting uses the default time
                    // zone, so the shown day can differ from the day in the label.
                    setText(toDateFormat.format(date));
                } catch (Exception e) {
                    // This is reached with fewer than four tokens, a fraction shorter than three
                    // digits, or an unparsable date, and then the raw label is shown.
                    setText(label);
                }
                setToolTipText(getText());
                break;
            default:
                setText(label);
                setToolTipText(getText());
            }

            // The same label serves every cell; the table paints it before the next call changes
            // it.
            return this;
        }

        /**
         * Over-ridden to reduce heavy-weight updates.
         * @see java.awt.Component#firePropertyChange(java.lang.String, boolean, boolean)
         */
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
        
        /**
         * Over-ridden to reduce heavy-weight updates.
         * @see java.awt.Component#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
         */
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) { }
        
        /**
         * Over-ridden to reduce heavy-weight repaints.
         * @see java.awt.Component#repaint(long, int, int, int, int)
         */
        public void repaint(long time, int x, int y, int width, int height) { }
        
        /**
         * Over-ridden to reduce heavy-weight repaints.
         * @see java.awt.Component#repaint(java.awt.Rectangle)
         */
        public void repaint(Rectangle rectangle) { }
        
        /**
         * Over-ridden to reduce heavy-weight revalidates.
         * @see java.awt.Container#revalidate()
         */
        public void revalidate() { }
        
        /**
         * Over-ridden to reduce heavy-weight revalidates.
         * @see java.awt.Container#validate()
         */
        public void validate() { }
    }

    /**
     * The HeaderRenderer class looks after rendering column headers including showing the sort direction of the column.
     *
     */
    private class HeaderRenderer extends JList implements TableCellRenderer {
        /**
         * Construct a new header renderer with a specified header alignment.
         * @param hAlign Horizontal alignment of the header text
         */
        public HeaderRenderer(int hAlign) {
            // Set properties to reflect it's a header renderer
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder());

            // The default JList cell renderer is a JLabel subclass, which the cast relies on. Its
            // alignment applies to every header line.
            ListCellRenderer renderer = getCellRenderer();
            ((JLabel)renderer).setHorizontalAlignment(hAlign);
            setCellRenderer(renderer);
        }
        
        /**
         * The getTableCellRendererComponent in this case renders a list so the height of the header will match the
         * number of lines in the header value.
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Without a table, colours and font fall back to the look-and-feel TableHeader
            // defaults.
            JTableHeader header = (table != null) ? table.getTableHeader() : null;
            
            // Set renderer properties according to platform and style
            if (header != null) {
                setEnabled(header.isEnabled());
                setComponentOrientation(header.getComponentOrientation());
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            } else {
                setEnabled(true);
                setComponentOrientation(ComponentOrientation.UNKNOWN);
                setForeground(UIManager.getColor("TableHeader.foreground"));
                setBackground(UIManager.getColor("TableHeader.background"));
                setFont(UIManager.getFont("TableHeader.font"));
            }

            // Split the value into lines
            Vector headerLines = new Vector();
            // Each line of the header value becomes one list row, so a value containing a line
            // break gives a taller header. Null is treated as an empty string.
            BufferedReader reader = new BufferedReader(new StringReader((value != null) ? value.toString() : ""));
            String readLine       = null;
            // A StringReader reads from memory; the catch only satisfies the checked IOException
            // of readLine.
            try {
                while ((readLine = reader.readLine()) != null) {
                    headerLines.addElement(readLine);
                }
            } catch (IOException e) {
            }
            
            // If column is being sorted then add sort direction
            if (table != null && table.getColumnModel() != null && table.getColumnModel().getColumn(column) != null) {
                // The sort direction is requested by model index, the same kind of index passed to
                // sortByColumn.
                int sortDirection = OrderViewerApplet.this.sorter.getColumnSort(table.getColumnModel().getColumn(column).getModelIndex());
                
                // The arrow is appended to the last line only, an up triangle for descending and a
                // down triangle for ascending. Any other value leaves the header text unchanged.
                if ( sortDirection == OrderViewerSorter.DESCENDING ) {
                    String lastLine = (String)headerLines.lastElement();
                    headerLines.removeElement(lastLine);
                    headerLines.addElement(lastLine + "\u25B2");
                } else if ( sortDirection == OrderViewerSorter.ASCENDING ) {
                    String lastLine = (String)headerLines.lastElement();
                    headerLines.removeElement(lastLine);
                    headerLines.addElement(lastLine + "\u25BC");
                }
            }

            setListData(headerLines);

            return this;
        }
        
        /**
         * Over-ridden to reduce heavy-weight updates.
         * @see java.awt.Component#firePropertyChange(java.lang.String, boolean, boolean)
         */
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
        
        /**
         * Over-ridden to reduce heavy-weight updates.
         * @see java.awt.Component#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
         */
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) { }
        
        /**
         * Over-ridden to reduce heavy-weight repaints.
         * @see java.awt.Component#repaint(long, int, int, int, int)
         */
        public void repaint(long time, int x, int y, int width, int height) { }
        
        /**
         * Over-ridden to reduce heavy-weight repaints.
         * @see java.awt.Component#repaint(java.awt.Rectangle)
         */
        public void repaint(Rectangle rectangle) { }
        
        /**
         * Over-ridden to reduce heavy-weight revalidates.
         * @see java.awt.Container#revalidate()
         */
        public void revalidate() { }
        
        /**
         * Over-ridden to reduce heavy-weight revalidates.
         * @see java.awt.Container#validate()
         */
        public void validate() { }
    }
}
