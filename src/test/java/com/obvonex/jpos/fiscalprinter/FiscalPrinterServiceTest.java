/*
 * Runs the fiscal printer service end to end through the JavaPOS FiscalPrinter control. It covers
 * loading, the open, claim and enable cycle, sale, refund, buy, correction and cash receipts,
 * voids, reports, asynchronous output and error codes. Most tests open through openPrinter and
 * then check printer states, getData values, the last document sum read through directIO, and the
 * paper lines. openPrinterWith adds one setting to the shared registry entry only for the length
 * of the open. Amounts are in hundredths, quantities in thousandths and percentages in hundredths
 * of a percent, so 10000 prints as 100.00, 2000 as 2.0 and 1000 means 10 percent.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.jpos.AtolJposServiceInstanceFactory;
import com.obvonex.jpos.PrinterTestSupport;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FiscalPrinterServiceTest extends PrinterTestSupport implements FiscalPrinterConst {

    /**
     * The receipt number comes back as a decimal string.
     */
    private int receiptNumber() throws JposException {
        String[] data = new String[1];
        printer.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
        return Integer.parseInt(data[0]);
    }

    /**
     * Casts to a receipt, so the last document must be one or the cast throws.
     */
    private BigInteger lastDocumentSum() throws JposException {
        Object[] info = new Object[1];
        printer.directIO(DirectIOConsts.DIO_GET_LAST_DOCUMENT_INFO, null, info);
        return ((DocumentInfo.Receipt) ((DocumentInfo) info[0]).document).sum;
    }

    private void assertError(int code, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected JposException " + code);
        } catch (JposException e) {
            // The exception message goes into the assertion text to show why the call failed.
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    /**
     * A functional type whose run may throw JposException, which Runnable's run may not.
     */
    private interface ThrowingRunnable {
        void run() throws JposException;
    }

    /**
     * Opens AtolFiscalPrinter with one more setting, which the service reads at open.
     */
    private void openPrinterWith(String name, String value) throws JposException {
        // The entry lives in the loader's shared registry, so the property is removed in finally
        // to keep it out of later opens, even if this open throws.
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("AtolFiscalPrinter");
        entry.addProperty(name, value);
        try {
            openPrinter("AtolFiscalPrinter");
        } finally {
            entry.removeProperty(name);
        }
    }

    @Test
    public void loaderCreatesTheServiceWithTheEntrySettings() throws Exception {
        // Opened directly rather than through openPrinter, so the description comes from the
        // service the loader built.
        printer.open("AtolFiscalPrinter");
        assertEquals("Fiscal Printer Service, ATOL", printer.getDeviceServiceDescription());
        assertTrue(printer.getPredefinedPaymentLines().contains("Card"));

        // An entry with no service class makes the factory throw 104, which is
        // JposConst.JPOS_E_NOSERVICE.
        SimpleEntry entry = new SimpleEntry((JposRegPopulator) null);
        entry.addProperty("fptrPort", "1");
        try {
            new AtolJposServiceInstanceFactory().createInstance("NoServiceClass", entry);
            fail();
        } catch (JposException e) {
            assertEquals(104, e.getErrorCode());
        }
    }

    @Test
    public void openClaimEnableReleaseClose() throws Exception {
        printer.open("AtolFiscalPrinter");
        // Enabling the device before claiming it must fail.
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> printer.setDeviceEnabled(true));
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        assertEquals("FPrint-77", printer.getPhysicalDeviceName());
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
        printer.release();
        assertFalse(printer.getClaimed());
        printer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, printer.getState());
    }

    @Test
    public void saleReceipt() throws Exception {
        openPrinter("AtolFiscalPrinter");
        int before = receiptNumber();
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        assertEquals(FPTR_PS_FISCAL_RECEIPT, printer.getPrinterState());
        // Quantity 2000 is 2.0 units at unit price 5000, so the line comes to 100.00.
        printer.printRecItem("Milk", 10000, 2000, 1, 5000, "st");
        printer.printRecItem("Bread", 3000, 0, 2, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 500, 2);
        printer.printRecItem("Cheese", 20000, 0, 3, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_PERCENTAGE_DISCOUNT, "", 1000, 3);
        printer.printRecItem("Juice", 5000, 0, 3, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_SURCHARGE, "", 100, 3);
        printer.printRecItem("Tea", 10000, 0, 3, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_PERCENTAGE_SURCHARGE, "", 500, 3);
        // The items come to 461.00: 100.00, 30.00 less 5.00, 200.00 less 10 percent, 50.00 plus
        // 1.00, and 100.00 plus 5 percent.
        printer.printRecSubtotal(46100);
        printer.printRecSubtotalAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 1000);
        // The total of 45561 is 46100 less 1000 plus 1 percent of 46100 (461). The percentage is
        // therefore taken on 461.00, not on 451.00.
        printer.printRecSubtotalAdjustment(FPTR_AT_PERCENTAGE_SURCHARGE, "", 100);
        // 200.00 by card leaves the receipt unpaid and in the total state. The 300.00 cash payment
        // then covers it, with 44.39 change.
        printer.printRecTotal(45561, 20000, "Card");
        assertEquals(FPTR_PS_FISCAL_RECEIPT_TOTAL, printer.getPrinterState());
        printer.printRecTotal(45561, 30000, "Cash");
        assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, printer.getPrinterState());
        printer.endFiscalReceipt(false);
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());

        assertTrue(receiptNumber() > before);
        assertEquals(BigInteger.valueOf(45561), lastDocumentSum());
        List<String> paper = paper();
        assertTrue(paper.toString(), paper.contains("SALE Cheese 200.0 x 1.0 = 180.00 tax 3"));
        assertTrue(paper.contains("SALE Tea 100.0 x 1.0 = 105.00 tax 3"));
        assertTrue(paper.contains("TOTAL 455.61"));
        assertTrue(paper.contains("CHANGE 44.39"));
    }

    @Test
    public void itemVoidAndAdjustmentVoidInASale() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 7000, 0, 1, 0, "");
        printer.printRecItem("Bread", 5000, 0, 1, 0, "");
        // The voided Bread prints as a STORNO line, leaving 70.00 plus 500.00 in the total.
        printer.printRecItemVoid("Bread", 5000, 0, 1, 0, "");
        printer.printRecItem("Cheese", 50000, 0, 1, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 5000, 1);
        // Voiding the Cheese discount restores the full 500.00.
        printer.printRecItemAdjustmentVoid(FPTR_AT_AMOUNT_DISCOUNT, "", 5000, 1);
        printer.printRecTotal(57000, 60000, "Cash");
        printer.endFiscalReceipt(false);
        List<String> paper = paper();
        assertTrue(paper.contains("STORNO Bread 50.0 x 1.0 = 50.00 tax 1"));
        assertTrue(paper.toString(), paper.contains("SALE Cheese 500.0 x 1.0 = 500.00 tax 1"));
        assertTrue(paper.contains("TOTAL 570.00"));
        assertTrue(paper.contains("CHANGE 30.00"));
        assertEquals(BigInteger.valueOf(57000), lastDocumentSum());
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
    }

    /**
     * Runs one refund-like receipt of the given type, where registered is the word each item line
     * must start with. Milk, 2 at 50.00, comes to 100.00 and the Bag to 5.00, so 105.00 in all
     * once the voided discount is undone.
     */
    private void refundLike(int type, String registered) throws Exception {
        printer.setFiscalReceiptType(type);
        printer.beginFiscalReceipt(true);
        printer.printRecItemRefund("Milk", 10000, 2000, 1, 5000, "st");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 500, 1);
        printer.printRecItemAdjustmentVoid(FPTR_AT_AMOUNT_DISCOUNT, "", 500, 1);
        printer.printRecRefund("Bag", 500, 1);
        printer.printRecTotal(10500, 10500, "Cash");
        printer.endFiscalReceipt(false);
        assertEquals(BigInteger.valueOf(10500), lastDocumentSum());
        assertTrue(paper().toString(), paper().contains(registered + " Milk 50.0 x 2.0 = 100.00 tax 1"));
        assertTrue(paper().contains(registered + " Bag 5.0 x 1.0 = 5.00 tax 1"));
    }

    @Test
    public void refundBuyAndBuyRefundReceiptsWithAnAdjustmentVoided() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // Application type 4 prints as CHECK TYPE 2, 102 as 4 and 103 as 5.
        refundLike(4, "RETURN");
        assertTrue(paper().contains("CHECK TYPE 2"));

        printer.setFiscalReceiptType(102);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Scrap", 7000, 0, 4, 0, "");
        printer.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "", 500, 4);
        printer.printRecItemAdjustmentVoid(FPTR_AT_AMOUNT_DISCOUNT, "", 500, 4);
        printer.printRecTotal(7000, 7000, "Cash");
        printer.endFiscalReceipt(false);
        assertEquals(BigInteger.valueOf(7000), lastDocumentSum());
        assertTrue(paper().contains("CHECK TYPE 4"));
        assertTrue(paper().contains("SALE Scrap 70.0 x 1.0 = 70.00 tax 4"));

        refundLike(103, "RETURN");
        assertTrue(paper().contains("CHECK TYPE 5"));
        assertTrue(paper().contains("TOTAL 105.00"));
    }

    @Test
    public void correctionReceipts() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 5000, 0, 1, 0, "");
        printer.printRecTotal(5000, 5000, "Cash");
        printer.endFiscalReceipt(false);
        // Pairs of an application receipt type and its printed check type.
        int[][] types = {{6, 7}, {7, 8}, {101, 9}};
        String[] registered = {"CORRECTION", "RETURN CORRECTION", "CORRECTION"};
        for (int i = 0; i < types.length; i++) {
            printer.setFiscalReceiptType(types[i][0]);
            printer.beginFiscalReceipt(true);
            // Type 7 takes a refund item. The other types take a sale item plus an email tag.
            if (types[i][0] == 7)
                printer.printRecItemRefund("Correction " + i, 12000, 0, 3, 0, "");
            else {
                printer.printRecItem("Correction " + i, 12000, 0, 3, 0, "");
                printer.directIO(DirectIOConsts.DIO_WRITE_FISCAL_PROPERTY_NEW, new int[]{1008, 5}, new String[]{"a@b.ru"});
            }
            // 20.00 in cash leaves the receipt in the total state until 100.00 by card completes
            // it.
            printer.printRecTotal(12000, 2000, "Cash");
            assertEquals(FPTR_PS_FISCAL_RECEIPT_TOTAL, printer.getPrinterState());
            printer.printRecTotal(12000, 10000, "Card");
            assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, printer.getPrinterState());
            printer.endFiscalReceipt(false);
            assertTrue(paper().contains("CHECK TYPE " + types[i][1]));
            assertTrue(paper().contains(registered[i] + " Correction " + i + " 120.0 x 1.0 = 120.00 tax 3"));
        }
        assertEquals(3, paper().stream().filter(l -> l.equals("TOTAL 120.00")).count());

        printer.setFiscalReceiptType(101);
        printer.beginFiscalReceipt(true);
        // A correction receipt with nothing registered and a zero total goes straight to the
        // ending state.
        printer.printRecTotal(0, 0, "Cash");
        assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, printer.getPrinterState());
    }

    @Test
    public void voidingOneOfTwoCorrectedItemsKeepsTheOtherCorrection() throws Exception {
        // Turns on the quantityCorrection setting for this open only.
        openPrinterWith("quantityCorrection", "true");
        for (int type : new int[]{3, 4, 102, 103}) {
            printer.setFiscalReceiptType(type);
            printer.beginFiscalReceipt(true);
            boolean refund = type == 4 || type == 103;
            // 10.00 at 7.00 a unit is sold as 1.430 units (10.01) with a 0.01 correction discount.
            for (int i = 0; i < 2; i++)
                if (refund)
                    printer.printRecItemRefund("Nails", 1000, 1000, 1, 700, "");
                else
                    printer.printRecItem("Nails", 1000, 1000, 1, 700, "");
            // Voids one of the two lines. The receipt must still total 10.00.
            if (refund)
                printer.printRecItemRefundVoid("Nails", 1000, 1000, 1, 700, "");
            else
                printer.printRecItemVoid("Nails", 1000, 1000, 1, 700, "");
            printer.printRecTotal(1000, 1000, "Cash");
            printer.endFiscalReceipt(false);
            assertEquals(BigInteger.valueOf(1000), lastDocumentSum());
        }
    }

    @Test
    public void cashInAndCashOut() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // Type 1 is cash in and type 2 is cash out. The 100.00 and 25.50 print as one 125.50 line.
        printer.setFiscalReceiptType(1);
        printer.beginFiscalReceipt(true);
        printer.printRecCash(10000);
        printer.printRecCash(2550);
        printer.printRecTotal(12550, 12550, "Cash");
        printer.endFiscalReceipt(false);
        printer.setFiscalReceiptType(2);
        printer.beginFiscalReceipt(true);
        printer.printRecCash(5000);
        printer.printRecTotal(5000, 5000, "Cash");
        printer.endFiscalReceipt(false);
        assertTrue(paper().contains("CASH IN 125.50"));
        assertTrue(paper().contains("CASH OUT 50.00"));
    }

    @Test
    public void printRecVoidCancelsTheReceipt() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        // Read after the receipt began. A voided receipt must leave this number unchanged.
        int before = receiptNumber();
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        printer.printRecVoid("Customer left");
        assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, printer.getPrinterState());
        printer.endFiscalReceipt(false);
        assertTrue(paper().contains("Customer left"));
        assertTrue(paper().contains("CHECK CANCELLED"));
        assertEquals(before, receiptNumber());
    }

    @Test
    public void nonFiscalDocument() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.beginNonFiscal();
        assertEquals(FPTR_PS_NONFISCAL, printer.getPrinterState());
        printer.printNormal(FPTR_S_RECEIPT, "Loyalty balance: 120");
        printer.endNonFiscal();
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
        assertTrue(paper().contains("Loyalty balance: 120"));
    }

    @Test
    public void xAndZReports() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // A cash-in opens the day. The X report leaves the day open, and the Z report closes it.
        printer.setFiscalReceiptType(1);
        printer.beginFiscalReceipt(true);
        printer.printRecCash(10000);
        printer.endFiscalReceipt(false);
        assertTrue(printer.getDayOpened());
        printer.printXReport();
        printer.printZReport();
        assertFalse(printer.getDayOpened());
        List<String> paper = paper();
        assertTrue(paper.contains("X REPORT, SESSION 1"));
        assertTrue(paper.contains("Z REPORT, SESSION 1"));
        // Both reports show the 100.00 in cash.
        assertEquals(2, paper.stream().filter(l -> l.equals("CASH 100.00")).count());
    }

    @Test
    public void asyncModeQueuesRequestsWithOutputCompleteEvents() throws Exception {
        List<Integer> completed = new CopyOnWriteArrayList<>();
        // Registered before open, so no completion event is missed.
        printer.addOutputCompleteListener(e -> completed.add(e.getOutputID()));
        openPrinter("AtolFiscalPrinter");
        printer.setAsyncMode(true);
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        printer.printRecSubtotal(10000);
        // Each asynchronous call gets its own output ID, read right after the call.
        int subtotalId = printer.getOutputID();
        printer.printRecTotal(10000, 10000, "Cash");
        int totalId = printer.getOutputID();
        // Waits up to 100 times 50 ms for both completion events, which must arrive in call order.
        for (int i = 0; i < 100 && completed.size() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, completed.size());
        assertEquals(subtotalId, (int) completed.get(0));
        assertEquals(totalId, (int) completed.get(1));
        printer.endFiscalReceipt(false);
        assertTrue(paper().contains("TOTAL 100.00"));
    }

    @Test
    public void settingsDateDataStatusAndHealth() throws Exception {
        openPrinter("AtolFiscalPrinter");
        assertEquals(VatTable.VAT_COUNT, printer.getNumVatRates());
        printer.setVatValue(2, "1000");
        // setVatTable follows setVatValue to apply the staged rate before getVatEntry reads it
        // back.
        printer.setVatTable();
        int[] rate = new int[1];
        printer.getVatEntry(2, 0, rate);
        assertEquals(1000, rate[0]);

        // The date string must round-trip unchanged.
        printer.setDate("150320301045");
        String[] date = new String[1];
        printer.getDate(date);
        assertEquals("150320301045", date[0]);

        // With total checking off, a subtotal of 99 passes, and the current total stays 10000.
        printer.setCheckTotal(false);
        assertFalse(printer.getCheckTotal());
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        printer.printRecSubtotal(99);
        String[] data = new String[1];
        printer.getData(FPTR_GD_CURRENT_TOTAL, null, data);
        assertEquals("10000", data[0]);
        printer.printRecTotal(10000, 10000, "0");
        printer.endFiscalReceipt(false);

        printer.getData(FPTR_GD_PRINTER_ID, null, data);
        assertEquals("00106700000001", data[0]);
        printer.getData(FPTR_GD_Z_REPORT, null, data);
        assertEquals("1", data[0]);
        assertTrue(printer.getDayOpened());
        assertFalse(printer.getCoverOpen());
        assertFalse(printer.getRecEmpty());
        printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("OK: FPrint-77, serial 00106700000001", printer.getCheckHealthText());
    }

    @Test
    public void errorPaths() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // An item outside a receipt and receipt type 5 are both illegal.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.printRecItem("Milk", 100, 0, 1, 0, ""));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.setFiscalReceiptType(5));

        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        // Paying with Voucher fails in this setup. The 40.00 in cash then leaves the receipt
        // short.
        assertError(JposConst.JPOS_E_FAILURE, () -> printer.printRecTotal(10000, 10000, "Voucher"));
        printer.printRecTotal(10000, 4000, "Cash");
        assertError(JposConst.JPOS_E_FAILURE, () -> printer.endFiscalReceipt(false));
        // Ending an underpaid receipt fails and leaves it in the total state.
        assertEquals(FPTR_PS_FISCAL_RECEIPT_TOTAL, printer.getPrinterState());
        printer.printRecTotal(10000, 6000, "Cash");
        // Once the receipt is fully paid, no more items may be added.
        assertError(JposConst.JPOS_E_EXTENDED, () -> printer.printRecItem("Bread", 100, 0, 1, 0, ""));
        printer.endFiscalReceipt(false);

        // Reuses receipt type 3. A subtotal that differs from the 10000 total fails with 214, and
        // ending the receipt then cancels it.
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        assertError(214, () -> printer.printRecSubtotal(9000));
        printer.endFiscalReceipt(false);
        assertTrue(paper().contains("CHECK CANCELLED"));

        printer.close();
        // Reopens with checkReceiptClosed set to false. Ending an underpaid receipt still fails,
        // so the receipt is voided instead.
        openPrinterWith("checkReceiptClosed", "false");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        printer.printRecTotal(10000, 4000, "Cash");
        assertError(JposConst.JPOS_E_FAILURE, () -> printer.endFiscalReceipt(false));
        printer.printRecVoid("Short of money");
        printer.endFiscalReceipt(false);

        printer.setAsyncMode(true);
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 10000, 0, 1, 0, "");
        printer.printRecTotal(10000, 10000, "Voucher");
        // The failed payment's output ID must come back as the error output ID. The loop polls for
        // up to five seconds.
        int failed = printer.getOutputID();
        for (int i = 0; i < 100 && printer.getErrorOutID() == 0; i++)
            Thread.sleep(50);
        assertEquals(failed, printer.getErrorOutID());
    }
}
