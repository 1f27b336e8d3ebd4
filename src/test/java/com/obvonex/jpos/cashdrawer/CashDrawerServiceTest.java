/*
 * Exercises the cash drawer service through the JavaPOS CashDrawer control: repeated claim and
 * enable cycles, status update events, waiting for the drawer to close, the health check text, and
 * closing and reopening. Before each test the fiscal printer is opened through openPrinter, a
 * listener starts collecting status codes, and the drawer is opened, claimed and enabled. After
 * each test the drawer is closed unless the test already closed it. Waits are polling loops with
 * short sleeps, and the Timeout rule stops any test after 30 seconds.
 */
package com.obvonex.jpos.cashdrawer;

import com.obvonex.jpos.PrinterTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CashDrawerServiceTest extends PrinterTestSupport {
    private final CashDrawer drawer = new CashDrawer();
    /**
     * Copy-on-write, so the listener's appends and the test's reads of the same list need no
     * locking.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    @Before
    public void openDrawerDevice() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // Registered before open, so no status event raised while the device is opened or enabled
        // is lost.
        drawer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
        drawer.open("AtolCashDrawer");
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
    }

    @After
    public void closeDrawerDevice() throws JposException {
        // closeSucceedsAfterRelease closes the drawer itself, and closing an already closed
        // control would throw.
        if (drawer.getState() != JposConst.JPOS_S_CLOSED)
            drawer.close();
    }

    @Test
    public void drawerOpensAndReportsClosedAgain() throws Exception {
        // Each command right after the other on a new link, where they often arrive in one read.
        for (int i = 0; i < 10; i++) {
            drawer.release();
            drawer.claim(1000);
            drawer.setDeviceEnabled(true);
            drawer.openDrawer();
            // The drawer must report open at once after openDrawer, in each of the ten cycles.
            assertTrue(drawer.getDrawerOpened());
        }
        // Polls up to 50 times 100 ms, five seconds in all, for the drawer to report closed again.
        for (int i = 0; i < 50 && drawer.getDrawerOpened(); i++)
            Thread.sleep(100);
        assertFalse(drawer.getDrawerOpened());
    }

    @Test
    public void statusEventsReachTheApplication() throws Exception {
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        drawer.addStatusUpdateListener(e -> {
            try {
                // The first listener call outlasts the drawer's two seconds open, so the poll
                // finds it closed while this call is still running, and then it asks the drawer.
                if (answers.isEmpty())
                    Thread.sleep(3000);
                answers.add(drawer.getDrawerOpened());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        drawer.openDrawer();
        // Waits up to 100 times 100 ms for both the open and the closed event.
        for (int i = 0; i < 100 && statuses.size() < 2; i++)
            Thread.sleep(100);
        assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, (int) statuses.get(0));
        assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, (int) statuses.get(1));
        // Both answers are false. The first call, for the open event, sleeps three seconds and so
        // asks only after the drawer has closed. The second call is made for the closed event.
        assertEquals(Arrays.asList(false, false), answers);
    }

    @Test
    public void waitForDrawerCloseReturnsOnceClosed() throws Exception {
        drawer.openDrawer();
        long start = System.currentTimeMillis();
        // The beep arguments are all zero. The call must block until the drawer closes, which the
        // elapsed-time check puts at no less than one second after openDrawer.
        drawer.waitForDrawerClose(1000, 0, 0, 0);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertFalse(drawer.getDrawerOpened());
    }

    @Test
    public void checkHealthAsksTheDrawer() throws Exception {
        drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful, drawer closed", drawer.getCheckHealthText());
    }

    @Test
    public void closeSucceedsAfterRelease() throws Exception {
        drawer.release();
        drawer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, drawer.getState());

        // A service instance opened directly with null callbacks must also manage two open and
        // close cycles in a row.
        CashDrawerService service = new CashDrawerService();
        service.open("AtolCashDrawer", null);
        service.close();
        service.open("AtolCashDrawer", null);
        service.close();
    }
}
