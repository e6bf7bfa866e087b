/*
 * Wraps OrderViewerModel as a sortable table model. Clicking a header column sorts the rows by
 * that column's values, and each further click on the same column flips the direction. Rows are
 * shown through viewToModel, an array of model-index Row objects sorted with Row's comparison, and
 * through modelToView, its inverse. Both are discarded when the sort or the data changes and are
 * rebuilt lazily on the next lookup. Column queries pass straight through, row queries translate
 * view indices to model indices, and tableChanged forwards model events, translating single-cell
 * changes outside the sort column.
 */
package com.lantevex.inf.examples;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

//----------------------------------------------------------------------------------------------------------------------
//
//	CLASS OrderViewerSorter
//
//----------------------------------------------------------------------------------------------------------------------
class OrderViewerSorter extends AbstractTableModel implements TableModelListener
{
	/**
	 * Directions returned by getColumnSort; only sortColumn can report one other than NOT_SORTED.
	 */
	static final int						NOT_SORTED	= 0;
	static final int						DESCENDING	= 1;
	static final int						ASCENDING	= 2;
	
	/**
	 * -1 means unsorted, and isSortEnabled tests only this field.
	 */
	private int								sortColumn	= -1;
	private int								sortDirection = NOT_SORTED;

	/**
	 * null means the map must be rebuilt; entry i names the model row shown at view row i.
	 */
	private Row[]							viewToModel	= null;
	/**
	 * Inverse of viewToModel: entry m is the view row that shows model row m.
	 */
	private int[]							modelToView	= null;
	private JTableHeader					header		= null;
	private OrderViewerModel				model		= null;


//----------------------------------------------------------------------------------------------------------------------
//	Row
//----------------------------------------------------------------------------------------------------------------------
private class Row implements Comparable
{
	private int								modelIndex;
	
	public Row(int index) { modelIndex = index; }


