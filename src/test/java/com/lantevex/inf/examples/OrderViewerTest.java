package com.lantevex.inf.examples;

import static org.junit.Assert.*;

import com.lantevex.inf.StandInProcess;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oae.QuerySession;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OrderViewerModel and OrderViewerSorter, joined as OrderViewerApplet.createGUI joins them, on the stand-ins. */
public class OrderViewerTest {

    static StandInProcess standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = new StandInProcess();
        OpenAccess.initialise(1000, new String[] {"localhost:16000"}, "testgroup", "OrderViewerTest");
        OpenAccess.logon("trader1", "alpha123", 5000);
    }

    @AfterClass
    public static void stop() throws Exception {
        OpenAccess.logoff(2000);
        standIns.stop();
    }

    @Test
    public void ordersFillUpdateAndSort() throws Exception {
        JTable table = new JTable();
        OrderViewerModel model = new OrderViewerModel();
        OrderViewerSorter sorter = new OrderViewerSorter(table.getTableHeader(), model);
        // These listener calls build the chain model to sorter to table. The sorter must be the
        // table's model so that the view follows the sort.
        model.addTableModelListener(sorter);
        sorter.addTableModelListener(table);
        table.setModel(sorter);
        final BlockingQueue<Integer> doneUpdates = new LinkedBlockingQueue<Integer>();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 5) {
                    doneUpdates.add(e.getFirstRow());
                }
            }
        });

        model.start("trader1");
        Set<Integer> states = new HashSet<Integer>();
        // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as five distinct
        // row states are seen. states is rebuilt on each pass, so a row that has since changed
        // state is not counted twice.
        for (int i = 0; i < 100 && states.size() < 5; ++i) {
            Thread.sleep(100);
            states.clear();
            for (int row = 0; row < model.getRowCount(); ++row) {
                states.add(model.getRowState(row));
            }
        }
        assertEquals(7, model.getRowCount());
        assertEquals("every order state shows", 5, states.size());
        assertFalse(states.contains(-1));
        assertEquals("Done", model.getColumnName(5));

        // A live update of a done volume reaches the table model.
        Integer row = doneUpdates.poll(5, TimeUnit.SECONDS);
        assertNotNull(row);
        assertTrue(model.getValueAt(row, 5) instanceof Double);

        // Volume (column 4): a first click sorts ascending, a second descending.
        sorter.sortByColumn(4);
        assertEquals(OrderViewerSorter.ASCENDING, sorter.getColumnSort(4));
        assertEquals(20000.0, (Double) sorter.getValueAt(0, 4), 0);
        assertEquals(150000.0, (Double) sorter.getValueAt(6, 4), 0);
        assertEquals("C, not booked", OrderViewerModel.ROW_STATE_COMPLETED, sorter.getRowState(0));
        sorter.sortByColumn(4);
        assertEquals(OrderViewerSorter.DESCENDING, sorter.getColumnSort(4));
        assertEquals(150000.0, (Double) sorter.getValueAt(0, 4), 0);
        assertEquals("20261217 07:58:44.010000 +0000", sorter.getValueAt(0, 8));
        assertEquals(OrderViewerModel.ROW_STATE_MEMO, sorter.getRowState(1));

        // stop empties the model, and the sorter follows through the listener chain, so its row
        // count drops to zero.
        model.stop();
        assertEquals(0, sorter.getRowCount());
        // A view still painting the rows it counted before they went finds none.
        assertNull(model.getValueAt(6, 5));
        assertEquals(-1, model.getRowState(6));
    }

    @Test
    public void unknownOrderQueryIsNacked() throws Exception {
        QuerySession query = new QuerySession("OMAR_DS2_QRY");
        assertEquals(QuerySession.QUERY_NACK,
            query.start("NO_SUCH_QUERY", "QUERY_REAL_TIME", "trader1", 10, null, false, null, null, null));
        assertEquals("Unknown query NO_SUCH_QUERY", query.getErrorText());
    }
}
