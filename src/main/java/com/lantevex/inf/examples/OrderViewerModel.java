/*
 * Keeps a Swing table model of client orders fed live from two services. One real-time query
 * session reports which orders exist. Each reported order with a subject name gets its own pub
 * session, which streams that order's field values. Query callbacks add, delete or clear rows. Pub
 * session callbacks merge each update into a cached row and ask the model to repaint the changed
 * cells or the whole row. The model's monitor guards the row list and the row-reference map, each
 * pub session's monitor guards its cached row, and table events are fired outside those locks;
 * start begins feeding rows and stop ends every session.
 */
package com.lantevex.inf.examples;

import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.ServiceEvent;
import com.lantevex.inf.oa.ServiceListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

//-----------------------------------------------------------------------------
//	CLASS OrderViewerModel
//
//	The OrderViewerModel class is an implementation of the 
//	javax.swing.table.TableModel interface. The OrderViewerModel class brings 
//	together the functionality needed to implement the Order Viewer example
//  table model.
//
//-----------------------------------------------------------------------------
class OrderViewerModel extends AbstractTableModel
{
	/**
	 * Row states returned by getRowState, derived from the order's f_ORDER_STATE and
	 * f_BOOKED_STATE values; -1 is returned when none of them applies.
	 */
	static final int	ROW_STATE_MEMO					= 0;
	static final int	ROW_STATE_OPEN					= 1;
	static final int	ROW_STATE_ASSIGNED				= 2;
	static final int	ROW_STATE_COMPLETED				= 3;
	static final int	ROW_STATE_BOOKED				= 4;


	/**
	 * Column definitions in model order; a column index is the position here, and the same
	 * position is used in pubColumns and fieldsByPubField.
	 */
	private Vector<Field>					fields					= new Vector<Field>();
	/**
	 * Maps a pub field name to its column index so rowUpdated can turn an update's keys into cell
	 * repaints; the two state fields are not in it.
	 */
	private Hashtable<String, Integer>		fieldsByPubField		= new Hashtable<String, Integer>();
	private QuerySession					querySession			= null;
	private String							userName				= null;
	/**
	 * Rows in table order: table row i is pubSessions[i], and new rows are appended at the end.
	 */
	private Vector<PubSession>				pubSessions				= new Vector<PubSession>();
	/**
	 * Finds a row's pub session by the query's ROW_REF so deletions can locate it; holds the same
	 * objects as pubSessions.
	 */
	private Hashtable<String, PubSession>	pubsByRowRef			= new Hashtable<String, PubSession>();
	/**
	 * Fields requested from each pub session: the 13 display fields followed by the two state
	 * fields, 15 names in all.
	 */
	private String[]						pubColumns				= null;

	/**
	 * Filter sent with the real-time query; an order matches only if the negated flag and the
	 * order type test hold and at least one of the timestamp test or the two primary-state tests
	 * holds.
	 */
	private static final String	MATCH_CRITERION			= 
		"!IsVWAPChildOrder"
		+" && (ORDER_TYPE=='CLI')"
		+" && ((f_ENTERED_TIMESTAMP_LOCAL >= 'Today')"
			+" || (op.PRIMARY_STATE == 'O')"
			+" ||  (op.PRIMARY_STATE == 'A'))";

