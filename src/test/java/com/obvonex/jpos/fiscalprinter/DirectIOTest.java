/*
 * Drives the fiscal printer service's directIO commands and checks their effect on paper lines, on
 * returned arrays and on thrown error codes. Commands read input from the int array and the object
 * array and write results back into those same arrays, so tests pass preallocated arrays and read
 * them after the call. sale prints a one-item receipt with a chosen payment, and assertFails runs
 * a command that must throw a JposException with a given error code. Tests cover payment names,
 * fiscal tags, document info, barcodes, registers, date and shift, device data, files, the drawer
 * and argument checks.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.drivers.fptr.Barcode;
import com.obvonex.drivers.fptr.IFptr;
import com.obvonex.jpos.PrinterTestSupport;
import com.obvonex.jpos.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DirectIOTest extends PrinterTestSupport {

    private void sale(long amount, String payment) throws JposException {
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", amount, 0, 1, 0, "");
        printer.printRecTotal(amount, amount, payment);
        printer.endFiscalReceipt(false);
    }

    /**
     * fail throws an AssertionError, not a JposException, so a call that returns normally is not
     * swallowed by the catch.
     */
    private void assertFails(int code, int command, int[] data, Object object) {
        try {
            printer.directIO(command, data, object);
            fail("expected " + code);
        } catch (JposException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void paymentNames() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // Names payment slot 2. The sale below then pays with that name and prints as PAYMENT 2.
        printer.directIO(DirectIOConsts.DIO_WRITE_PAYMENT_NAME, new int[]{2}, new String[]{"Voucher"});
        String[] name = new String[1];
        printer.directIO(DirectIOConsts.DIO_READ_PAYMENT_NAME, new int[]{2}, name);
        assertEquals("Voucher", name[0]);
        sale(5000, "Voucher");
        assertTrue(paper().contains("PAYMENT 2 50.00"));
    }

    @Test
    public void positionFiscalPropertiesGoWithTheNextItem() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        // The int array carries the tag number first. These three properties are held until the
        // next item.
        printer.directIO(DirectIOConsts.DIO_ADD_POSITION_FISCAL_PROPERTY, new int[]{1197, 5}, new String[]{"kg"});
        printer.directIO(DirectIOConsts.DIO_SET_TOBACCO_MARKING, null, new String[]{"MARK-123"});
        printer.directIO(DirectIOConsts.DIO_ADD_COMPLEX_POSITION_FISCAL_PROPERTY, null,
                new FiscalProperty[]{new FiscalProperty(1191, 5, "extra")});
        printer.printRecItem("Cigarettes", 20000, 0, 3, 0, "");
        printer.printRecItem("Matches", 500, 0, 3, 0, "");
        printer.printRecTotal(20500, 20500, "Cash");
        printer.endFiscalReceipt(false);
        List<String> paper = paper();
        int sale = paper.indexOf("SALE Cigarettes 200.0 x 1.0 = 200.00 tax 3");
        // The three tags, with the tobacco marking as tag 1162, print just before Cigarettes, in
        // the order they were added.
        assertEquals(Arrays.asList("POSITION TAG 1197: kg", "POSITION TAG 1162: MARK-123", "POSITION TAG 1191: extra"),
                paper.subList(sale - 3, sale));
        // Matches directly follows Cigarettes, so nothing held for the first item is printed again
        // for the second.
        assertTrue(paper.get(paper.indexOf("SALE Matches 5.0 x 1.0 = 5.00 tax 3") - 1).startsWith("SALE Cigarettes"));
    }

    @Test
    public void documentInfoAfterASale() throws Exception {
        openPrinter("AtolFiscalPrinter");
        sale(12345, "Cash");
        Object[] last = new Object[1];
        printer.directIO(DirectIOConsts.DIO_GET_LAST_DOCUMENT_INFO, null, last);
        DocumentInfo info = (DocumentInfo) last[0];
        assertEquals(DocumentInfo.RECEIPT, info.type);
        assertEquals(BigInteger.valueOf(12345), ((DocumentInfo.Receipt) info.document).sum);
        // Receipt type 3, as set by the application, is reported here as type 1.
        assertEquals(1, ((DocumentInfo.Receipt) info.document).receiptType);
        assertEquals("9999078900000001", info.fnNumber);

        Object[] first = new Object[1];
        // Document 1 is the shift opening report, for shift number 1.
        printer.directIO(DirectIOConsts.DIO_GET_DOCUMENT_INFO, new int[]{1}, first);
        assertEquals(DocumentInfo.OPEN_SHIFT_REPORT, ((DocumentInfo) first[0]).type);
        assertEquals(1, ((DocumentInfo.ShiftReport) ((DocumentInfo) first[0]).document).shiftNumber);

        String[] answer = new String[1];
        printer.directIO(DirectIOConsts.DIO_GET_OFD_TICKETS_LIST, new int[]{0}, answer);
        // With no tickets, the list comes back as six zero bytes in hex.
        assertEquals("00 00 00 00 00 00", answer[0]);
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_GET_DOCUMENT_INFO, new int[]{99}, new Object[1]);

        printer.directIO(DirectIOConsts.DIO_GET_OFD_TICKET, new int[]{info.document.number.intValue()}, answer);
        // Parses the hex ticket bytes with the DocumentData inner class of info. The ticket's
        // number and sign must match the receipt's own.
        DocumentInfo.DocumentData ticket = info.new DocumentData(Utils.stringToBA(answer[0]));
        assertEquals(info.document.number, ticket.number);
        assertEquals(info.document.sign, ticket.sign);
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_GET_OFD_TICKET, new int[]{99}, new Object[1]);
    }

    @Test
    public void printerAmountsRoundHalfUpToCurrency() {
        // 0.125 at two digits is 12.5 hundredths, which rounds half up to 13.
        assertEquals(13, Utils.doubleToCurrency(0.125, 2));
    }

    /**
     * Bounds the test at ten seconds, so a shrink loop that kept trying would fail it.
     */
    @Test(timeout = 10000)
    public void barcodeShrinksUntilItFits() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // The strings are the barcode data, a line printed above the barcode and a line printed
        // below it.
        printer.directIO(DirectIOConsts.DIO_PRINT_BARCODE, new int[]{3, 2, 50, 1, 1, 0},
                new String[]{"4601234567893", "Coupon", "Show at the till"});
        List<String> paper = paper();
        // Scale 100.0 shows that the 13-digit code fitted without shrinking.
        assertEquals(Arrays.asList("Coupon", "[barcode 0 scale 100.0] 4601234567893", "Show at the till"),
                paper.subList(paper.size() - 3, paper.size()));
        // Too long for the paper at any scale.
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_PRINT_BARCODE, new int[]{3, 2, 50, 1, 1, 0},
                new String[]{"46012345678934601234567893460123456789346012345678934", "", ""});
    }

    @Test
    public void printingThroughTheReceipt() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // The cashier name set before the receipt comes out as tag 1021, the first line after the
        // receipt opens.
        printer.directIO(DirectIOConsts.DIO_WRITE_CASHIER_NAME, null, new String[]{"Ivanova"});
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        // DIO_PRINT_STRING and DIO_PRINT_LINE print inside the open receipt, ahead of the item.
        printer.directIO(DirectIOConsts.DIO_PRINT_STRING, new int[]{-1, 0, 0, 0}, new String[]{"Welcome"});
        printer.directIO(DirectIOConsts.DIO_PRINT_LINE, new int[]{1}, new String[]{"Centered"});
        printer.printRecItem("Milk", 5000, 0, 1, 0, "");
        printer.directIO(DirectIOConsts.DIO_WRITE_FISCAL_PROPERTY_NEW, new int[]{1008, 5}, new String[]{"a@b.ru"});
        printer.directIO(DirectIOConsts.DIO_WRITE_USER_PROPERTY, new int[]{1084, 5}, new String[]{"note"});
        // One call takes a text, a Barcode and a FiscalProperty and prints them in array order.
        printer.directIO(DirectIOConsts.DIO_PRINT_COMPLEX_DATA, null, new Object[]{"Thank you",
                new Barcode(0, "1234567", 1, 40, 1, false, Collections.<String>emptyList()),
                new FiscalProperty(1192, 5, "tag")});
        printer.printRecTotal(5000, 5000, "Cash");
        printer.endFiscalReceipt(false);
        printer.directIO(DirectIOConsts.DIO_CUT_PAPER, null, null);
        List<String> paper = paper();
        // CHECK TYPE 1 marks where the receipt opened. The ten lines after it are checked.
        int open = paper.indexOf("CHECK TYPE 1");
        assertEquals(Arrays.asList("TAG 1021: Ivanova", "Welcome", "Centered", "SALE Milk 50.0 x 1.0 = 50.00 tax 1",
                "TAG 1008: a@b.ru", "TAG 1084: note (user)", "Thank you", "[barcode 0 scale 100.0] 1234567",
                "TAG 1192: tag", "PAYMENT 0 50.00"), paper.subList(open + 1, open + 11));
        assertEquals("--- cut ---", paper.get(paper.size() - 1));
        String[] cashier = new String[1];
        printer.directIO(DirectIOConsts.DIO_READ_CASHIER_NAME, null, cashier);
        assertEquals("Ivanova", cashier[0]);
    }

    @Test
    public void registersTaxSumsAndCopies() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 11000, 0, 2, 0, "");
        // Set after Milk, the 999 replaces Milk's tax sum in slot 1 (tax 2), while Cake at tax 3
        // keeps its computed 2000.
        printer.directIO(DirectIOConsts.DIO_SET_POSITION_TAX_SUM, null, new String[]{"999"});
        printer.printRecItem("Cake", 12000, 0, 3, 0, "");
        printer.printRecItem("Water", 3000, 0, 4, 0, "");
        // One entry per tax, indexed from tax 1.
        String[] taxes = new String[6];
        printer.printRecSubtotal(26000);
        printer.directIO(DirectIOConsts.DIO_GET_TAX_SUMS, null, taxes);
        assertEquals(Arrays.asList("0", "999", "2000", "0", "0", "0"), Arrays.asList(taxes));
        // The int names tax 3, which is array index 2.
        printer.directIO(DirectIOConsts.DIO_SET_RECEIPT_TAX_SUM, new int[]{3}, new String[]{"1500"});
        printer.directIO(DirectIOConsts.DIO_GET_TAX_SUMS, null, taxes);
        assertEquals("1500", taxes[2]);
        // The register number goes in, and a second value, here 3, comes back in register[1].
        int[] register = {20, 0};
        String[] amount = new String[1];
        printer.directIO(DirectIOConsts.DIO_GET_REGISTER, register, amount);
        assertEquals("26000", amount[0]);
        assertEquals(3, register[1]);
        printer.printRecTotal(26000, 30000, "Cash");
        printer.endFiscalReceipt(false);

        // Cash register 10 holds the 26000 taken by the sale.
        printer.directIO(DirectIOConsts.DIO_GET_CASH_REGISTER, new int[]{10}, amount);
        assertEquals("26000", amount[0]);
        int[] count = {51, 0};
        printer.directIO(DirectIOConsts.DIO_GET_OPER_REGISTER, count, null);
        assertEquals(2, count[1]);

        // The copy reprints the last document, so the Cake line appears twice.
        printer.directIO(DirectIOConsts.DIO_PRINT_COPY, null, null);
        List<String> paper = paper();
        assertEquals(2, paper.stream().filter(l -> l.equals("SALE Cake 120.0 x 1.0 = 120.00 tax 3")).count());
        assertTrue(paper.contains("COPY OF DOCUMENT 2"));
        // There is no receipt 7 to print.
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_PRINT_RECEIPT_BY_NUMBER, new int[]{7}, null);
    }

    @Test
    public void dateTimeAndSession() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.directIO(DirectIOConsts.DIO_OPEN_SHIFT, null, null);
        int[] expired = new int[1];
        // Right after the shift is opened, there is no need to close it.
        printer.directIO(DirectIOConsts.DIO_NEED_CLOSE_SESSION, expired, null);
        assertEquals(0, expired[0]);

        int[] now = new int[6];
        printer.directIO(DirectIOConsts.DIO_READ_DATE_TIME, now, null);
        // Keeps the first two fields, adds one to the third and sets the remaining fields to
        // 09:30:15.
        int[] later = {now[0], now[1], now[2] + 1, 9, 30, 15};
        printer.directIO(DirectIOConsts.DIO_WRITE_DATE_TIME, later, null);
        int[] read = new int[6];
        printer.directIO(DirectIOConsts.DIO_READ_DATE_TIME, read, null);
        // Seconds are left out of the comparison, since the clock runs between the write and the
        // read.
        assertEquals(Arrays.toString(Arrays.copyOf(later, 5)), Arrays.toString(Arrays.copyOf(read, 5)));
        printer.directIO(DirectIOConsts.DIO_NEED_CLOSE_SESSION, expired, null);
        // After the clock moves forward, the service reports that the session must be closed, and
        // a second shift cannot be opened.
        assertEquals(1, expired[0]);
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_OPEN_SHIFT, null, null);
    }

    @Test
    public void deviceInformationAndSettings() throws Exception {
        openPrinter("AtolFiscalPrinter");
        String[] info = new String[3];
        printer.directIO(DirectIOConsts.DIO_GET_ECR_INFO, null, info);
        assertEquals("FPrint-77", info[0]);
        assertEquals("00106700000001", info[1]);
        printer.directIO(DirectIOConsts.DIO_GET_FN_INFO, null, info);
        // The same three-slot array is reused for the FN data.
        assertEquals(Arrays.asList("9999078900000001", "0000000001012345", "7700000000"), Arrays.asList(info));
        // Tag 1018 comes back as hex bytes. Asking for tag 1008 fails.
        printer.directIO(DirectIOConsts.DIO_GET_REG_ATTRIBUTE, new int[]{1018}, info);
        assertEquals("FA 03 0A 00 37 37 30 30 30 30 30 30 30 30", info[0]);
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_GET_REG_ATTRIBUTE, new int[]{1008}, info);
        printer.directIO(DirectIOConsts.DIO_READ_SERIAL, null, info);
        assertEquals("00106700000001", info[0]);

        int[] value = {66, 0};
        printer.directIO(DirectIOConsts.DIO_READ_NUMBER_PARAMETER, value, null);
        assertEquals(8, value[1]);
        printer.directIO(DirectIOConsts.DIO_READ_STRING_PARAMETER, new int[]{69}, info);
        assertEquals("", info[0]);

        // The command goes in as hex in answer[0], and the reply replaces it there.
        String[] answer = {"0A FF 10"};
        printer.directIO(DirectIOConsts.DIO_RUN_COMMAND, null, answer);
        assertEquals("0A FF 10", answer[0]);

        int[] department = {7};
        printer.directIO(DirectIOConsts.DIO_SET_DEPARTMENT, department, null);
        // Cleared so that the read below proves the stored 7 comes back.
        department[0] = 0;
        printer.directIO(DirectIOConsts.DIO_GET_DEPARTMENT, department, null);
        assertEquals(7, department[0]);

        Object[] nativeInterface = new Object[1];
        printer.directIO(DirectIOConsts.DIO_GET_NATIVE_INTERFACE, null, nativeInterface);
        // The native interface object answers with the same serial as DIO_READ_SERIAL.
        assertEquals("00106700000001", ((IFptr) nativeInterface[0]).get_SerialNumber());

        // With printing turned off, the sale adds no paper lines, yet the document is still
        // registered with its sum.
        printer.directIO(DirectIOConsts.DIO_SET_NO_PRINT_CHECK, new int[]{1}, null);
        printer.directIO(DirectIOConsts.DIO_OPEN_SHIFT, null, null);
        int lines = paper().size();
        sale(1000, "Cash");
        assertEquals(Collections.emptyList(), paper().subList(lines, paper().size()));
        Object[] last = new Object[1];
        printer.directIO(DirectIOConsts.DIO_GET_LAST_DOCUMENT_INFO, null, last);
        assertEquals(BigInteger.valueOf(1000), ((DocumentInfo.Receipt) ((DocumentInfo) last[0]).document).sum);
    }

    @Test
    public void filesForLogoAndTables() throws Exception {
        openPrinter("AtolFiscalPrinter");
        File picture = File.createTempFile("logo", ".png");
        picture.deleteOnExit();
        // An all-black 8 by 8 PNG is enough for the logo loader, which reports logo number 1.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        int[] number = new int[1];
        printer.directIO(DirectIOConsts.DIO_LOAD_LOGO, number, new String[]{picture.getPath()});
        assertEquals(1, number[0]);
        File notPicture = File.createTempFile("logo", ".txt");
        notPicture.deleteOnExit();
        // A file that is not an image is refused.
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_LOAD_LOGO, number, new String[]{notPicture.getPath()});

        File tables = File.createTempFile("tables", ".csv");
        tables.deleteOnExit();
        // One row of table, row, field and value under a header line. The value contains quote
        // characters.
        Files.write(tables.toPath(), "# table,row,field,value\n2,1,5,Shop \"Corner\"\n".getBytes(StandardCharsets.UTF_8));
        printer.directIO(DirectIOConsts.DIO_WRITE_TABLES, null, new String[]{tables.getPath()});
        // A row with only a table and a row number is refused.
        Files.write(tables.toPath(), "2,1\n".getBytes(StandardCharsets.UTF_8));
        assertFails(JposConst.JPOS_E_FAILURE, DirectIOConsts.DIO_WRITE_TABLES, null, new String[]{tables.getPath()});
    }

    @Test
    public void drawerThroughDirectIO() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.directIO(DirectIOConsts.DIO_OPEN_DRAWER, null, null);
        int[] state = new int[1];
        printer.directIO(DirectIOConsts.DIO_READ_DRAWER_STATE, state, null);
        // The state reads 1 after DIO_OPEN_DRAWER.
        assertEquals(1, state[0]);
    }

    @Test
    public void argumentChecks() throws Exception {
        openPrinter("AtolFiscalPrinter");
        // 106 is JposConst.JPOS_E_ILLEGAL. Absent data, a too-short int array and an empty string
        // array all fail with it, as does an unknown command number.
        assertFails(106, DirectIOConsts.DIO_SET_DEPARTMENT, null, null);
        assertFails(106, DirectIOConsts.DIO_PRINT_BARCODE, new int[]{1, 2}, new String[]{"1", ""});
        assertFails(106, DirectIOConsts.DIO_WRITE_CASHIER_NAME, null, new String[0]);
        assertFails(JposConst.JPOS_E_ILLEGAL, 9999, null, null);
    }
}