	/**
	 * Compares the two model rows' values in the sort column; with sorting off every pair compares
	 * equal, so rows keep the model's order.
	 */
	public int compareTo(Object o)
	{
		int result = 0;
		if (isSortEnabled())
		{
			int row1 = modelIndex;
			int row2 = ((Row) o).modelIndex;
	
			result = 0;
			Object o1 = model.getValueAt(row1, sortColumn);
			Object o2 = model.getValueAt(row2, sortColumn);
		
			// Ascending order puts null values first, and descending order puts them last.
			if (o1 == null && o2 == null)
			{
				result = 0;
			}
			else if (o1 == null)
			{
				result = -1;
			}
			else if (o2 == null)
			{
				result = 1;
			}
			else if (o1 instanceof Double)
			{
				// The cast needs the second value to be a Double as well; the model's numeric
				// columns are declared Double.
				result = ((Double)o1).compareTo((Double)o2);
			}
			else if (o1 instanceof Integer)
			{
				result = ((Integer) o1).compareTo((Integer) o2);
			}
			else 
			{
				// Other values compare by their text, so a String rank of 10 sorts before 9.
				result = o1.toString().compareTo(o2.toString());
			}

			if (result != 0)
			{
				// Example: 2.0 against 5.0 gives -1 ascending and 1 descending.
				result = sortDirection == DESCENDING ? -result : result; 
			}
			
		} // End if (isSortEnabled())
		
		return result;
	}

} // End Class Row.


//----------------------------------------------------------------------------------------------------------------------
//	MouseHandler
//----------------------------------------------------------------------------------------------------------------------
private class MouseHandler extends MouseAdapter
{
	public void mouseClicked(MouseEvent e)
	{
		JTableHeader h = (JTableHeader) e.getSource();
		// getColumnIndexAtX gives -1 past the last column; the view column is converted to the
		// model column so sorting still matches after columns are reordered.
		int viewColumn = h.getColumnModel().getColumnIndexAtX(e.getX());
		int column = viewColumn == -1 ? -1 : h.getColumnModel().getColumn(viewColumn).getModelIndex();
		if (column != -1) 
			sortByColumn(column);
	}
} // End Class MouseHandler


//----------------------------------------------------------------------------------------------------------------------
//	getRowCount()
//----------------------------------------------------------------------------------------------------------------------
public int getRowCount()
{
	// The count comes from the model directly, not from the length of the map.
	return model.getRowCount();
}


//----------------------------------------------------------------------------------------------------------------------
//	getRowState(...)
//----------------------------------------------------------------------------------------------------------------------
public int getRowState(int row)
{
	// Row methods translate the view index to a model index first; column methods need no mapping.
	return model.getRowState(mapRowIndex(row));
}


//----------------------------------------------------------------------------------------------------------------------
//	getColumnCount()
//----------------------------------------------------------------------------------------------------------------------
public int getColumnCount()
{
	return model.getColumnCount();
}


//----------------------------------------------------------------------------------------------------------------------
//	getColumnName(...)
//----------------------------------------------------------------------------------------------------------------------
public String getColumnName(int column)
{
	return model.getColumnName(column);
}


//----------------------------------------------------------------------------------------------------------------------
//	getColumnClass(...)
//----------------------------------------------------------------------------------------------------------------------
public Class getColumnClass(int column)
{
	return model.getColumnClass(column);
}


//----------------------------------------------------------------------------------------------------------------------
//	isCellEditable(...)
//----------------------------------------------------------------------------------------------------------------------
public boolean isCellEditable(int row, int column)
{
	// OrderViewerModel does not define isCellEditable or setValueAt, so these reach the
	// AbstractTableModel versions: no cell is editable and writes are ignored.
	return model.isCellEditable(row, column);
}


//----------------------------------------------------------------------------------------------------------------------
//	getValueAt(...)
//----------------------------------------------------------------------------------------------------------------------
public Object getValueAt(int row, int column)
{
	return model.getValueAt(mapRowIndex(row), column);
}


//----------------------------------------------------------------------------------------------------------------------
//	setValueAt(...)
//----------------------------------------------------------------------------------------------------------------------
public void setValueAt(Object aValue, int row, int column)
{
	model.setValueAt(aValue, mapRowIndex(row), column);
}


//----------------------------------------------------------------------------------------------------------------------
//	tableChanged(...)
//----------------------------------------------------------------------------------------------------------------------
public void tableChanged(TableModelEvent tableModelEvent)
{
	if (!isSortEnabled())
	{
		// Without sorting, the map is the identity, so the event is forwarded unchanged after the
		// map is dropped for the new row count.
		clearRowMap();
		fireTableChanged(tableModelEvent);
	} 
	else
	{
		// A first row of -1 is the header row, which marks a structure change; the sort is reset
		// before the event is forwarded.
		if (tableModelEvent.getFirstRow() == -1)
		{
			sortByColumn(-1);
			fireTableChanged(tableModelEvent);
		}
		else
		{
			//
			// If a single cell outside the sort column changes, the row order
			// is unaffected and only that cell needs to be redrawn.
			//
			if (tableModelEvent.getFirstRow() == tableModelEvent.getLastRow()
					&& tableModelEvent.getColumn() != -1
					&& getColumnSort(tableModelEvent.getColumn()) == OrderViewerSorter.NOT_SORTED)
			{
				// Example: if model row 3 appears at view row 0, a change to cell (3, 5) is
				// forwarded as (0, 5).
				int viewIndex = getModelToView()[tableModelEvent.getFirstRow()];
				fireTableChanged(new TableModelEvent(this, viewIndex, viewIndex, tableModelEvent.getColumn(), tableModelEvent.getType()));
			} 
			else
			{
				// Inserts, deletes, whole-row or multi-row changes and changes in the sort column
				// can move rows, so the map is rebuilt and the whole table redrawn.
				clearRowMap();
				fireTableDataChanged();
			} 
		} 
	} 
}



//----------------------------------------------------------------------------------------------------------------------
//	OrderViewerSorter
//
/**
 *	The OrderViewerSorter class is an implementation of the javax.swing.table.TableModel interface. The OrderViewerSorter 
 *	class sorts an OrderViewerModel into ascending or descending order based on the contents of the column whose
 *	header was clicked.
 */
//----------------------------------------------------------------------------------------------------------------------
OrderViewerSorter(JTableHeader newHeader, OrderViewerModel newModel)
{
	header = newHeader;
	model = newModel;
	// Clicks on column titles drive sortByColumn through this listener.
	header.addMouseListener(new MouseHandler());
}


//----------------------------------------------------------------------------------------------------------------------
//	sortByColumn(...)
//----------------------------------------------------------------------------------------------------------------------
synchronized void sortByColumn(int newSortColumn)
{
	// Example: clicking column 4 sorts it ascending, clicking it again sorts descending, then
	// ascending again; clicking column 6 next sorts column 6 ascending.
	if (newSortColumn == -1)
	{
		sortColumn = -1; 
		sortDirection = NOT_SORTED;
	} 
	else if (sortColumn == newSortColumn)
	{
		if (sortDirection == DESCENDING)
		{
			sortDirection = ASCENDING;
		}
		else
		{
			sortDirection = DESCENDING;
		} 
	} 
	else
	{
		sortColumn = newSortColumn;
		sortDirection = ASCENDING;
	} 

	//
	// We have to nullify the row maps to cause them to be
	// regenerated next time they are requested via getViewToModel(...).
	//
	viewToModel = null;
	modelToView = null;

	fireTableDataChanged();
	header.repaint();
}


//----------------------------------------------------------------------------------------------------------------------
//	getColumnSort(...)
//----------------------------------------------------------------------------------------------------------------------
synchronized int getColumnSort(int column)
{
	int sort = NOT_SORTED;
	if (column == sortColumn)
		sort = sortDirection;
	return sort;
}


//----------------------------------------------------------------------------------------------------------------------
//	isSortEnabled()
//----------------------------------------------------------------------------------------------------------------------
private synchronized boolean isSortEnabled()
{
	return sortColumn != -1;
}


//----------------------------------------------------------------------------------------------------------------------
//	clearRowMap()
//----------------------------------------------------------------------------------------------------------------------
private synchronized void clearRowMap()
{
	viewToModel = null;
	modelToView = null;
}


//----------------------------------------------------------------------------------------------------------------------
//	mapRowIndex(...)
//----------------------------------------------------------------------------------------------------------------------
private synchronized int mapRowIndex(int row)
{
	// Builds the map on first use; row must be below the row count at the time of that build.
	return (getViewToModel()[row]).modelIndex;
}


//----------------------------------------------------------------------------------------------------------------------
//	getViewToModel()
//
//	The Row array is never updated in place; it is discarded and rebuilt on
//	demand after the sort order or the model changes.
//
//----------------------------------------------------------------------------------------------------------------------
private synchronized Row[] getViewToModel() 
{
	if (viewToModel == null)
	{
		// Generate the array of rows which is viewIndex to modelIndex.
		viewToModel = new Row[model.getRowCount()];
		for (int row = 0; row < viewToModel.length; row++)
			viewToModel[row] = new Row(row);
		
		if (isSortEnabled())
			Arrays.sort(viewToModel);
	}

	return viewToModel;
}


//----------------------------------------------------------------------------------------------------------------------
//	getModelToView()
//----------------------------------------------------------------------------------------------------------------------
private synchronized int[] getModelToView() 
{
	if (modelToView == null)
	{
		int viewCount = getViewToModel().length;
		modelToView = new int[viewCount];

		for (int viewIndex = 0; viewIndex < modelToView.length; viewIndex++)
			modelToView[mapRowIndex(viewIndex)] = viewIndex;
	}
	return modelToView;
}


} // end class OrderViewerSorter