	private static final String	QUERY_NAME				= "ALL_ORDERS";
	/**
	 * The query and pub services are distinct, and each session reacts only to up events for its
	 * own service.
	 */
	private static final String	QUERY_SERVICE			= "OMAR_DS2_QRY";
	private static final String	PUB_SERVICE				= "OMAR_DS_PUB";


//-------------------------------------------------------------------------
//	Field()
//-------------------------------------------------------------------------
private class Field
{	
		String	name;		// Name for display in table.
		/**
		 * Class reported by getColumnClass, which JTable uses to choose a renderer; Double for the
		 * five numeric columns, String for the rest.
		 */
		Class	type;		
		int		width;		// Width of column in pixels.
		int		alignment;	// Horizontal alignment of the column.
		int		style;		// Visual style of the column.		
		/**
		 * Key used to read this column's value from the pub session's cached row.
		 */
		String	pubField;	// Name of the pub field.
		
} // end class Field 


//-------------------------------------------------------------------------
//	getColumnClass(...)
//-------------------------------------------------------------------------
public Class getColumnClass(int column)
{
	// Column accessors read the fixed list built in the constructor; an index outside 0 to 12
	// makes Vector.elementAt throw.
	return fields.elementAt(column).type;
}


//-------------------------------------------------------------------------
//	getColumnCount()
//-------------------------------------------------------------------------
public int getColumnCount()
{
	return fields.size();
}


//-------------------------------------------------------------------------
//	getColumnName(...)
//-------------------------------------------------------------------------
public String getColumnName(int column)
{
	return fields.elementAt(column).name;
}


//-------------------------------------------------------------------------
//	getColumnWidth(...)
//-------------------------------------------------------------------------
public int getColumnWidth(int column)
{
	// Width, alignment and style are not part of TableModel; they are extra per-column settings
	// that the view can read.
	return fields.elementAt(column).width;
}


//-------------------------------------------------------------------------
//	getColumnAlignment(...)
//-------------------------------------------------------------------------
public int getColumnAlignment(int column)
{
	return fields.elementAt(column).alignment;
}


//-------------------------------------------------------------------------
//	getColumnStyle(...)
//-------------------------------------------------------------------------
public int getColumnStyle(int column)
{
	return fields.elementAt(column).style;
}


//-------------------------------------------------------------------------
//	getRowCount()
//-------------------------------------------------------------------------
public int getRowCount()
{
	// Locked so the count agrees with changes that rowInserted, rowDeleted and deleteAllRows make
	// under the same monitor.
	synchronized(this)
	{
		return pubSessions.size();
	}
}


//-------------------------------------------------------------------------
//	getRowState(...)
//-------------------------------------------------------------------------
public int getRowState(int row)
{
	// Stays -1 when the row no longer exists, the order state is missing or not a String, or its
	// letter is not M, O, A or C.
	int			rowState = -1;
	PubSession	pubSession = null;

	synchronized(this)
	{
		// A row deleted since the view read the row count has no state.
		if (row < pubSessions.size())
			pubSession = pubSessions.elementAt(row);
	}
	if (pubSession != null)
	{
		String	orderState = "";
		String	bookedState = "";
		
		// Both values are read under the lock that sessionData merges under, so no merge can run
		// between the two reads.
		synchronized(pubSession)
		{
			Object orderStateObject = pubSession.getValue("f_ORDER_STATE");
			if (orderStateObject != null && orderStateObject.getClass() == String.class)
				orderState = (String)orderStateObject;

			Object bookedStateObject = pubSession.getValue("f_BOOKED_STATE");
			if (bookedStateObject != null && bookedStateObject.getClass() == String.class)
				bookedState = (String)bookedStateObject;
		}
	
		// Example: order state C with booked state F or O gives ROW_STATE_BOOKED (4); C with any
		// other booked state gives ROW_STATE_COMPLETED (3).
		if (orderState.equals("M"))
		{
			rowState = ROW_STATE_MEMO;
		}
		else if (orderState.equals("O"))
		{
			rowState = ROW_STATE_OPEN;
		}
		else if (orderState.equals("A"))
		{
			rowState = ROW_STATE_ASSIGNED;
		}
		else if (orderState.equals("C"))
		{
			rowState = ROW_STATE_COMPLETED;
			
			if (bookedState.equals("F") || bookedState.equals("O"))
			{
				rowState = ROW_STATE_BOOKED;
			}
		}
	}

	return rowState;
}


//-------------------------------------------------------------------------
//	getValueAt(...)
//-------------------------------------------------------------------------
public Object getValueAt(int row, int column)
{
	// Returns null when the row has been removed or the order has not yet sent that field.
	Object aValue = null;

	PubSession pubSession = null;
	Field field = null;

	synchronized(this)
	{
		// A row deleted since the view read the row count has no value.
		if (row < pubSessions.size())
			pubSession = pubSessions.elementAt(row);
		field = fields.elementAt(column);
	}

	if (pubSession != null && field != null)
	{
		// Read after the model lock is released; getValue takes the pub session's own lock.
		aValue = pubSession.getValue(field.pubField);
	}

	return aValue;
}


//-------------------------------------------------------------------------
//	OrderViewerModel()
//-------------------------------------------------------------------------
OrderViewerModel()
{
	{
		// Each block adds one column, so the order of these blocks fixes the model's column order
		// and the order of pubColumns.
		Field field = new Field();
		field.name = "Rank";
		field.type = String.class;
		field.width = 35;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_STOCK_RANK";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Sector";
		field.type = String.class;
		field.width = 40;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_BUSINESS_SECTOR_ID";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "BS";
		field.type = String.class;
		field.width = 25;
		field.alignment = SwingConstants.CENTER;
		field.style = OrderViewerApplet.STYLE_BUY_SELL;
		field.pubField = "f_BUY_SELL";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Stock";
		field.type = String.class;
		field.width = 45;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_INSTRUMENT_VIEW_CODE";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Volume";
		field.type = Double.class;
		field.width = 55;
		field.alignment = SwingConstants.RIGHT;
		field.style = OrderViewerApplet.STYLE_QUANTITY;
		field.pubField = "f_VOLUME_ORDERED";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Done";
		field.type = Double.class;
		field.width = 55;
		field.alignment = SwingConstants.RIGHT;
		field.style = OrderViewerApplet.STYLE_QUANTITY;
		field.pubField = "f_VOLUME_DONE";		
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Client";
		field.type = String.class;
		field.width = 90;
		field.alignment = SwingConstants.LEFT;	
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_COUNTERPARTY_VIEW_CODE";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Entered by";
		field.type = String.class;
		field.width = 95;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_ENTERED_BY";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Date";
		field.type = String.class;
		field.width = 75;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_DATETIME;
			
		field.pubField = "f_ENTERED_TIMESTAMP";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Ccy";
		field.type = String.class;
		field.width = 35;
		field.alignment = SwingConstants.LEFT;
		field.style = OrderViewerApplet.STYLE_NONE;
		field.pubField = "f_DEALT_CURRENCY_ID";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Limit";
		field.type = Double.class;
		field.width = 40;
		field.alignment = SwingConstants.RIGHT;
		field.style = OrderViewerApplet.STYLE_LIMIT_PRICE;
		field.pubField = "f_LIMIT_PRICE";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Avg";
		field.type = Double.class;
		field.width = 50;
		field.alignment = SwingConstants.RIGHT;
		field.style = OrderViewerApplet.STYLE_PRICE;
		field.pubField = "f_GROSS_PRICE";
		fields.addElement(field);
	}

	{
		Field field = new Field();
		field.name = "Com\namt.";
		field.type = Double.class;
		field.width = 60;
		field.alignment = SwingConstants.RIGHT;
		field.style = OrderViewerApplet.STYLE_PRICE;
		field.pubField = "f_COMMISSION";
		fields.addElement(field);
	}

	// The two extra slots make each pub session also stream the state fields that getRowState and
	// rowUpdated need, although no column shows them.
	pubColumns = new String[fields.size() + 2];
	for (int field = 0; field < fields.size(); field++)
	{
		Field theField = fields.elementAt(field);
		pubColumns[field] = theField.pubField;
		// Example: f_VOLUME_DONE is the sixth column and maps to 5.
		fieldsByPubField.put(theField.pubField, new Integer(field));
	}
	pubColumns[fields.size()] = "f_BOOKED_STATE";	// Needed to derive the row state.
	pubColumns[fields.size() + 1] = "f_ORDER_STATE";	// Needed to derive the row state.
}


//-------------------------------------------------------------------------
//	start(...)
//-------------------------------------------------------------------------
void start(String userName)
{
	try
	{
		// Stopping first ends any earlier query and its pub sessions and empties the table, so a
		// second start replaces the first query instead of adding to it.
		stop();
		
		OpenAccess.contactService(QUERY_SERVICE);
		OpenAccess.contactService(PUB_SERVICE);
		this.userName = userName;
		// Only the order subject name column is requested; rowInserted uses it to open one pub
		// session per order. The QuerySession constructor registers for service events and sends
		// its request at once.
		querySession = new QuerySession(QUERY_SERVICE, QUERY_NAME, this.userName, new String[]{"j_ORDER_DETAILS"}, MATCH_CRITERION);
	} 
	catch (OAException exception)
	{
		// The warning is logged and start returns without rethrowing.
		Log.sendTrace("LOG_WARNING", getClass().getName(), "start", exception);
	} 
}

//-------------------------------------------------------------------------
//	stop(...)
//-------------------------------------------------------------------------
void stop()
{
	// querySession stays set after stopping; its stopped flag keeps any later service-up event
	// from restarting it.
	if (querySession != null)
		querySession.stop();

	// Stops every pub session and tells the view that all rows are gone.
	deleteAllRows();
}


//-------------------------------------------------------------------------
//	rowInserted(...)
//-------------------------------------------------------------------------
void rowInserted(String rowRef, StructuredSet row)
{
	//
	// Read the order subject name from the row and start
	// a pub session on the subject to receive future updates.
	//
	Object oSubjectName = row.get("j_ORDER_DETAILS");
	// A row without a String subject name adds no table row.
	if (oSubjectName != null && oSubjectName.getClass() == String.class)
	{
		// The constructor already sends the open request. An update handled before the add below
		// finds no index in rowUpdated and fires no event, but its values stay in the cached row
		// and show once the row is added.
		PubSession pubSession = new PubSession(PUB_SERVICE, userName, (String) oSubjectName, pubColumns);
		
		int rowIndex = -1;
		synchronized(this)
		{
			pubSessions.addElement(pubSession);
			pubsByRowRef.put(rowRef, pubSession);
			// Computed under the same lock as the append, so it is the new row's position at that
			// moment.
			rowIndex = pubSessions.size() - 1;
		}
		if (rowIndex != -1)
		{
			fireTableRowsInserted(rowIndex, rowIndex);
		}
	} 
}


//-------------------------------------------------------------------------
//	rowAmended(...)
//-------------------------------------------------------------------------
void rowAmended(String rowRef, StructuredSet row)
{
}


//-------------------------------------------------------------------------
//	rowStale(...)
//-------------------------------------------------------------------------
void rowStale(String rowRef, StructuredSet row)
{
}


//-------------------------------------------------------------------------
//	rowUpdated(...)
//-------------------------------------------------------------------------
void rowUpdated(PubSession pubSession, StructuredSet pubRow)
{
	int rowIndex = -1;
	synchronized(this)
	{
		// -1 means the row was deleted or has not been added yet, and then no event is fired.
		rowIndex = pubSessions.indexOf(pubSession);
	}
	if (rowIndex != -1)
	{
		//
		// Notify the model that the cell data has
		// changed so the view will redraw the cell.
		//
		// If ORDER_STATE or BOOKED_STATE is updated we need to redraw the
		// entire row rather than just the cell that contains the new
		// data, because the state of the entire row may change.
		//
		if (pubRow.get("f_ORDER_STATE") != null || pubRow.get("f_BOOKED_STATE") != null)
		{
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
		else
		{
			// Only cells whose pub field maps to a column are repainted, and other keys are
			// ignored. Example: an update holding f_VOLUME_DONE and f_GROSS_PRICE repaints columns
			// 5 and 11 of that row.
			Iterator i = pubRow.keySet().iterator();
			while (i.hasNext())
			{
				Object oPubField = i.next();	
				Integer oField = fieldsByPubField.get(oPubField);
				if (oField != null)
				{
					int nField = oField.intValue();
					fireTableCellUpdated(rowIndex, nField);
				}
			} 
		}
	}
}


//-------------------------------------------------------------------------
//	rowDeleted(...)
//-------------------------------------------------------------------------
void rowDeleted(String rowRef)
{
	PubSession pubSession = null;
	int rowIndex = -1;	
	synchronized(this)
	{
		// Removing from the map first makes a repeated delete for the same reference a no-op.
		pubSession = pubsByRowRef.remove(rowRef);
		if (pubSession != null)
			rowIndex = pubSessions.indexOf(pubSession);
		if (rowIndex != -1)
			pubSessions.removeElementAt(rowIndex);
	}
	if (pubSession != null)
	{
		// Stopped after the model lock is released; stop aborts the session and unregisters it
		// from service events.
		pubSession.stop();
	}
	if (rowIndex != -1)
	{
		// The event carries the index the row had before removal, which is what the view expects
		// for a deletion.
		fireTableRowsDeleted(rowIndex, rowIndex);
	}
}


//-------------------------------------------------------------------------
//	deleteAllRows(...)
//-------------------------------------------------------------------------
void deleteAllRows()
{
	Enumeration		pubsToStop = null;
	int				numberOfPubs = 0;
	synchronized(this)
	{
		// Enumerate a copy, as the live enumeration would be emptied below.
		pubsToStop = new Vector<PubSession>(pubSessions).elements();
		numberOfPubs = pubSessions.size();
		pubSessions.removeAllElements();
		pubsByRowRef = new Hashtable<String, PubSession>();
	}
	// Stopping happens after the lock is released, so the model lock is not held across the abort
	// calls.
	while (pubsToStop != null && pubsToStop.hasMoreElements())
	{
		PubSession pubSession = (PubSession) pubsToStop.nextElement();
		pubSession.stop();
	} 

	// No event when the table was already empty; otherwise one event covers rows 0 to count-1, for
	// example rows 0 to 4 for five rows.
	if (numberOfPubs > 0)
	{							   
		fireTableRowsDeleted(0, numberOfPubs - 1);
	} 
}


//-------------------------------------------------------------------------
//	CLASS QuerySession
//-------------------------------------------------------------------------
private class QuerySession implements ServiceListener, SessionListener
{
	private String			serviceName				= null;
	private String			queryName				= null;
	private String			userName				= null;
	private String[]		columnNames				= null;
	private String			matchCriterion			= null;
	/**
	 * started is set once a request has been written on the current connection and cleared by
	 * serviceDown; stopped is set once by stop and blocks every later start.
	 */
	private boolean			started					= false;
	private boolean			stopped					= false;
	/**
	 * The session the request was written on, kept so stop can abort it.
	 */
	private Session			session					= null;


//-------------------------------------------------------------------------
//	processRow(...)
//-------------------------------------------------------------------------
private void processRow(StructuredSet row, String amendIndicator)
{
	// Rows without a String ROW_REF are ignored, since every later change is keyed on it.
	Object oRowRef = row.get("ROW_REF");

	if (oRowRef != null && oRowRef.getClass() == String.class)
	{
		String rowRef = (String) oRowRef;

		// ROW and INSERTED both reach rowInserted in the final branch.
		if (amendIndicator.equals("DELETED"))
		{
			OrderViewerModel.this.rowDeleted(rowRef);
		}
		else
		{
			if (amendIndicator.equals("STALE"))
			{	
				OrderViewerModel.this.rowStale(rowRef, row);
			}
			else if (amendIndicator.equals("AMENDED"))
			{
				OrderViewerModel.this.rowAmended(rowRef, row);
			}
			else
			{
				OrderViewerModel.this.rowInserted(rowRef, row);
			}
		} 
	} 
}


//-------------------------------------------------------------------------
//	serviceUp(...)
//-------------------------------------------------------------------------
public void serviceUp(ServiceEvent serviceEvent)
{
	// Only an up event for this session's own service restarts it.
	if (serviceEvent.getService().equals(serviceName))
	{
		start();
	}
}


//-------------------------------------------------------------------------
//	serviceDown(...)
//-------------------------------------------------------------------------
public void serviceDown(ServiceEvent serviceEvent)
{
	synchronized(this)
	{
		// Clearing started lets the next serviceUp send the request again on a new session.
		started = false;
	}
}


//-------------------------------------------------------------------------
//	sessionData(...)
//-------------------------------------------------------------------------
public void sessionData(SessionEvent sessionEvent)
{
	StructuredSet 	structuredSet = sessionEvent.getSessionMessage().getStructuredSet();

	if (structuredSet != null)
	{
		Object oMessageType = structuredSet.get("MESSAGE_TYPE");

		if (oMessageType != null && oMessageType.getClass() == String.class)
		{
			String messageType = (String) oMessageType;

			// An acknowledgement clears all rows before this same message's row groups are
			// processed, so the rows that follow rebuild the table.
			if (messageType.equals("QUERY_ACK"))
			{
				OrderViewerModel.this.deleteAllRows();
			}
		} 
	
		// Groups are handled in this order, so within one message inserts come before amendments,
		// deletions and stale rows.
		String[] amendIndictors	= new String[]{"ROW", "INSERTED", "AMENDED", "DELETED", "STALE"};

		for (int amendIndicator = 0; amendIndicator < amendIndictors.length; amendIndicator++)
		{	
			// An absent group gives null and is skipped by the loop test.
			Enumeration rows = structuredSet.getRepeating(amendIndictors[amendIndicator]);

			while (rows != null && rows.hasMoreElements())
			{
				Object oRowData	= rows.nextElement();
				if (oRowData != null 
						&& oRowData.getClass() == StructuredSet.class)
				{
					processRow((StructuredSet) oRowData, amendIndictors[amendIndicator]);
				}
			} 
		} 
	} 
}


//-------------------------------------------------------------------------
//	QuerySession()
//-------------------------------------------------------------------------
QuerySession(String serviceName, String queryName, String userName, String[] columnNames, String matchCriterion)
{
	this.serviceName = serviceName;
	this.queryName = queryName;
	this.userName = userName;
	this.columnNames = columnNames;
	this.matchCriterion = matchCriterion;

	//
	// We listen for service availability so that the session is started,
	// and started again, whenever the service comes up.
	//
	OpenAccess.addServiceListener(this);

	// If this first write fails, started stays false and a later serviceUp for this service tries
	// again.
	start();
}


//-------------------------------------------------------------------------
//	start(...)
//-------------------------------------------------------------------------
void start()
{
	try
	{
		Session session = new Session(serviceName, null, this, null);

		synchronized(session)
		{
			synchronized(this)
			{
				// The guard allows one request per connection and none after stop.
				if (!started && !stopped)
				{
					StructuredSet request = null;
					request = new StructuredSet();
					request.add("MESSAGE_TYPE", "QUERY_REAL_TIME");
					request.add("USER_NAME", userName);
					request.add("QUERY_NAME", queryName);
				
					for (int columnNo=0; columnNo < columnNames.length; columnNo++)
						request.addRepeating("COLUMN_NAMES", columnNames[columnNo]);
				
					request.add("QUERY.MATCH_CRITERION", matchCriterion);

					//
					// We coupled the writing of data to the session and the
					// setting of the 'started' flag within the two synchronisation
					// blocks. This is so the session can't be aborted before we
					// have written the request to the service.
					//
					if (session.write(request))
					{
						// started and session change only when the write succeeds; a failed write
						// leaves both unchanged for a later retry.
						started = true;
						this.session = session;
					}
				}
			}
		}
	} 
	catch (OAException exception)
	{
		Log.sendTrace("LOG_WARNING", getClass().getName(), "start", exception);
	} 
}



//-------------------------------------------------------------------------
//	stop(...)
//-------------------------------------------------------------------------
void stop()
{
	synchronized(this)
	{
		// Set under the lock that start checks, so a start already inside its locked block
		// finishes first and any later start sends nothing.
		stopped = true;
	}
	// A stopped session never starts again, so it no longer listens for the service.
	OpenAccess.removeServiceListener(this);
	// Only a session whose request was written is aborted.
	if (session != null)
		session.abort(null);
}


} // end class QuerySession 


//-------------------------------------------------------------------------
//	CLASS PubSession
//-------------------------------------------------------------------------
private class PubSession implements ServiceListener, SessionListener
{
	private String		serviceName	= null;
	private String		userName	= null;
	private String		subjectName	= null;
	private String[]	columnNames	= null;
	private boolean		started		= false;
	private boolean		stopped		= false;
	private Session		session		= null;
	/**
	 * Cached copy of the order's fields, built by merging each update; written in sessionData and
	 * read through getValue, both under this object's lock, and empty until the first update, so
	 * cells read null and the row state reads -1 until then.
	 */
	private StructuredSet row		= new StructuredSet();


//-------------------------------------------------------------------------
//	serviceUp(...)
//-------------------------------------------------------------------------
public void serviceUp(ServiceEvent serviceEvent)
{
	if (serviceEvent.getService().equals(serviceName))
	{
		start();
	}
}


//-------------------------------------------------------------------------
//	serviceDown(...)
//-------------------------------------------------------------------------
public void serviceDown(ServiceEvent serviceEvent)
{
	synchronized(this)
	{
		started = false;
	}
}


//-------------------------------------------------------------------------
//	sessionData(...)
//-------------------------------------------------------------------------
public void sessionData(SessionEvent sessionEvent)
{
	StructuredSet 	structuredSet = sessionEvent.getSessionMessage().getStructuredSet();
	StructuredSet 	amendedRow = null;

	if (structuredSet != null)
	{

		// An AMENDED set is preferred, then a ROW set; a message with neither changes nothing.
		Object oRow = structuredSet.get("AMENDED");
		
		if (oRow != null && oRow.getClass() == StructuredSet.class)
		{
			amendedRow = (StructuredSet) oRow;
		}
		else
		{
			oRow = structuredSet.get("ROW");

			if (oRow != null && oRow.getClass() == StructuredSet.class)
			{
				amendedRow = (StructuredSet) oRow;
			}
		} 
	}

	if (amendedRow != null)
	{
		synchronized(this)
		{
			row.merge(amendedRow);
		}

		// Called after this session's lock is released, and given only the changed fields so the
		// model can repaint just those cells.
		rowUpdated(this, amendedRow);
	} 
}


//-------------------------------------------------------------------------
//	PubSession()
//
//	We listen for service availability so that the session is started,
//	and started again, whenever the service comes up.
//
//-------------------------------------------------------------------------
PubSession(String serviceName, String userName, String subjectName, String[] columnNames)
{
	this.serviceName = serviceName;
	this.userName = userName;
	this.subjectName = subjectName;
	this.columnNames = columnNames;

	// Listen for the service event so that we know when the server comes and goes.
	OpenAccess.addServiceListener(this);

	// As with the query session, a failed first write is retried on the next up event for this
	// service.
	start();
}


//-------------------------------------------------------------------------
//	start(...)
//-------------------------------------------------------------------------
void start()
{
	try
	{
		Session session = new Session(serviceName, null, this, null);

		synchronized(session)
		{
			synchronized(this)
			{
				if (!started && !stopped)
				{
					StructuredSet request = null;
					request = new StructuredSet();
					request.add("MESSAGE_TYPE", "PUB_OPEN");
					request.add("USER_NAME", userName);
					request.add("SUBJECT_NAME", subjectName);
				
					for (int columnNo=0; columnNo < columnNames.length; columnNo ++)
						request.addRepeating("COLUMN_NAMES", columnNames[columnNo]);
				
					//
					// We coupled the writing of data to the session and the
					// setting of the 'started' flag within the two synchronisation
					// blocks. This is so the session can't be aborted before we
					// have written the request to the service.
					//
					if (session.write(request))
					{
						started = true;
						this.session = session;
					}
				}
			}
		}
	} 
	catch (OAException exception)
	{
		Log.sendTrace("LOG_WARNING", getClass().getName(), "start", exception);
	} 
}



//-------------------------------------------------------------------------
//	stop(...)
//-------------------------------------------------------------------------
void stop()
{
	synchronized(this)
	{
		stopped = true;
	}
	// Once unregistered, this order's session is never reopened after its row is gone.
	OpenAccess.removeServiceListener(this);
	if (session != null)
		session.abort(null);
}


//-------------------------------------------------------------------------
//	getValue(...)
//-------------------------------------------------------------------------
synchronized Object getValue(String field)
{
	// Shares the lock with the merge in sessionData, so a read never overlaps an update.
	return row.get(field);
}


} // end class PubSession 


} // end class OrderViewerModel
