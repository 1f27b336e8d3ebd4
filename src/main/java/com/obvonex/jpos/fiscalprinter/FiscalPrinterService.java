/*
 * Serves JavaPOS fiscal printer calls through a FiscalPrinterImpl driver and a Receipt object for
 * the document in progress. open reads the configuration and starts event delivery. claim connects
 * the driver, loads the cliche, installs a NullReceipt, and starts the drawer server and the
 * output thread; print calls then also need the device enabled. beginFiscalReceipt and
 * beginNonFiscal replace the receipt, and receipt calls go to the replacement until the next one
 * or resetPrinter. The calls built as request objects pass through execute, which either runs them
 * at once or queues them for the output thread in AsyncMode.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.Barcode;
import com.obvonex.drivers.fptr.CashDrawerServer;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.CSVUtils;
import com.obvonex.jpos.DeviceService;
import com.obvonex.jpos.DirectIOUtils;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.events.OutputCompleteEventRunnable;
import com.obvonex.jpos.events.StatusUpdateEventRunnable;
import com.obvonex.jpos.fiscalprinter.cliche.Cliche;
import com.obvonex.jpos.fiscalprinter.cliche.ClicheEcr;
import com.obvonex.jpos.fiscalprinter.cliche.ClicheProgram;
import com.obvonex.jpos.fiscalprinter.cliche.ClicheTextLine;
import com.obvonex.jpos.fiscalprinter.receipts.CashInReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.CashOutReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.CorrectionBuyReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.CorrectionRefundReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.CorrectionSellReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.NonFiscalReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.NullReceipt;
import com.obvonex.jpos.fiscalprinter.receipts.Receipt;
import com.obvonex.jpos.fiscalprinter.receipts.ReceiptBuyNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.ReceiptBuyRefundNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.RefundReceiptNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.SellReceiptNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;
import com.obvonex.jpos.fiscalprinter.receipts.items.PrintBarcodeItem;
import com.obvonex.jpos.fiscalprinter.requests.FiscalPrinterRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecCashRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecItemAdjustmentRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecItemAdjustmentVoidRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecMessageRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecRefundRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecRefundVoidRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecSubtotalAdjustmentRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecSubtotalRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecTotalRequest;
import com.obvonex.jpos.fiscalprinter.requests.PrintRecVoidRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * JavaPOS fiscal printer service over FiscalPrinterImpl. Print calls go to the current receipt,
 * which beginFiscalReceipt creates anew for the chosen receipt type. The calls that have a request
 * class run at once, or in AsyncMode on one output thread that queues an OutputCompleteEvent per
 * request. While claimed, a CashDrawerServer on fptrPort lets CashDrawerService reach the drawer.
 */
public class FiscalPrinterService implements FiscalPrinterService113, DeviceService, JposConst, FiscalPrinterConst {
    /**
     * JavaPOS encoding: major*1000000 + minor*1000 + build, here 1.13.1.
     */
    private static final int SERVICE_VERSION = 1013001;
    private static final String SERVICE_DESCRIPTION = "Fiscal Printer Service, ATOL";
    private static final String PHYSICAL_DEVICE_DESCRIPTION = "ATOL: Fiscal Printer";
    /**
     * Twelve digits: day first and minutes last, with no seconds. getDate writes the driver clock
     * in this pattern and setDate parses it back.
     */
    private static final String JPOS_DATE_FORMAT = "ddMMyyyyHHmm";
    /**
     * Fixed caption that doPrintRecSubtotal hands to the receipt as the subtotal line text;
     * callers have no way to supply their own.
     */
    private static final String SUBTOTAL_TEXT = "ПОДИТОГ";
    /**
     * Fiscal tag written with cashierName each time a fiscal receipt begins, provided a name has
     * been set.
     */
    private static final int TAG_CASHIER = 1021;
    /**
     * Tag given to each marking code collected by the tobacco, medicines and furs directIO
     * commands, before the code waits for the next position.
     */
    private static final int TAG_MARKING = 1162;
    /**
     * Type code passed together with the cashier and marking tags when those properties are built
     * in this class.
     */
    private static final int FISCAL_PROPERTY_TYPE_STRING = 5;

    private static Logger logger = Logger.getLogger(FiscalPrinterService.class);

    /**
     * Filled by setJposEntry. While it is still null, open keeps the default Properties and reads
     * nothing.
     */
    private JposEntry jposEntry = null;
    /**
     * open replaces this object, so directIO changes to paymentTypes or noPrintCheck and
     * setCheckTotal last only until the next open. Receipts, cliche lines and the drawer server
     * port all read from the instance current when they were created.
     */
    private Properties properties = new Properties();

    /**
     * checkClaimed and checkEnabled test these flags. state only moves between JPOS_S_CLOSED and
     * JPOS_S_IDLE in this class: open sets idle and close sets closed.
     */
    private boolean claimed;
    private boolean enabled;
    private int state = JPOS_S_CLOSED;
    /**
     * Set by open and given to every event runnable this service queues, both output complete and
     * status update events.
     */
    private EventCallbacks callbacks;
    /**
     * Set by checkHealth. It is cleared at the start of that call, so a failed status query leaves
     * it empty.
     */
    private String checkHealthText = "";
    /**
     * Model name taken from the driver during claim; it stays empty until the first successful
     * claim.
     */
    private String physicalDeviceName = "";

    /**
     * A new driver wrapper is built on each claim, and release leaves the old one in place. Every
     * device call in this class goes through it.
     */
    private FiscalPrinterImpl fptr;
    /**
     * Null until claim installs a NullReceipt. getPrinterState reports monitor state while it is
     * null, which lets setFiscalReceiptType run before claim.
     */
    private Receipt receipt;
    /**
     * Built during claim as ClicheProgram or ClicheEcr, chosen by properties.programCliche. The
     * header and trailer setters, the header and footer directIO commands, and the end of every
     * receipt use it.
     */
    private Cliche cliche;
    /**
     * Set by startServer during claim; release cancels it and clears the field.
     */
    private CashDrawerServer server;
    /**
     * Holds the rates set by setVatValue, keyed by VAT ID. It is never replaced, so rates survive
     * close and a later open.
     */
    private VatTable vatTable = new VatTable();

    /**
     * Starts at 3, which createReceipt maps to SellReceiptNewOrder, so a sale receipt opens if the
     * type is never set.
     */
    private int fiscalReceiptType = 3;
    /**
     * preLine and postLine are consumed by the next item, void, refund, adjustment, subtotal or
     * total call that takes them, and each take clears them.
     */
    private String preLine = "";
    private String postLine = "";
    /**
     * Fiscal properties collected by directIO for the next position.
     */
    private List<FiscalProperty> positionProperties = new ArrayList<>();

    /**
     * Kept only in this service; DIO_SET_DEPARTMENT writes it and DIO_GET_DEPARTMENT reads it
     * back.
     */
    private int department = 0;
    /**
     * Written as the TAG_CASHIER property when a fiscal receipt begins, unless it is empty.
     * DIO_WRITE_CASHIER_NAME sets it.
     */
    private String cashierName = "";

    /**
     * execute reads this each time a request is made, so a change affects only later calls and
     * never requests already queued.
     */
    private boolean asyncMode = false;
    /**
     * ID of the last request queued in AsyncMode. Synchronous calls leave it unchanged.
     */
    private int outputID = 0;
    /**
     * Zero means no error. The output thread stores the failed request's ID here, getErrorLevel
     * derives its answer from it, and clearError resets it to zero.
     */
    private int errorOutID = 0;
    private String errorString = "";
    private boolean flagWhenIdle = false;
    private int dateType = FPTR_DT_RTC;
    private int messageType = FPTR_MT_FREE_TEXT;

    /**
     * Requests waiting for the output thread. Its own monitor guards it and wakes the thread.
     */
    private final LinkedList<FiscalPrinterRequest> requests = new LinkedList<>();
    /**
     * The output thread compares itself with this field to decide whether to keep running.
     * stopOutput clears it under the requests lock.
     */
    private Thread outputThread = null;

    /**
     * Starts frozen, so no delivery thread runs until open() unfreezes events.
     */
    private boolean freezeEvents = true;
    /**
     * Plays the same role for the event delivery thread, and is null while events are frozen.
     */
    private Thread eventsThread = null;
    /**
     * The Vector's own lock also serves as the monitor for wait and notify between addEvent and
     * processEvents.
     */
    private Vector<Runnable> events = new Vector<>();
    /**
     * powerNotify decides whether power events are sent. powerState keeps the last reported state
     * so that an online event is not repeated.
     */
    private int powerNotify = JPOS_PN_DISABLED;
    private int powerState = JPOS_PS_UNKNOWN;

    /**
     * Always throws. A JposException keeps its own code; anything else becomes JPOS_E_FAILURE with
     * the original message. The stack trace is logged first.
     */
    private void handleException(Exception e) throws JposException {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        logger.error(errors.toString());
        if (e instanceof JposException)
            throw (JposException) e;
        throw new JposException(JPOS_E_FAILURE, e.getMessage());
    }

    private void checkOpened() throws JposException {
        if (state == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED);
        }
    }

    private void checkClaimed() throws JposException {
        checkOpened();
        if (!claimed) {
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
    }

    /**
     * checkEnabled calls checkClaimed, which calls checkOpened, so the caller gets the first level
     * that is not met: JPOS_E_CLOSED, then JPOS_E_NOTCLAIMED, then JPOS_E_DISABLED.
     */
    private void checkEnabled() throws JposException {
        checkClaimed();
        if (!enabled) {
            throw new JposException(JPOS_E_DISABLED);
        }
    }

    @Override
    public void setJposEntry(JposEntry entry) {
        jposEntry = entry;
    }

    /**
     * Does nothing here; the threads, the drawer server and the driver are stopped by release and
     * close.
     */
    @Override
    public void deleteInstance() throws JposException {
    }

    /**
     * The receipt for a fiscal receipt type, or null for a type this service does not know.
     */
    private Receipt createReceipt(int type) {
        // For example, type 5 or any value from 8 to 100 gives null, which setFiscalReceiptType
        // turns into JPOS_E_ILLEGAL. Every receipt built here shares the same driver and
        // Properties.
        switch (type) {
            case 1:
                return new CashInReceipt(fptr, properties);
            case 2:
                return new CashOutReceipt(fptr, properties);
            case 3:
                return new SellReceiptNewOrder(fptr, properties);
            case 4:
                return new RefundReceiptNewOrder(fptr, properties);
            case 6:
                return new CorrectionSellReceipt(fptr, properties);
            case 7:
                return new CorrectionRefundReceipt(fptr, properties);
            case 101:
                return new CorrectionBuyReceipt(fptr, properties);
            case 102:
                return new ReceiptBuyNewOrder(fptr, properties);
            case 103:
                return new ReceiptBuyRefundNewOrder(fptr, properties);
            default:
                return null;
        }
    }

    /**
     * PreLine and PostLine go with the next call that takes them, then are cleared.
     */
    private String takePreLine() {
        String result = preLine;
        preLine = "";
        return result;
    }

    /**
     * Uses the same take-and-clear pattern as takePreLine, so a PostLine applies to exactly one
     * call.
     */
    private String takePostLine() {
        String result = postLine;
        postLine = "";
        return result;
    }

    /**
     * Hands over the whole list and starts a fresh one, so properties added after this call belong
     * to the next position rather than the one being printed now.
     */
    private List<FiscalProperty> takePositionProperties() {
        List<FiscalProperty> result = positionProperties;
        positionProperties = new ArrayList<>();
        return result;
    }

    /**
     * A port that cannot be bound is logged; the printer works on without the drawer link.
     */
    private void startServer() {
        // The port number comes from properties.fptrPort as read at open. The server is given the
        // same driver wrapper this service uses.
        try {
            server = new CashDrawerServer(fptr, properties.fptrPort);
            server.start();
        } catch (IOException e) {
            logger.error("Cash drawer server on port " + properties.fptrPort + " not started: " + e.getMessage());
        }
    }

    /**
     * Sends the date and then the time from the same Date value, each with its own put and set
     * call, and passes every driver result through checkResult.
     */
    private void writeDateTime(Date value) throws DriverException {
        fptr.checkResult(fptr.getFptr().put_Date(value));
        fptr.checkResult(fptr.getFptr().SetDate());
        fptr.checkResult(fptr.getFptr().put_Time(value));
        fptr.checkResult(fptr.getFptr().SetTime());
    }

    /**
     * Turns a driver amount into the long currency form through Utils.doubleToCurrency, using the
     * configured decimal places. Register reads and tax sums both use it.
     */
    private long currency(double amount) {
        return Utils.doubleToCurrency(amount, properties.amountDecimalPlaces);
    }

    // ------------------------------------------------------------------ directIO

    private static String text(Object[] objects) throws JposException {
        // objects is checked with DirectIOUtils.checkObjectLength, and the first element is
        // returned as text; a null element comes back as the text null.
        DirectIOUtils.checkObjectLength(objects, 1);
        return String.valueOf(objects[0]);
    }

    /**
     * data: tag number and type; object[0]: the value.
     */
    private static FiscalProperty fiscalProperty(int[] data, Object[] objects, boolean user) throws JposException {
        // The property is built with true as its fourth argument and the caller's user flag.
        // DIO_WRITE_USER_PROPERTY passes true for that flag and the other directIO callers pass
        // false.
        DirectIOUtils.checkDataLength(data, 2);
        return new FiscalProperty(data[0], data[1], text(objects), true, user);
    }

    /**
     * A name configured for the payment type, or the type's own number when it has none.
     */
    private String paymentName(int type) {
        // Starts from the number as text and replaces it with any configured name mapped to the
        // same type, other than the number itself. With paymentTypes {"0":0, "Cash":0}, type 0
        // gives Cash and type 5 gives 5. If several names map to one type, the last one met in the
        // map's iteration order wins.
        String result = String.valueOf(type);
        for (Map.Entry<String, Integer> entry : properties.paymentTypes.entrySet()) {
            if (entry.getValue() == type && !entry.getKey().equals(String.valueOf(type)))
                result = entry.getKey();
        }
        return result;
    }

    /**
     * data: type, scale, height, alignment, text position, overlay; object: data, label and the
     * text lines printed under the barcode.
     */
    private void printBarcode(int[] data, Object[] objects) throws Exception {
        DirectIOUtils.checkDataLength(data, 6);
        DirectIOUtils.checkObjectLength(objects, 2);
        List<String> lines = new ArrayList<>();
        // Every object after the first two becomes a text line, so exactly two objects give an
        // empty list.
        for (Object line : Arrays.asList(objects).subList(2, objects.length))
            lines.add(String.valueOf(line));
        // Only the type goes through Utils.barcodeConvert. Scale, height and alignment pass
        // through as given, data[4] goes to the print item, and any non-zero data[5] turns overlay
        // on.
        Barcode barcode = new Barcode(Utils.barcodeConvert(data[0]), String.valueOf(objects[0]), data[1], data[2],
                data[3], data[5] != 0, lines);
        // Goes through the current receipt rather than straight to the driver, unlike
        // DIO_PRINT_LINE.
        receipt.printBarcode(new PrintBarcodeItem(barcode, String.valueOf(objects[1]), data[4]));
    }

    /**
     * Each CSV record is table, row, field, value.
     */
    private void writeTables(String fileName) throws Exception {
        // The file is read as UTF-8 and closed by try-with-resources, even when a record fails.
        try (Reader reader = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
            for (CSVRecord record : CSVUtils.getTablesFormat().parse(reader)) {
                // Table, row and field are trimmed before parsing, while the value column is
                // passed untouched. If any of the first three columns is not a number,
                // NumberFormatException ends the loop and reaches the caller as JPOS_E_FAILURE;
                // records already sent are not undone here.
                fptr.checkResult(fptr.getFptr().put_Table(Integer.parseInt(record.get(0).trim())));
                fptr.checkResult(fptr.getFptr().put_Row(Integer.parseInt(record.get(1).trim())));
                fptr.checkResult(fptr.getFptr().put_Field(Integer.parseInt(record.get(2).trim())));
                fptr.checkResult(fptr.getFptr().put_Caption(record.get(3)));
                fptr.checkResult(fptr.getFptr().SetTableField());
            }
        }
    }

    /**
     * data[0]: register; the amount goes to object[0] and the count to data[1].
     */
    private void readRegister(int[] data, Object[] objects, boolean amount, boolean count) throws Exception {
        // data must hold two entries when the count is wanted and one otherwise. objects is
        // checked only when the amount is wanted.
        DirectIOUtils.checkDataLength(data, count ? 2 : 1);
        if (amount)
            DirectIOUtils.checkObjectLength(objects, 1);
        // The register is selected first, and get_Summ and get_Count are then read from the driver
        // as that call left them.
        fptr.getRegister(data[0]);
        if (amount)
            objects[0] = String.valueOf(currency(fptr.getFptr().get_Summ()));
        if (count)
            data[1] = fptr.getFptr().get_Count();
    }

    /**
     * Strings are printed as messages, barcodes as barcodes and fiscal properties written, in
     * order, through the receipt.
     */
    private void printComplexData(Object[] objects) throws Exception {
        DirectIOUtils.checkObjectNotNull(objects);
        // Items of any other type print through String.valueOf; for example, an Integer 5 prints
        // as the message 5. The array order is kept.
        for (Object item : objects) {
            if (item instanceof Barcode)
                receipt.printBarcode(new PrintBarcodeItem((Barcode) item, "", 0));
            else if (item instanceof FiscalProperty)
                receipt.printFiscalProperty(new FiscalPropertyItem((FiscalProperty) item));
            else
                receipt.printRecMessage(String.valueOf(item));
        }
    }

    private void printCopy(int documentNumber) throws DriverException {
        // Prints a copy of the document with the given number. DIO_PRINT_COPY passes the number
        // the driver reports after getRegister(51).
        fptr.checkResult(fptr.getFptr().put_DocNumber(documentNumber));
        fptr.checkResult(fptr.getFptr().PrintDocumentCopy());
    }

    private static byte[] withNumber(int code, int number) {
        // Puts the code byte first and then the number with its least significant byte first. For
        // example, withNumber(0x40, 300) gives 0x40, 0x2C, 0x01, 0x00, 0x00.
        return new byte[]{(byte) code, (byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) (number >> 24)};
    }

    /**
     * FN command 0x40 with the document number, 4 bytes little endian.
     */
    private DocumentInfo documentInfo(int number) throws DriverException {
        // Java evaluates arguments left to right, so the FN command runs first, and the FN number,
        // serial and registration number are read from the driver after it.
        return new DocumentInfo(fptr.runFNCommand(withNumber(0x40, number)), fptr.getFptr().get_FNNumber(),
                fptr.getFptr().get_SerialNumber(), fptr.getFptr().get_RegistrationNumber());
    }

    /**
     * data[0]: the number or tag the FN command takes; the answer comes back as hex.
     */
    private String fnCommand(int code, int[] data, Object[] objects) throws Exception {
        // data must hold one entry and objects is only checked, not read. Each directIO caller
        // stores the returned string in objects[0].
        DirectIOUtils.checkDataLength(data, 1);
        DirectIOUtils.checkObjectLength(objects, 1);
        return Utils.baToString(fptr.runFNCommand(withNumber(code, data[0])));
    }

    /**
     * Fills data with day, month, year, hour, minute and second in that order. Calendar counts
     * months from 0, hence the +1, and DIO_WRITE_DATE_TIME takes the same layout back.
     */
    private void readDateTime(int[] data) throws JposException {
        DirectIOUtils.checkDataLength(data, 6);
        Calendar calendar = fptr.getCalendarFromDriver(false);
        data[0] = calendar.get(Calendar.DATE);
        data[1] = calendar.get(Calendar.MONTH) + 1;
        data[2] = calendar.get(Calendar.YEAR);
        data[3] = calendar.get(Calendar.HOUR_OF_DAY);
        data[4] = calendar.get(Calendar.MINUTE);
        data[5] = calendar.get(Calendar.SECOND);
    }

    // ------------------------------------------------------------------ output requests

    private void execute(FiscalPrinterRequest request) throws Exception {
        // The enabled check runs on the calling thread in both modes, so a disabled device fails
        // the call before anything is queued.
        checkEnabled();
        if (!asyncMode) {
            request.execute(this);
            return;
        }
        // outputID is set before the request is queued, so getOutputID already returns it when
        // this call returns. In AsyncMode, errors from the request itself never reach this caller.
        outputID = request.getID();
        synchronized (requests) {
            requests.add(request);
            // Wakes the output thread, which waits on this same list.
            requests.notifyAll();
        }
    }

    private void startOutput() {
        // The field is set before start, so processRequests finds itself current from its very
        // first check.
        outputThread = new Thread(this::processRequests);
        outputThread.start();
    }

    private void stopOutput() throws InterruptedException {
        Thread thread = outputThread;
        // outputThread is cleared under the queue lock so that the waiting thread, once woken,
        // sees it no longer matches and returns. join then waits for a request already running to
        // finish; requests still queued are left unrun.
        synchronized (requests) {
            outputThread = null;
            requests.notifyAll();
        }
        if (thread != null)
            thread.join();
    }

    /**
     * Runs queued requests one by one until outputThread points to another thread. A failed
     * request is kept for ErrorString and ErrorOutID, and the requests behind it are dropped.
     */
    private void processRequests() {
        Thread current = Thread.currentThread();
        while (true) {
            FiscalPrinterRequest request;
            synchronized (requests) {
                // Waits while the queue is empty and this thread is still the current output
                // thread. An interrupt ends the thread.
                while (requests.isEmpty() && outputThread == current) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Checked again after waking, so a stop takes effect even when requests remain
                // queued.
                if (outputThread != current)
                    return;
                request = requests.removeFirst();
            }
            // The request runs outside the lock, so callers can keep queuing while the device
            // prints.
            try {
                request.execute(this);
                // Only a request that succeeds queues an OutputCompleteEvent, and the event
                // carries that request's ID.
                addEvent(new OutputCompleteEventRunnable(callbacks, new OutputCompleteEvent(this, request.getID())));
            } catch (Exception e) {
                logger.error("Request " + request.getID() + " failed: " + e.getMessage(), e);
                errorString = e.getMessage();
                errorOutID = request.getID();
                // The lock is taken again because it was released while the request ran, and
                // callers may have added requests since.
                synchronized (requests) {
                    requests.clear();
                }
            }
        }
    }

    /**
     * Each do method uses the receipt field as it stands when the method runs, so a queued request
     * acts on whichever receipt is current when the output thread reaches it. None of these
     * methods checks device state; execute has already done that before the request was run or
     * queued.
     */
    public void doPrintRecCash(long amount) throws Exception {
        receipt.printRecCash(amount);
    }

    public void doPrintRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo,
                                         String preLine, String postLine) throws Exception {
        receipt.printRecItemAdjustment(adjustmentType, description, amount, vatInfo, preLine, postLine);
    }

    public void doPrintRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo,
                                             String preLine, String postLine) throws Exception {
        receipt.printRecItemAdjustmentVoid(adjustmentType, description, amount, vatInfo, preLine, postLine);
    }

    public void doPrintRecMessage(String message) throws Exception {
        receipt.printRecMessage(message);
    }

    /**
     * Refunds also carry the position properties, which were taken when the request was built.
     */
    public void doPrintRecRefund(String description, long amount, int vatInfo, String preLine, String postLine,
                                 List<FiscalProperty> fiscalProperties) throws Exception {
        receipt.printRecRefund(description, amount, vatInfo, preLine, postLine, fiscalProperties);
    }

    public void doPrintRecRefundVoid(String description, long amount, int vatInfo, String preLine,
                                     String postLine) throws Exception {
        receipt.printRecRefundVoid(description, amount, vatInfo, preLine, postLine);
    }

    public void doPrintRecSubtotal(long amount, String preLine, String postLine) throws Exception {
        // The subtotal line always uses the SUBTOTAL_TEXT caption, together with the amount the
        // caller gave.
        receipt.printRecSubtotal(amount, SUBTOTAL_TEXT, preLine, postLine);
    }

    public void doPrintRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine,
                                             String postLine) throws Exception {
        receipt.printRecSubtotalAdjustment(adjustmentType, description, amount, preLine, postLine);
    }

    public void doPrintRecTotal(long total, long payment, String description, String preLine,
                                String postLine) throws Exception {
        receipt.printRecTotal(total, payment, description, preLine, postLine);
    }

    /**
     * Hands the void of the whole receipt to the receipt object, with the caller's description.
     */
    public void doPrintRecVoid(String description) throws Exception {
        receipt.printRecVoid(description);
    }

    // ------------------------------------------------------------------ events

    /**
     * Queues a power online event when notification is enabled and the device comes online.
     */
    private void powerNotify(int state) {
        // The parameter hides the field named state, and powerState is the field compared here.
        // For example, with PowerNotify enabled, enabling the device twice queues one POWER_ONLINE
        // event, because the second call finds powerState already online. Disabling sets unknown
        // without any event.
        if (powerNotify == JPOS_PN_ENABLED && state != powerState && state == JPOS_PS_ONLINE)
            addEvent(new StatusUpdateEventRunnable(callbacks, new StatusUpdateEvent(this, JPOS_SUE_POWER_ONLINE)));
        powerState = state;
    }

    /**
     * Runs until eventsThread points to another thread. Events run while the queue lock is held.
     */
    private void processEvents() {
        try {
            Thread current = Thread.currentThread();
            while (eventsThread == current) {
                // Events are taken one at a time from the front. Once the queue is drained, the
                // thread waits unless it has been replaced or stopped.
                synchronized (events) {
                    while (!events.isEmpty() && eventsThread == current) {
                        // Because the lock is held while each event runs, addEvent from another
                        // thread waits until that callback returns.
                        events.remove(0).run();
                    }
                    if (eventsThread == current)
                        events.wait();
                }
            }
        } catch (InterruptedException ex) {
            logger.error("InterruptedException " + ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    private void addEvent(Runnable event) {
        // notifyAll wakes processEvents. While events are frozen no delivery thread exists, so
        // events pile up until setFreezeEvents(false) starts one, and that thread then runs them
        // in order.
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * The capability getters from here on return fixed values and work in any state, even before
     * open. Nothing in their try blocks can throw; the block only keeps the shape that every
     * accessor in this class shares.
     */
    @Override
    public boolean getCapAdditionalLines() throws JposException {
        logger.debug("getCapAdditionalLines()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapAdditionalLines = " + result);
        return result;
    }

    /**
     * True; item adjustments go through printRecItemAdjustment as a request, with the adjustment
     * type passed on unchanged.
     */
    @Override
    public boolean getCapAmountAdjustment() throws JposException {
        logger.debug("getCapAmountAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapAmountAdjustment = " + result);
        return result;
    }

    @Override
    public boolean getCapAmountNotPaid() throws JposException {
        logger.debug("getCapAmountNotPaid()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapAmountNotPaid = " + result);
        return result;
    }

    /**
     * True; the CheckTotal property itself lives in properties.checkSubtotal and is reset at each
     * open.
     */
    @Override
    public boolean getCapCheckTotal() throws JposException {
        logger.debug("getCapCheckTotal()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapCheckTotal = " + result);
        return result;
    }

    /**
     * True; backed by getCoverOpen, which reads the cover flag from a fresh status query.
     */
    @Override
    public boolean getCapCoverSensor() throws JposException {
        logger.debug("getCapCoverSensor()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapCoverSensor = " + result);
        return result;
    }

    /**
     * True; setHeaderLine and setTrailerLine pass the doubleWidth flag into each ClicheTextLine
     * they build.
     */
    @Override
    public boolean getCapDoubleWidth() throws JposException {
        logger.debug("getCapDoubleWidth()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapDoubleWidth = " + result);
        return result;
    }

    /**
     * False. getDuplicateReceipt matches it, and setDuplicateReceipt and printDuplicateReceipt
     * both fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapDuplicateReceipt() throws JposException {
        logger.debug("getCapDuplicateReceipt()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapDuplicateReceipt = " + result);
        return result;
    }

    /**
     * False; beginFixedOutput, printFixedOutput and endFixedOutput all fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapFixedOutput() throws JposException {
        logger.debug("getCapFixedOutput()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapFixedOutput = " + result);
        return result;
    }

    /**
     * True; rates live in vatTable, whose size VatTable.VAT_COUNT is what getNumVatRates reports.
     */
    @Override
    public boolean getCapHasVatTable() throws JposException {
        logger.debug("getCapHasVatTable()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapHasVatTable = " + result);
        return result;
    }

    @Override
    public boolean getCapIndependentHeader() throws JposException {
        logger.debug("getCapIndependentHeader()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapIndependentHeader = " + result);
        return result;
    }

    /**
     * False; beginItemList, verifyItem and endItemList all fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapItemList() throws JposException {
        logger.debug("getCapItemList()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapItemList = " + result);
        return result;
    }

    /**
     * The journal capabilities are all false, and getJrnEmpty and getJrnNearEnd return false, so
     * callers see no journal station.
     */
    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        logger.debug("getCapJrnEmptySensor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapJrnEmptySensor = " + result);
        return result;
    }

    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        logger.debug("getCapJrnNearEndSensor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapJrnNearEndSensor = " + result);
        return result;
    }

    @Override
    public boolean getCapJrnPresent() throws JposException {
        logger.debug("getCapJrnPresent()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapJrnPresent = " + result);
        return result;
    }

    /**
     * True; beginNonFiscal installs a NonFiscalReceipt, and endNonFiscal prints the cliche after
     * it.
     */
    @Override
    public boolean getCapNonFiscalMode() throws JposException {
        logger.debug("getCapNonFiscalMode()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapNonFiscalMode = " + result);
        return result;
    }

    @Override
    public boolean getCapOrderAdjustmentFirst() throws JposException {
        logger.debug("getCapOrderAdjustmentFirst()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapOrderAdjustmentFirst = " + result);
        return result;
    }

    /**
     * True, as is positive adjustment; the adjustment type reaches the receipt's adjustment
     * methods unchanged.
     */
    @Override
    public boolean getCapPercentAdjustment() throws JposException {
        logger.debug("getCapPercentAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPercentAdjustment = " + result);
        return result;
    }

    @Override
    public boolean getCapPositiveAdjustment() throws JposException {
        logger.debug("getCapPositiveAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPositiveAdjustment = " + result);
        return result;
    }

    /**
     * False; printPowerLossReport fails with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapPowerLossReport() throws JposException {
        logger.debug("getCapPowerLossReport()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPowerLossReport = " + result);
        return result;
    }

    /**
     * Standard reporting. The only power event produced here is the online event that powerNotify
     * queues when the device is enabled.
     */
    @Override
    public int getCapPowerReporting() throws JposException {
        logger.debug("getCapPowerReporting()");
        int result = 0;
        try {
            result = JPOS_PR_STANDARD;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPowerReporting = " + result);
        return result;
    }

    /**
     * True; getPredefinedPaymentLines lists the configured payment names, which
     * DIO_WRITE_PAYMENT_NAME can extend.
     */
    @Override
    public boolean getCapPredefinedPaymentLines() throws JposException {
        logger.debug("getCapPredefinedPaymentLines()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPredefinedPaymentLines = " + result);
        return result;
    }

    @Override
    public boolean getCapReceiptNotPaid() throws JposException {
        logger.debug("getCapReceiptNotPaid()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapReceiptNotPaid = " + result);
        return result;
    }

    /**
     * True; backed by getRecEmpty, which is the negation of the driver's paper-present flag.
     */
    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        logger.debug("getCapRecEmptySensor()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapRecEmptySensor = " + result);
        return result;
    }

    /**
     * False, and getRecNearEnd returns the constant false.
     */
    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        logger.debug("getCapRecNearEndSensor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapRecNearEndSensor = " + result);
        return result;
    }

    @Override
    public boolean getCapRecPresent() throws JposException {
        logger.debug("getCapRecPresent()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapRecPresent = " + result);
        return result;
    }

    /**
     * False; getRemainingFiscalMemory returns zero.
     */
    @Override
    public boolean getCapRemainingFiscalMemory() throws JposException {
        logger.debug("getCapRemainingFiscalMemory()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapRemainingFiscalMemory = " + result);
        return result;
    }

    /**
     * False; getReservedWord returns an empty string.
     */
    @Override
    public boolean getCapReservedWord() throws JposException {
        logger.debug("getCapReservedWord()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapReservedWord = " + result);
        return result;
    }

    /**
     * True; setHeaderLine needs a prior claim, because the cliche is built there.
     */
    @Override
    public boolean getCapSetHeader() throws JposException {
        logger.debug("getCapSetHeader()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetHeader = " + result);
        return result;
    }

    /**
     * False, and setPOSID fails with JPOS_E_ILLEGAL; the cashier name used here comes from
     * DIO_WRITE_CASHIER_NAME.
     */
    @Override
    public boolean getCapSetPOSID() throws JposException {
        logger.debug("getCapSetPOSID()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetPOSID = " + result);
        return result;
    }

    /**
     * False, and setStoreFiscalID fails with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapSetStoreFiscalID() throws JposException {
        logger.debug("getCapSetStoreFiscalID()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetStoreFiscalID = " + result);
        return result;
    }

    /**
     * True; trailer lines go to the cliche footer through setTrailerLine.
     */
    @Override
    public boolean getCapSetTrailer() throws JposException {
        logger.debug("getCapSetTrailer()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetTrailer = " + result);
        return result;
    }

    /**
     * True; setVatValue stores rates in vatTable and getVatEntry reads them back.
     */
    @Override
    public boolean getCapSetVatTable() throws JposException {
        logger.debug("getCapSetVatTable()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetVatTable = " + result);
        return result;
    }

    /**
     * All slip capabilities are false. Slip selection is fixed, and the insertion and removal
     * methods fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        logger.debug("getCapSlpEmptySensor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpEmptySensor = " + result);
        return result;
    }

    @Override
    public boolean getCapSlpFiscalDocument() throws JposException {
        logger.debug("getCapSlpFiscalDocument()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpFiscalDocument = " + result);
        return result;
    }

    @Override
    public boolean getCapSlpFullSlip() throws JposException {
        logger.debug("getCapSlpFullSlip()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpFullSlip = " + result);
        return result;
    }

    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        logger.debug("getCapSlpNearEndSensor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpNearEndSensor = " + result);
        return result;
    }

    @Override
    public boolean getCapSlpPresent() throws JposException {
        logger.debug("getCapSlpPresent()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpPresent = " + result);
        return result;
    }

    @Override
    public boolean getCapSlpValidation() throws JposException {
        logger.debug("getCapSlpValidation()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSlpValidation = " + result);
        return result;
    }

    /**
     * True, as are percent and positive subtotal adjustments; all of them go through
     * printRecSubtotalAdjustment as a request.
     */
    @Override
    public boolean getCapSubAmountAdjustment() throws JposException {
        logger.debug("getCapSubAmountAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSubAmountAdjustment = " + result);
        return result;
    }

    @Override
    public boolean getCapSubPercentAdjustment() throws JposException {
        logger.debug("getCapSubPercentAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSubPercentAdjustment = " + result);
        return result;
    }

    /**
     * True; printRecSubtotal runs or queues a request that prints SUBTOTAL_TEXT with the amount.
     */
    @Override
    public boolean getCapSubtotal() throws JposException {
        logger.debug("getCapSubtotal()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSubtotal = " + result);
        return result;
    }

    /**
     * False; beginTraining and endTraining fail, and getTrainingModeActive returns false.
     */
    @Override
    public boolean getCapTrainingMode() throws JposException {
        logger.debug("getCapTrainingMode()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapTrainingMode = " + result);
        return result;
    }

    @Override
    public boolean getCapValidateJournal() throws JposException {
        logger.debug("getCapValidateJournal()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapValidateJournal = " + result);
        return result;
    }

    /**
     * True; printXReport passes straight to the driver once the device is enabled, and
     * printZReport does the same.
     */
    @Override
    public boolean getCapXReport() throws JposException {
        logger.debug("getCapXReport()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapXReport = " + result);
        return result;
    }

    /**
     * False, like AdditionalTrailer: both getters return an empty string and both setters fail
     * with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapAdditionalHeader() throws JposException {
        logger.debug("getCapAdditionalHeader()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapAdditionalHeader = " + result);
        return result;
    }

    @Override
    public boolean getCapAdditionalTrailer() throws JposException {
        logger.debug("getCapAdditionalTrailer()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapAdditionalTrailer = " + result);
        return result;
    }

    /**
     * False; getChangeDue returns an empty string and setChangeDue fails with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapChangeDue() throws JposException {
        logger.debug("getCapChangeDue()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapChangeDue = " + result);
        return result;
    }

    /**
     * True; printRecVoid is sent as a request whatever the receipt holds at that point.
     */
    @Override
    public boolean getCapEmptyReceiptIsVoidable() throws JposException {
        logger.debug("getCapEmptyReceiptIsVoidable()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapEmptyReceiptIsVoidable = " + result);
        return result;
    }

    /**
     * True; setFiscalReceiptStation accepts only FPTR_RS_RECEIPT.
     */
    @Override
    public boolean getCapFiscalReceiptStation() throws JposException {
        logger.debug("getCapFiscalReceiptStation()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapFiscalReceiptStation = " + result);
        return result;
    }

    /**
     * True; setFiscalReceiptType accepts only the types createReceipt knows.
     */
    @Override
    public boolean getCapFiscalReceiptType() throws JposException {
        logger.debug("getCapFiscalReceiptType()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapFiscalReceiptType = " + result);
        return result;
    }

    /**
     * False; ContractorId is fixed at FPTR_CID_SINGLE and its setter fails.
     */
    @Override
    public boolean getCapMultiContractor() throws JposException {
        logger.debug("getCapMultiContractor()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapMultiContractor = " + result);
        return result;
    }

    @Override
    public boolean getCapOnlyVoidLastItem() throws JposException {
        logger.debug("getCapOnlyVoidLastItem()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapOnlyVoidLastItem = " + result);
        return result;
    }

    @Override
    public boolean getCapPackageAdjustment() throws JposException {
        logger.debug("getCapPackageAdjustment()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPackageAdjustment = " + result);
        return result;
    }

    /**
     * True; PreLine and PostLine are taken and cleared by the item, refund, adjustment, subtotal
     * and total calls.
     */
    @Override
    public boolean getCapPostPreLine() throws JposException {
        logger.debug("getCapPostPreLine()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPostPreLine = " + result);
        return result;
    }

    /**
     * False; setCurrency fails, and ActualCurrency is fixed at FPTR_AC_RUR.
     */
    @Override
    public boolean getCapSetCurrency() throws JposException {
        logger.debug("getCapSetCurrency()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapSetCurrency = " + result);
        return result;
    }

    /**
     * False; TotalizerType is fixed at FPTR_TT_DAY, its setter fails, and getTotalizer fails too.
     */
    @Override
    public boolean getCapTotalizerType() throws JposException {
        logger.debug("getCapTotalizerType()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapTotalizerType = " + result);
        return result;
    }

    @Override
    public boolean getCapPositiveSubtotalAdjustment() throws JposException {
        logger.debug("getCapPositiveSubtotalAdjustment()");
        boolean result = false;
        try {
            result = true;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapPositiveSubtotalAdjustment = " + result);
        return result;
    }

    /**
     * False, as is UpdateStatistics; the three statistics methods fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        logger.debug("getCapStatisticsReporting()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapStatisticsReporting = " + result);
        return result;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        logger.debug("getCapUpdateStatistics()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapUpdateStatistics = " + result);
        return result;
    }

    /**
     * False, as is UpdateFirmware; compareFirmwareVersion and updateFirmware check the enabled
     * state first and then fail with JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        logger.debug("getCapCompareFirmwareVersion()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapCompareFirmwareVersion = " + result);
        return result;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        logger.debug("getCapUpdateFirmware()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCapUpdateFirmware = " + result);
        return result;
    }

    /**
     * Returns the ID of the last request queued in AsyncMode, not of the last one finished.
     * Compare it with the ID in each OutputCompleteEvent to tell when a given request is done.
     */
    @Override
    public int getOutputID() throws JposException {
        logger.debug("getOutputID()");
        int result = 0;
        try {
            result = outputID;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getOutputID = " + result);
        return result;
    }

    @Override
    public int getPowerNotify() throws JposException {
        logger.debug("getPowerNotify()");
        int result = 0;
        try {
            result = powerNotify;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPowerNotify = " + result);
        return result;
    }

    /**
     * Accepted in any state and with any value; powerNotify only compares it with JPOS_PN_ENABLED.
     */
    @Override
    public void setPowerNotify(int value) throws JposException {
        logger.debug("setPowerNotify(" + value + ")");
        try {
            powerNotify = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setPowerNotify = OK");
    }

    @Override
    public int getPowerState() throws JposException {
        logger.debug("getPowerState()");
        int result = 0;
        try {
            result = powerState;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPowerState = " + result);
        return result;
    }

    /**
     * getAmountDecimalPlace and getAmountDecimalPlaces both return the configured places, the same
     * ones currency and getData use to scale amounts.
     */
    @Override
    public int getAmountDecimalPlace() throws JposException {
        logger.debug("getAmountDecimalPlace()");
        int result = 0;
        try {
            result = properties.amountDecimalPlaces;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getAmountDecimalPlace = " + result);
        return result;
    }

    @Override
    public int getAmountDecimalPlaces() throws JposException {
        logger.debug("getAmountDecimalPlaces()");
        int result = 0;
        try {
            result = properties.amountDecimalPlaces;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getAmountDecimalPlaces = " + result);
        return result;
    }

    @Override
    public boolean getAsyncMode() throws JposException {
        logger.debug("getAsyncMode()");
        boolean result = false;
        try {
            result = asyncMode;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getAsyncMode = " + result);
        return result;
    }

    /**
     * Takes effect from the next request. Requests already queued still run on the output thread
     * even after AsyncMode is turned off.
     */
    @Override
    public void setAsyncMode(boolean value) throws JposException {
        logger.debug("setAsyncMode(" + value + ")");
        try {
            asyncMode = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setAsyncMode = OK");
    }

    @Override
    public boolean getCheckTotal() throws JposException {
        logger.debug("getCheckTotal()");
        boolean result = false;
        try {
            result = properties.checkSubtotal;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCheckTotal = " + result);
        return result;
    }

    /**
     * Writes straight into properties, so the value lasts only until the next open replaces
     * Properties.
     */
    @Override
    public void setCheckTotal(boolean value) throws JposException {
        logger.debug("setCheckTotal(" + value + ")");
        try {
            properties.checkSubtotal = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setCheckTotal = OK");
    }

    @Override
    public int getCountryCode() throws JposException {
        logger.debug("getCountryCode()");
        int result = 0;
        try {
            result = FPTR_CC_RUSSIA;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCountryCode = " + result);
        return result;
    }

    /**
     * Each read asks the driver for current status first, so the value is fresh but needs an
     * enabled device. getDayOpened and getRecEmpty work the same way.
     */
    @Override
    public boolean getCoverOpen() throws JposException {
        logger.debug("getCoverOpen()");
        boolean result = false;
        try {
            checkEnabled();
            fptr.checkResult(fptr.getFptr().GetCurrentStatus());
            result = fptr.getFptr().get_CoverOpened();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCoverOpen = " + result);
        return result;
    }

    @Override
    public boolean getDayOpened() throws JposException {
        logger.debug("getDayOpened()");
        boolean result = false;
        try {
            checkEnabled();
            fptr.checkResult(fptr.getFptr().GetCurrentStatus());
            result = fptr.getFptr().get_SessionOpened();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDayOpened = " + result);
        return result;
    }

    /**
     * Inverted: no paper present means the receipt station is empty.
     */
    @Override
    public boolean getRecEmpty() throws JposException {
        logger.debug("getRecEmpty()");
        boolean result = false;
        try {
            checkEnabled();
            fptr.checkResult(fptr.getFptr().GetCurrentStatus());
            result = !fptr.getFptr().get_CheckPaperPresent();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getRecEmpty = " + result);
        return result;
    }

    /**
     * Needs only a claim, not an enabled device. The description length and the message length
     * both report the driver's characters per line.
     */
    @Override
    public int getDescriptionLength() throws JposException {
        logger.debug("getDescriptionLength()");
        int result = 0;
        try {
            checkClaimed();
            result = fptr.getFptr().get_CharLineLength();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDescriptionLength = " + result);
        return result;
    }

    @Override
    public int getMessageLength() throws JposException {
        logger.debug("getMessageLength()");
        int result = 0;
        try {
            checkClaimed();
            result = fptr.getFptr().get_CharLineLength();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getMessageLength = " + result);
        return result;
    }

    @Override
    public boolean getDuplicateReceipt() throws JposException {
        logger.debug("getDuplicateReceipt()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDuplicateReceipt = " + result);
        return result;
    }

    /**
     * The error is raised inside the try, so it is logged through handleException like any other
     * failure before reaching the caller.
     */
    @Override
    public void setDuplicateReceipt(boolean value) throws JposException {
        logger.debug("setDuplicateReceipt(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setDuplicateReceipt = OK");
    }

    /**
     * Derived from errorOutID: zero gives FPTR_EL_NONE, and any failed request ID gives
     * FPTR_EL_RECOVERABLE until clearError.
     */
    @Override
    public int getErrorLevel() throws JposException {
        logger.debug("getErrorLevel()");
        int result = 0;
        try {
            result = errorOutID == 0 ? FPTR_EL_NONE : FPTR_EL_RECOVERABLE;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getErrorLevel = " + result);
        return result;
    }

    @Override
    public int getErrorOutID() throws JposException {
        logger.debug("getErrorOutID()");
        int result = 0;
        try {
            result = errorOutID;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getErrorOutID = " + result);
        return result;
    }

    /**
     * Fixed at monitor state, as getErrorStation is fixed at the receipt station; neither one
     * follows the failing request.
     */
    @Override
    public int getErrorState() throws JposException {
        logger.debug("getErrorState()");
        int result = 0;
        try {
            result = FPTR_PS_MONITOR;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getErrorState = " + result);
        return result;
    }

    @Override
    public int getErrorStation() throws JposException {
        logger.debug("getErrorStation()");
        int result = 0;
        try {
            result = FPTR_S_RECEIPT;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getErrorStation = " + result);
        return result;
    }

    /**
     * Holds the message of the exception that failed the last queued request; synchronous failures
     * do not set it.
     */
    @Override
    public String getErrorString() throws JposException {
        logger.debug("getErrorString()");
        String result = "";
        try {
            result = errorString;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getErrorString = " + result);
        return result;
    }

    @Override
    public boolean getFlagWhenIdle() throws JposException {
        logger.debug("getFlagWhenIdle()");
        boolean result = false;
        try {
            result = flagWhenIdle;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFlagWhenIdle = " + result);
        return result;
    }

    @Override
    public void setFlagWhenIdle(boolean value) throws JposException {
        logger.debug("setFlagWhenIdle(" + value + ")");
        try {
            flagWhenIdle = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setFlagWhenIdle = OK");
    }

    @Override
    public boolean getJrnEmpty() throws JposException {
        logger.debug("getJrnEmpty()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getJrnEmpty = " + result);
        return result;
    }

    @Override
    public boolean getJrnNearEnd() throws JposException {
        logger.debug("getJrnNearEnd()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getJrnNearEnd = " + result);
        return result;
    }

    /**
     * Read from the cliche, so this needs a prior claim. The size comes from the numHeaderLines
     * setting passed when the cliche was built, and getNumTrailerLines uses numTrailerLines in the
     * same way.
     */
    @Override
    public int getNumHeaderLines() throws JposException {
        logger.debug("getNumHeaderLines()");
        int result = 0;
        try {
            result = cliche.getHeaderSize();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getNumHeaderLines = " + result);
        return result;
    }

    @Override
    public int getNumTrailerLines() throws JposException {
        logger.debug("getNumTrailerLines()");
        int result = 0;
        try {
            result = cliche.getFooterSize();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getNumTrailerLines = " + result);
        return result;
    }

    @Override
    public int getNumVatRates() throws JposException {
        logger.debug("getNumVatRates()");
        int result = 0;
        try {
            result = VatTable.VAT_COUNT;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getNumVatRates = " + result);
        return result;
    }

    /**
     * The names are joined with commas in the map's key iteration order; DIO_WRITE_PAYMENT_NAME
     * can add names while the service runs.
     */
    @Override
    public String getPredefinedPaymentLines() throws JposException {
        logger.debug("getPredefinedPaymentLines()");
        String result = "";
        try {
            result = String.join(",", properties.paymentTypes.keySet());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPredefinedPaymentLines = " + result);
        return result;
    }

    /**
     * Comes from the current receipt. Before the first claim, when no receipt exists, it reports
     * monitor.
     */
    @Override
    public int getPrinterState() throws JposException {
        logger.debug("getPrinterState()");
        int result = 0;
        try {
            result = receipt == null ? FPTR_PS_MONITOR : receipt.getState();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPrinterState = " + result);
        return result;
    }

    /**
     * Quantities carry three decimal places, so quantity 1500 means 1.5 units and 2000 means 2.
     */
    @Override
    public int getQuantityDecimalPlaces() throws JposException {
        logger.debug("getQuantityDecimalPlaces()");
        int result = 0;
        try {
            result = 3;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getQuantityDecimalPlaces = " + result);
        return result;
    }

    @Override
    public int getQuantityLength() throws JposException {
        logger.debug("getQuantityLength()");
        int result = 0;
        try {
            result = 10;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getQuantityLength = " + result);
        return result;
    }

    @Override
    public boolean getRecNearEnd() throws JposException {
        logger.debug("getRecNearEnd()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getRecNearEnd = " + result);
        return result;
    }

    @Override
    public int getRemainingFiscalMemory() throws JposException {
        logger.debug("getRemainingFiscalMemory()");
        int result = 0;
        try {
            result = 0;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getRemainingFiscalMemory = " + result);
        return result;
    }

    @Override
    public String getReservedWord() throws JposException {
        logger.debug("getReservedWord()");
        String result = "";
        try {
            result = "";
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getReservedWord = " + result);
        return result;
    }

    @Override
    public boolean getSlpEmpty() throws JposException {
        logger.debug("getSlpEmpty()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getSlpEmpty = " + result);
        return result;
    }

    @Override
    public boolean getSlpNearEnd() throws JposException {
        logger.debug("getSlpNearEnd()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getSlpNearEnd = " + result);
        return result;
    }

    /**
     * Slip selection is fixed, and setSlipSelection fails with JPOS_E_ILLEGAL.
     */
    @Override
    public int getSlipSelection() throws JposException {
        logger.debug("getSlipSelection()");
        int result = 0;
        try {
            result = FPTR_SS_FULL_LENGTH;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getSlipSelection = " + result);
        return result;
    }

    @Override
    public void setSlipSelection(int value) throws JposException {
        logger.debug("setSlipSelection(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setSlipSelection = OK");
    }

    @Override
    public boolean getTrainingModeActive() throws JposException {
        logger.debug("getTrainingModeActive()");
        boolean result = false;
        try {
            result = false;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getTrainingModeActive = " + result);
        return result;
    }

    @Override
    public int getActualCurrency() throws JposException {
        logger.debug("getActualCurrency()");
        int result = 0;
        try {
            result = FPTR_AC_RUR;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getActualCurrency = " + result);
        return result;
    }

    @Override
    public String getAdditionalHeader() throws JposException {
        logger.debug("getAdditionalHeader()");
        String result = "";
        try {
            result = "";
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getAdditionalHeader = " + result);
        return result;
    }

    @Override
    public void setAdditionalHeader(String value) throws JposException {
        logger.debug("setAdditionalHeader(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setAdditionalHeader = OK");
    }

    @Override
    public String getAdditionalTrailer() throws JposException {
        logger.debug("getAdditionalTrailer()");
        String result = "";
        try {
            result = "";
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getAdditionalTrailer = " + result);
        return result;
    }

    @Override
    public void setAdditionalTrailer(String value) throws JposException {
        logger.debug("setAdditionalTrailer(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setAdditionalTrailer = OK");
    }

    @Override
    public String getChangeDue() throws JposException {
        logger.debug("getChangeDue()");
        String result = "";
        try {
            result = "";
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getChangeDue = " + result);
        return result;
    }

    @Override
    public void setChangeDue(String value) throws JposException {
        logger.debug("setChangeDue(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setChangeDue = OK");
    }

    @Override
    public int getContractorId() throws JposException {
        logger.debug("getContractorId()");
        int result = 0;
        try {
            result = FPTR_CID_SINGLE;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getContractorId = " + result);
        return result;
    }

    @Override
    public void setContractorId(int value) throws JposException {
        logger.debug("setContractorId(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setContractorId = OK");
    }

    /**
     * DateType is only stored and returned; getDate reads the driver clock on every call
     * regardless of it.
     */
    @Override
    public int getDateType() throws JposException {
        logger.debug("getDateType()");
        int result = 0;
        try {
            result = dateType;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDateType = " + result);
        return result;
    }

    @Override
    public void setDateType(int value) throws JposException {
        logger.debug("setDateType(" + value + ")");
        try {
            dateType = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setDateType = OK");
    }

    @Override
    public int getFiscalReceiptStation() throws JposException {
        logger.debug("getFiscalReceiptStation()");
        int result = 0;
        try {
            result = FPTR_RS_RECEIPT;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFiscalReceiptStation = " + result);
        return result;
    }

    /**
     * Only the receipt station is accepted. Nothing is stored, because the getter returns a fixed
     * value.
     */
    @Override
    public void setFiscalReceiptStation(int value) throws JposException {
        logger.debug("setFiscalReceiptStation(" + value + ")");
        try {
            if (value != FPTR_RS_RECEIPT) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setFiscalReceiptStation = OK");
    }

    @Override
    public int getFiscalReceiptType() throws JposException {
        logger.debug("getFiscalReceiptType()");
        int result = 0;
        try {
            result = fiscalReceiptType;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFiscalReceiptType = " + result);
        return result;
    }

    @Override
    public void setFiscalReceiptType(int value) throws JposException {
        logger.debug("setFiscalReceiptType(" + value + ")");
        try {
            // Allowed only while no document is open, as getPrinterState reports. createReceipt is
            // called just to test that the type is known, and the object it builds is dropped. For
            // example, 4 is accepted and 5 is rejected with JPOS_E_ILLEGAL. The type takes effect
            // at the next beginFiscalReceipt.
            if (getPrinterState() != FPTR_PS_MONITOR || createReceipt(value) == null) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
            fiscalReceiptType = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setFiscalReceiptType = OK");
    }

    @Override
    public int getMessageType() throws JposException {
        logger.debug("getMessageType()");
        int result = 0;
        try {
            result = messageType;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getMessageType = " + result);
        return result;
    }

    @Override
    public void setMessageType(int value) throws JposException {
        logger.debug("setMessageType(" + value + ")");
        try {
            messageType = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setMessageType = OK");
    }

    @Override
    public String getPostLine() throws JposException {
        logger.debug("getPostLine()");
        String result = "";
        try {
            result = postLine;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPostLine = " + result);
        return result;
    }

    /**
     * Held until the next call that takes PostLine; setting it twice before such a call keeps only
     * the second text.
     */
    @Override
    public void setPostLine(String value) throws JposException {
        logger.debug("setPostLine(" + value + ")");
        try {
            postLine = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setPostLine = OK");
    }

    @Override
    public String getPreLine() throws JposException {
        logger.debug("getPreLine()");
        String result = "";
        try {
            result = preLine;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPreLine = " + result);
        return result;
    }

    @Override
    public void setPreLine(String value) throws JposException {
        logger.debug("setPreLine(" + value + ")");
        try {
            preLine = value;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setPreLine = OK");
    }

    @Override
    public int getTotalizerType() throws JposException {
        logger.debug("getTotalizerType()");
        int result = 0;
        try {
            result = FPTR_TT_DAY;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getTotalizerType = " + result);
        return result;
    }

    @Override
    public void setTotalizerType(int value) throws JposException {
        logger.debug("setTotalizerType(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setTotalizerType = OK");
    }

    @Override
    public void setCurrency(int value) throws JposException {
        logger.debug("setCurrency(" + value + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setCurrency = OK");
    }

    @Override
    public String getCheckHealthText() throws JposException {
        logger.debug("getCheckHealthText()");
        String result = "";
        try {
            result = checkHealthText;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getCheckHealthText = " + result);
        return result;
    }

    @Override
    public boolean getClaimed() throws JposException {
        logger.debug("getClaimed()");
        boolean result = false;
        try {
            result = claimed;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getClaimed = " + result);
        return result;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        logger.debug("getDeviceEnabled()");
        boolean result = false;
        try {
            result = enabled;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceEnabled = " + result);
        return result;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        logger.debug("getDeviceServiceDescription()");
        String result = "";
        try {
            result = SERVICE_DESCRIPTION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceServiceDescription = " + result);
        return result;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        logger.debug("getDeviceServiceVersion()");
        int result = 0;
        try {
            result = SERVICE_VERSION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDeviceServiceVersion = " + result);
        return result;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        logger.debug("getFreezeEvents()");
        boolean result = false;
        try {
            result = freezeEvents;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getFreezeEvents = " + result);
        return result;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        logger.debug("getPhysicalDeviceDescription()");
        String result = "";
        try {
            result = PHYSICAL_DEVICE_DESCRIPTION;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPhysicalDeviceDescription = " + result);
        return result;
    }

    /**
     * Empty until a claim reads the model from the driver; the model number goes through
     * Utils.modelName.
     */
    @Override
    public String getPhysicalDeviceName() throws JposException {
        logger.debug("getPhysicalDeviceName()");
        String result = "";
        try {
            result = physicalDeviceName;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getPhysicalDeviceName = " + result);
        return result;
    }

    @Override
    public int getState() throws JposException {
        logger.debug("getState()");
        int result = 0;
        try {
            result = state;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getState = " + result);
        return result;
    }

    /**
     * Fails with JPOS_E_ILLEGAL every time, as do the fixed output, insertion, removal, item list,
     * training, totalizer, duplicate, report, POSID, store ID and statistics methods that follow.
     * The exception passes through handleException, so it is logged with its stack trace, and the
     * OK debug line after it is never reached.
     */
    @Override
    public void beginFiscalDocument(int documentAmount) throws JposException {
        logger.debug("beginFiscalDocument(" + documentAmount + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginFiscalDocument = OK");
    }

    @Override
    public void printFiscalDocumentLine(String documentLine) throws JposException {
        logger.debug("printFiscalDocumentLine(" + documentLine + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printFiscalDocumentLine = OK");
    }

    @Override
    public void endFiscalDocument() throws JposException {
        logger.debug("endFiscalDocument()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endFiscalDocument = OK");
    }

    @Override
    public void beginFixedOutput(int station, int documentType) throws JposException {
        logger.debug("beginFixedOutput(" + station + ", " + documentType + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginFixedOutput = OK");
    }

    @Override
    public void printFixedOutput(int documentType, int lineNumber, String data) throws JposException {
        logger.debug("printFixedOutput(" + documentType + ", " + lineNumber + ", " + data + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printFixedOutput = OK");
    }

    @Override
    public void endFixedOutput() throws JposException {
        logger.debug("endFixedOutput()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endFixedOutput = OK");
    }

    @Override
    public void beginInsertion(int timeout) throws JposException {
        logger.debug("beginInsertion(" + timeout + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginInsertion = OK");
    }

    @Override
    public void endInsertion() throws JposException {
        logger.debug("endInsertion()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endInsertion = OK");
    }

    @Override
    public void beginRemoval(int timeout) throws JposException {
        logger.debug("beginRemoval(" + timeout + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginRemoval = OK");
    }

    @Override
    public void endRemoval() throws JposException {
        logger.debug("endRemoval()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endRemoval = OK");
    }

    @Override
    public void beginItemList(int vatID) throws JposException {
        logger.debug("beginItemList(" + vatID + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginItemList = OK");
    }

    @Override
    public void verifyItem(String itemName, int vatID) throws JposException {
        logger.debug("verifyItem(" + itemName + ", " + vatID + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("verifyItem = OK");
    }

    @Override
    public void endItemList() throws JposException {
        logger.debug("endItemList()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endItemList = OK");
    }

    @Override
    public void beginTraining() throws JposException {
        logger.debug("beginTraining()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginTraining = OK");
    }

    @Override
    public void endTraining() throws JposException {
        logger.debug("endTraining()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endTraining = OK");
    }

    @Override
    public void getTotalizer(int vatID, int optArgs, String[] data) throws JposException {
        logger.debug("getTotalizer(" + vatID + ", " + optArgs + ", " + data + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getTotalizer = OK");
    }

    @Override
    public void printDuplicateReceipt() throws JposException {
        logger.debug("printDuplicateReceipt()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printDuplicateReceipt = OK");
    }

    @Override
    public void printPeriodicTotalsReport(String date1, String date2) throws JposException {
        logger.debug("printPeriodicTotalsReport(" + date1 + ", " + date2 + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printPeriodicTotalsReport = OK");
    }

    @Override
    public void printPowerLossReport() throws JposException {
        logger.debug("printPowerLossReport()");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printPowerLossReport = OK");
    }

    /**
     * Reports from fiscal memory are not offered here; X and Z reports go through printXReport and
     * printZReport.
     */
    @Override
    public void printReport(int reportType, String startNum, String endNum) throws JposException {
        logger.debug("printReport(" + reportType + ", " + startNum + ", " + endNum + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printReport = OK");
    }

    @Override
    public void setPOSID(String POSID, String cashierID) throws JposException {
        logger.debug("setPOSID(" + POSID + ", " + cashierID + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setPOSID = OK");
    }

    @Override
    public void setStoreFiscalID(String ID) throws JposException {
        logger.debug("setStoreFiscalID(" + ID + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setStoreFiscalID = OK");
    }

    @Override
    public void resetStatistics(String statistics) throws JposException {
        logger.debug("resetStatistics(" + statistics + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("resetStatistics = OK");
    }

    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        logger.debug("retrieveStatistics(" + statistics + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("retrieveStatistics = OK");
    }

    @Override
    public void updateStatistics(String statistics) throws JposException {
        logger.debug("updateStatistics(" + statistics + ")");
        try {
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("updateStatistics = OK");
    }

    /**
     * The enabled check comes first, so a closed, unclaimed or disabled device reports that error
     * instead of JPOS_E_ILLEGAL.
     */
    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        logger.debug("compareFirmwareVersion(" + firmwareFileName + ", " + result + ")");
        try {
            checkEnabled();
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("compareFirmwareVersion = OK");
    }

    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        logger.debug("updateFirmware(" + firmwareFileName + ")");
        try {
            checkEnabled();
            throw new JposException(JPOS_E_ILLEGAL);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("updateFirmware = OK");
    }

    /**
     * Resets only the stored error. Requests dropped from the queue because of that failure are
     * not restored and must be sent again.
     */
    @Override
    public void clearError() throws JposException {
        logger.debug("clearError()");
        try {
            errorString = "";
            errorOutID = 0;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("clearError = OK");
    }

    /**
     * Drops the requests still queued. A request already taken by the output thread still runs,
     * and queues its event if it succeeds.
     */
    @Override
    public void clearOutput() throws JposException {
        logger.debug("clearOutput()");
        try {
            synchronized (requests) {
                requests.clear();
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("clearOutput = OK");
    }

    @Override
    public void setFreezeEvents(boolean value) throws JposException {
        logger.debug("setFreezeEvents(" + value + ")");
        try {
            // Acts only on a change, so repeated calls never start a second delivery thread.
            if (value != freezeEvents) {
                freezeEvents = value;
                if (!value) {
                    // A new delivery thread starts each time events are unfrozen. Any earlier
                    // thread was stopped when eventsThread was cleared, so only one thread drains
                    // the queue at a time.
                    eventsThread = new Thread(this::processEvents);
                    eventsThread.start();
                } else {
                    // Clearing eventsThread and waking the queue makes the delivery thread find it
                    // is no longer current and return, after any event it is running. Pending
                    // events stay queued for the next unfreeze.
                    eventsThread = null;
                    synchronized (events) {
                        events.notifyAll();
                    }
                }
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setFreezeEvents = OK");
    }

    @Override
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
        logger.debug("open(" + logicalName + ", " + eventCallbacks + ")");
        try {
            // Only a closed service may be opened.
            if (state != JPOS_S_CLOSED) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
            callbacks = eventCallbacks;
            // A fresh Properties object on each open, so values changed through setters or
            // directIO in an earlier session do not carry over.
            properties = new Properties();
            // The entry comes from setJposEntry; without it the defaults in Properties stand.
            if (jposEntry != null) {
                properties.read(jposEntry);
            }
            state = JPOS_S_IDLE;
            // freezeEvents starts true and close sets it back, so in the usual open and close
            // cycle this starts a delivery thread.
            setFreezeEvents(false);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("open = OK");
    }

    @Override
    public void claim(int timeout) throws JposException {
        logger.debug("claim(" + timeout + ")");
        try {
            checkOpened();
            // A second claim while the service is already claimed does nothing.
            if (!claimed) {
                fptr = new FiscalPrinterImpl();
                // Device settings from the configuration go to the driver before it is enabled.
                fptr.checkResult(fptr.getFptr().put_DeviceSettings(properties.deviceSettings));
                fptr.checkResult(fptr.getFptr().put_DeviceEnabled(true));
                physicalDeviceName = Utils.modelName(fptr.getFptr().get_Model());
                // Either cliche kind is loaded at once, so load runs during claim, and later
                // header or trailer changes work on the loaded cliche.
                if (properties.programCliche) {
                    cliche = new ClicheProgram(fptr, properties, properties.numHeaderLines, properties.numTrailerLines);
                } else {
                    cliche = new ClicheEcr(fptr, properties, properties.numHeaderLines, properties.numTrailerLines);
                }
                cliche.load();
                // NullReceipt stands for no open document, so print calls made before
                // beginFiscalReceipt reach it.
                receipt = new NullReceipt(fptr, properties);
                startServer();
                startOutput();
                // Set last: if any step above throws, claimed stays false and the call fails
                // through handleException.
                claimed = true;
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("claim = OK");
    }

    @Override
    public void release() throws JposException {
        logger.debug("release()");
        try {
            if (claimed) {
                // Disabled while claimed is still true, because setDeviceEnabled requires a claim.
                // This also resets powerState to unknown.
                setDeviceEnabled(false);
                // Waits for the output thread to end before the driver is disabled, so a running
                // request can finish on an enabled device.
                stopOutput();
                if (server != null) {
                    server.cancel();
                    server = null;
                }
                // fptr itself is kept, and the next claim builds a new one.
                fptr.checkResult(fptr.getFptr().put_DeviceEnabled(false));
                claimed = false;
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("release = OK");
    }

    @Override
    public void close() throws JposException {
        logger.debug("close()");
        try {
            // release does nothing when the service is not claimed, so an open but unclaimed
            // service closes too. setFreezeEvents(true) then stops event delivery.
            release();
            setFreezeEvents(true);
            state = JPOS_S_CLOSED;
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("close = OK");
    }

    @Override
    public void setDeviceEnabled(boolean value) throws JposException {
        logger.debug("setDeviceEnabled(" + value + ")");
        try {
            // Tests the claimed flag directly. Enabling sends nothing to the device; it only sets
            // the flag and the power state.
            if (!claimed) {
                throw new JposException(JPOS_E_NOTCLAIMED);
            }
            enabled = value;
            powerNotify(value ? JPOS_PS_ONLINE : JPOS_PS_UNKNOWN);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setDeviceEnabled = OK");
    }

    @Override
    public void checkHealth(int level) throws JposException {
        logger.debug("checkHealth(" + level + ")");
        try {
            checkEnabled();
            // Cleared first, so a failed status query leaves no result from an earlier check.
            checkHealthText = "";
            fptr.checkResult(fptr.getFptr().GetCurrentStatus());
            checkHealthText = "OK: " + physicalDeviceName + ", serial " + fptr.getFptr().get_SerialNumber();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("checkHealth = OK");
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws JposException {
        logger.debug("beginFiscalReceipt(" + printHeader + ")");
        try {
            checkEnabled();
            // The receipt being replaced is checked against FPTR_PS_MONITOR before a new one is
            // built from fiscalReceiptType.
            receipt.checkState(FPTR_PS_MONITOR);
            receipt = createReceipt(fiscalReceiptType);
            receipt.beginFiscalReceipt(printHeader);
            // The cashier tag is written after the new receipt has begun, and only when
            // DIO_WRITE_CASHIER_NAME has set a name.
            if (!cashierName.isEmpty()) {
                fptr.writeFiscalProperty(TAG_CASHIER, FISCAL_PROPERTY_TYPE_STRING, cashierName);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginFiscalReceipt = OK");
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws JposException {
        logger.debug("endFiscalReceipt(" + printHeader + ")");
        try {
            checkEnabled();
            // The cliche prints only after the receipt's own end step returns. The receipt object
            // stays in place until the next begin or resetPrinter.
            receipt.endFiscalReceipt(printHeader);
            cliche.printCliche();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endFiscalReceipt = OK");
    }

    @Override
    public void beginNonFiscal() throws JposException {
        logger.debug("beginNonFiscal()");
        try {
            checkEnabled();
            receipt.checkState(FPTR_PS_MONITOR);
            // A non-fiscal document gets its own receipt object, and endNonFiscal prints the
            // cliche after it as endFiscalReceipt does.
            receipt = new NonFiscalReceipt(fptr, properties);
            receipt.beginNonFiscal();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("beginNonFiscal = OK");
    }

    @Override
    public void endNonFiscal() throws JposException {
        logger.debug("endNonFiscal()");
        try {
            checkEnabled();
            receipt.endNonFiscal();
            // Runs only if the receipt's end step did not throw.
            cliche.printCliche();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("endNonFiscal = OK");
    }

    @Override
    public void resetPrinter() throws JposException {
        logger.debug("resetPrinter()");
        try {
            checkEnabled();
            // Cancels any document open on the device, then replaces the receipt object, so the
            // next begin starts from NullReceipt.
            fptr.cancelCheck(false);
            receipt = new NullReceipt(fptr, properties);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("resetPrinter = OK");
    }

    @Override
    public void printNormal(int station, String data) throws JposException {
        logger.debug("printNormal(" + station + ", " + data + ")");
        try {
            checkEnabled();
            receipt.printNormal(station, data);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printNormal = OK");
    }

    @Override
    public void printXReport() throws JposException {
        logger.debug("printXReport()");
        try {
            checkEnabled();
            fptr.printXReport();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printXReport = OK");
    }

    @Override
    public void printZReport() throws JposException {
        logger.debug("printZReport()");
        try {
            checkEnabled();
            fptr.printZReport();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printZReport = OK");
    }

    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        logger.debug("printRecItem(" + description + ", " + price + ", " + quantity + ", " + vatInfo + ", " + unitPrice + ", " + unitName + ")");
        try {
            checkEnabled();
            // PreLine, PostLine and the collected position properties are taken in argument order
            // before the receipt is called. They are therefore cleared even if the receipt then
            // fails, and they attach to this item only.
            receipt.printRecItem(description, price, quantity, vatInfo, unitPrice, unitName, takePreLine(), takePostLine(), takePositionProperties());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItem = OK");
    }

    @Override
    public void printRecItemVoid(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        logger.debug("printRecItemVoid(" + description + ", " + price + ", " + quantity + ", " + vatInfo + ", " + unitPrice + ", " + unitName + ")");
        try {
            checkEnabled();
            // Voids take PreLine and PostLine but leave the position properties for the next item.
            receipt.printRecItemVoid(description, price, quantity, vatInfo, unitPrice, unitName, takePreLine(), takePostLine());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemVoid = OK");
    }

    @Override
    public void printRecVoidItem(String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo) throws JposException {
        logger.debug("printRecVoidItem(" + description + ", " + amount + ", " + quantity + ", " + adjustmentType + ", " + adjustment + ", " + vatInfo + ")");
        try {
            checkEnabled();
            receipt.printRecVoidItem(description, amount, quantity, adjustmentType, adjustment, vatInfo, takePreLine(), takePostLine());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecVoidItem = OK");
    }

    @Override
    public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName) throws JposException {
        logger.debug("printRecItemRefund(" + description + ", " + amount + ", " + quantity + ", " + vatInfo + ", " + unitAmount + ", " + unitName + ")");
        try {
            checkEnabled();
            receipt.printRecItemRefund(description, amount, quantity, vatInfo, unitAmount, unitName, takePreLine(), takePostLine(), takePositionProperties());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemRefund = OK");
    }

    @Override
    public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName) throws JposException {
        logger.debug("printRecItemRefundVoid(" + description + ", " + amount + ", " + quantity + ", " + vatInfo + ", " + unitAmount + ", " + unitName + ")");
        try {
            checkEnabled();
            receipt.printRecItemRefundVoid(description, amount, quantity, vatInfo, unitAmount, unitName, takePreLine(), takePostLine());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemRefundVoid = OK");
    }

    @Override
    public void printRecNotPaid(String description, long amount) throws JposException {
        logger.debug("printRecNotPaid(" + description + ", " + amount + ")");
        try {
            checkEnabled();
            // Goes straight to the receipt without PreLine or PostLine, and without execute, so
            // AsyncMode does not apply.
            receipt.printRecNotPaid(description, amount);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecNotPaid = OK");
    }

    @Override
    public void printRecItemFuel(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, long specialTax, String specialTaxName) throws JposException {
        logger.debug("printRecItemFuel(" + description + ", " + price + ", " + quantity + ", " + vatInfo + ", " + unitPrice + ", " + unitName + ", " + specialTax + ", " + specialTaxName + ")");
        try {
            checkEnabled();
            // Fuel items go straight to the receipt and leave PreLine, PostLine and the position
            // properties for a later call.
            receipt.printRecItemFuel(description, price, quantity, vatInfo, unitPrice, unitName, specialTax, specialTaxName);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemFuel = OK");
    }

    @Override
    public void printRecItemFuelVoid(String description, long price, int vatInfo, long specialTax) throws JposException {
        logger.debug("printRecItemFuelVoid(" + description + ", " + price + ", " + vatInfo + ", " + specialTax + ")");
        try {
            checkEnabled();
            receipt.printRecItemFuelVoid(description, price, vatInfo, specialTax);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemFuelVoid = OK");
    }

    @Override
    public void printRecPackageAdjustment(int adjustmentType, String description, String vatAdjustment) throws JposException {
        logger.debug("printRecPackageAdjustment(" + adjustmentType + ", " + description + ", " + vatAdjustment + ")");
        try {
            checkEnabled();
            receipt.printRecPackageAdjustment(adjustmentType, description, vatAdjustment);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecPackageAdjustment = OK");
    }

    @Override
    public void printRecPackageAdjustVoid(int adjustmentType, String vatAdjustment) throws JposException {
        logger.debug("printRecPackageAdjustVoid(" + adjustmentType + ", " + vatAdjustment + ")");
        try {
            checkEnabled();
            receipt.printRecPackageAdjustVoid(adjustmentType, vatAdjustment);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecPackageAdjustVoid = OK");
    }

    @Override
    public void printRecSubtotalAdjustVoid(int adjustmentType, long amount) throws JposException {
        logger.debug("printRecSubtotalAdjustVoid(" + adjustmentType + ", " + amount + ")");
        try {
            checkEnabled();
            receipt.printRecSubtotalAdjustVoid(adjustmentType, amount);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecSubtotalAdjustVoid = OK");
    }

    @Override
    public void printRecTaxID(String taxID) throws JposException {
        logger.debug("printRecTaxID(" + taxID + ")");
        try {
            checkEnabled();
            receipt.printRecTaxID(taxID);
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecTaxID = OK");
    }

    @Override
    public void printRecCash(long amount) throws JposException {
        logger.debug("printRecCash(" + amount + ")");
        try {
            // Unlike the item calls above, this call and the print calls that follow go through
            // execute, so they follow AsyncMode.
            execute(new PrintRecCashRequest(amount));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecCash = OK");
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo) throws JposException {
        logger.debug("printRecItemAdjustment(" + adjustmentType + ", " + description + ", " + amount + ", " + vatInfo + ")");
        try {
            // PreLine and PostLine are taken when the request is built on the caller's thread, not
            // when the output thread runs it.
            execute(new PrintRecItemAdjustmentRequest(adjustmentType, description, amount, vatInfo, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemAdjustment = OK");
    }

    @Override
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo) throws JposException {
        logger.debug("printRecItemAdjustmentVoid(" + adjustmentType + ", " + description + ", " + amount + ", " + vatInfo + ")");
        try {
            execute(new PrintRecItemAdjustmentVoidRequest(adjustmentType, description, amount, vatInfo, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecItemAdjustmentVoid = OK");
    }

    @Override
    public void printRecMessage(String message) throws JposException {
        logger.debug("printRecMessage(" + message + ")");
        try {
            execute(new PrintRecMessageRequest(message));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecMessage = OK");
    }

    @Override
    public void printRecRefund(String description, long amount, int vatInfo) throws JposException {
        logger.debug("printRecRefund(" + description + ", " + amount + ", " + vatInfo + ")");
        try {
            // Refunds also take the position properties, as printRecItem does.
            execute(new PrintRecRefundRequest(description, amount, vatInfo, takePreLine(), takePostLine(), takePositionProperties()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecRefund = OK");
    }

    @Override
    public void printRecRefundVoid(String description, long amount, int vatInfo) throws JposException {
        logger.debug("printRecRefundVoid(" + description + ", " + amount + ", " + vatInfo + ")");
        try {
            execute(new PrintRecRefundVoidRequest(description, amount, vatInfo, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecRefundVoid = OK");
    }

    @Override
    public void printRecSubtotal(long amount) throws JposException {
        logger.debug("printRecSubtotal(" + amount + ")");
        try {
            execute(new PrintRecSubtotalRequest(amount, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecSubtotal = OK");
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount) throws JposException {
        logger.debug("printRecSubtotalAdjustment(" + adjustmentType + ", " + description + ", " + amount + ")");
        try {
            execute(new PrintRecSubtotalAdjustmentRequest(adjustmentType, description, amount, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecSubtotalAdjustment = OK");
    }

    @Override
    public void printRecTotal(long total, long payment, String description) throws JposException {
        logger.debug("printRecTotal(" + total + ", " + payment + ", " + description + ")");
        try {
            // In AsyncMode the total is only queued here; an OutputCompleteEvent with the request
            // ID reports when it is done.
            execute(new PrintRecTotalRequest(total, payment, description, takePreLine(), takePostLine()));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecTotal = OK");
    }

    @Override
    public void printRecVoid(String description) throws JposException {
        logger.debug("printRecVoid(" + description + ")");
        try {
            execute(new PrintRecVoidRequest(description));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("printRecVoid = OK");
    }

    @Override
    public void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
        logger.debug("setHeaderLine(" + lineNumber + ", " + text + ", " + doubleWidth + ")");
        try {
            // JavaPOS counts lines from 1, the cliche from 0.
            checkClaimed();
            cliche.setHeaderLine(lineNumber - 1, new ClicheTextLine(properties, text, doubleWidth));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setHeaderLine = OK");
    }

    @Override
    public void setTrailerLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
        logger.debug("setTrailerLine(" + lineNumber + ", " + text + ", " + doubleWidth + ")");
        try {
            checkClaimed();
            cliche.setFooterLine(lineNumber - 1, new ClicheTextLine(properties, text, doubleWidth));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setTrailerLine = OK");
    }

    @Override
    public void setVatValue(int vatID, String vatValue) throws JposException {
        logger.debug("setVatValue(" + vatID + ", " + vatValue + ")");
        try {
            // Parsed as a BigDecimal, so a text such as 18.5 is kept exactly, and a malformed text
            // comes back as JPOS_E_FAILURE. There is no state check, so rates can be set before
            // open.
            vatTable.put(vatID, new BigDecimal(vatValue));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setVatValue = OK");
    }

    @Override
    public void setVatTable() throws JposException {
        logger.debug("setVatTable()");
        try {
            checkEnabled();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setVatTable = OK");
    }

    @Override
    public void getVatEntry(int vatID, int optArgs, int[] vatRate) throws JposException {
        logger.debug("getVatEntry(" + vatID + ", " + optArgs + ", " + vatRate + ")");
        try {
            // intValue drops any fraction, so a rate stored as 18.5 reads back as 18.
            vatRate[0] = vatTable.get(vatID).intValue();
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getVatEntry = OK");
    }

    @Override
    public void getDate(String[] date) throws JposException {
        logger.debug("getDate(" + date + ")");
        try {
            checkEnabled();
            // The driver clock is formatted as ddMMyyyyHHmm, so the seconds are dropped.
            date[0] = new SimpleDateFormat(JPOS_DATE_FORMAT).format(fptr.getCalendarFromDriver(false).getTime());
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getDate = OK");
    }

    @Override
    public void setDate(String date) throws JposException {
        logger.debug("setDate(" + date + ")");
        try {
            checkEnabled();
            // Parsed with the same pattern, so the written time has zero seconds.
            writeDateTime(new SimpleDateFormat(JPOS_DATE_FORMAT).parse(date));
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("setDate = OK");
    }

    @Override
    public void getData(int dataItem, int[] optArgs, String[] data) throws JposException {
        logger.debug("getData(" + dataItem + ", " + optArgs + ", " + data + ")");
        try {
            checkEnabled();
            switch (dataItem) {
                // get_DocNumber is read right after fptr.getRegister(51); DIO_PRINT_COPY and the
                // last document info commands use the same pair.
                case FPTR_GD_RECEIPT_NUMBER:
                    fptr.getRegister(51);
                    data[0] = String.valueOf(fptr.getFptr().get_DocNumber());
                    break;
                case FPTR_GD_CURRENT_TOTAL:
                    // The receipt sum is scaled by amountDecimalPlaces and truncated to a long:
                    // 195.00 with two places gives 19500.
                    data[0] = String.valueOf(receipt.receiptSum().movePointRight(properties.amountDecimalPlaces).longValue());
                    break;
                case FPTR_GD_PRINTER_ID:
                    data[0] = fptr.getFptr().get_SerialNumber();
                    break;
                case FPTR_GD_Z_REPORT:
                    // The Z report number is the session number from a fresh status query.
                    fptr.checkResult(fptr.getFptr().GetCurrentStatus());
                    data[0] = String.valueOf(fptr.getFptr().get_Session());
                    break;
                // Any other data item fails with JPOS_E_ILLEGAL.
                default:
                    throw new JposException(JPOS_E_ILLEGAL);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("getData = OK");
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        logger.debug("directIO(" + command + ", " + data + ", " + object + ")");
        try {
            checkEnabled();
            // Anything other than an Object array leaves objects null, so only the commands that
            // use data alone, or nothing, can work with such an argument.
            Object[] objects = object instanceof Object[] ? (Object[]) object : null;
            switch (command) {
                case DirectIOConsts.DIO_SET_DEPARTMENT:
                    DirectIOUtils.checkDataLength(data, 1);
                    // Kept in this service and read back by DIO_GET_DEPARTMENT.
                    department = data[0];
                    break;
                case DirectIOConsts.DIO_GET_DEPARTMENT:
                    DirectIOUtils.checkDataLength(data, 1);
                    data[0] = department;
                    break;
                case DirectIOConsts.DIO_RUN_COMMAND:
                    // The text in objects[0] becomes bytes through Utils.stringToBA and is sent to
                    // the device as one command. The answer replaces objects[0] as text.
                    objects[0] = Utils.baToString(fptr.runCommand(Utils.stringToBA(text(objects))));
                    break;
                case DirectIOConsts.DIO_READ_PAYMENT_NAME:
                    DirectIOUtils.checkDataLength(data, 1);
                    DirectIOUtils.checkObjectLength(objects, 1);
                    objects[0] = paymentName(data[0]);
                    break;
                case DirectIOConsts.DIO_WRITE_PAYMENT_NAME:
                    DirectIOUtils.checkDataLength(data, 1);
                    // The text is the payment name and data[0] its type. put remaps an existing
                    // name, and the change lasts until the next open.
                    properties.paymentTypes.put(text(objects), data[0]);
                    break;
                case DirectIOConsts.DIO_NEED_CLOSE_SESSION:
                    DirectIOUtils.checkDataLength(data, 1);
                    fptr.checkResult(fptr.getFptr().GetCurrentStatus());
                    // 1 when the driver reports the session expired after a fresh status query,
                    // and 0 otherwise.
                    data[0] = fptr.getFptr().get_SessionExpired() ? 1 : 0;
                    break;
                case DirectIOConsts.DIO_PRINT_BARCODE:
                    printBarcode(data, objects);
                    break;
                case DirectIOConsts.DIO_LOAD_LOGO:
                    DirectIOUtils.checkDataLength(data, 1);
                    fptr.checkResult(fptr.getFptr().put_FileName(text(objects)));
                    fptr.checkResult(fptr.getFptr().AddPictureFromFile());
                    // data[0] gets back the picture number the driver gave to the loaded file.
                    data[0] = fptr.getFptr().get_PictureNumber();
                    break;
                case DirectIOConsts.DIO_PRINT_LINE:
                    DirectIOUtils.checkDataLength(data, 1);
                    // Printed straight through the driver with the configured font, bypassing the
                    // receipt; data[0] goes to printText.
                    fptr.printText(text(objects), 2, data[0], properties.font);
                    break;
                case DirectIOConsts.DIO_PRINT_STRING:
                    DirectIOUtils.checkDataLength(data, 4);
                    // Non-zero data[1] and data[2] become true flags, and data[3] and then data[0]
                    // follow them in the receipt call.
                    receipt.printRecMessage(text(objects), data[1] != 0, data[2] != 0, data[3], data[0]);
                    break;
                case DirectIOConsts.DIO_WRITE_TABLES:
                    writeTables(text(objects));
                    break;
                case DirectIOConsts.DIO_READ_SERIAL:
                    DirectIOUtils.checkObjectLength(objects, 1);
                    objects[0] = fptr.getFptr().get_SerialNumber();
                    break;
                case DirectIOConsts.DIO_OPEN_DRAWER:
                    // Uses the same driver wrapper the drawer server was given at claim.
                    fptr.checkResult(fptr.getFptr().OpenDrawer());
                    break;
                case DirectIOConsts.DIO_READ_DRAWER_STATE:
                    DirectIOUtils.checkDataLength(data, 1);
                    // Read from the driver without a fresh status query first, unlike
                    // DIO_NEED_CLOSE_SESSION.
                    data[0] = fptr.getFptr().get_DrawerOpened() ? 1 : 0;
                    break;
                case DirectIOConsts.DIO_GET_CASH_REGISTER:
                    // The three register commands differ only in what they return: the amount, the
                    // count, or both.
                    readRegister(data, objects, true, false);
                    break;
                case DirectIOConsts.DIO_GET_OPER_REGISTER:
                    readRegister(data, objects, false, true);
                    break;
                case DirectIOConsts.DIO_GET_REGISTER:
                    readRegister(data, objects, true, true);
                    break;
                case DirectIOConsts.DIO_READ_CASHIER_NAME:
                    DirectIOUtils.checkObjectLength(objects, 1);
                    objects[0] = cashierName;
                    break;
                case DirectIOConsts.DIO_WRITE_CASHIER_NAME:
                    // Stored for the next beginFiscalReceipt; an empty text stops the cashier tag
                    // from being written.
                    cashierName = text(objects);
                    break;
                case DirectIOConsts.DIO_CUT_PAPER:
                    fptr.checkResult(fptr.getFptr().PartialCut());
                    break;
                case DirectIOConsts.DIO_WRITE_FISCAL_PROPERTY:
                    // Written straight to the driver at once, unlike the NEW variant, which goes
                    // through the receipt.
                    fptr.writeFiscalProperty(fiscalProperty(data, objects, false));
                    break;
                case DirectIOConsts.DIO_WRITE_FISCAL_PROPERTY_NEW:
                    receipt.printFiscalProperty(new FiscalPropertyItem(fiscalProperty(data, objects, false)));
                    break;
                case DirectIOConsts.DIO_WRITE_USER_PROPERTY:
                    receipt.printFiscalProperty(new FiscalPropertyItem(fiscalProperty(data, objects, true)));
                    break;
                case DirectIOConsts.DIO_ADD_POSITION_FISCAL_PROPERTY:
                    // Waits in positionProperties for the next position call that takes them.
                    positionProperties.add(fiscalProperty(data, objects, false));
                    break;
                case DirectIOConsts.DIO_ADD_COMPLEX_POSITION_FISCAL_PROPERTY:
                    DirectIOUtils.checkObjectNotNull(objects);
                    for (Object property : objects) {
                        // Each element must already be a FiscalProperty. Anything else throws
                        // ClassCastException, which reaches the caller as JPOS_E_FAILURE, and the
                        // elements before it stay added.
                        positionProperties.add((FiscalProperty) property);
                    }
                    break;
                case DirectIOConsts.DIO_WRITE_COMPLEX_FISCAL_PROPERTY:
                    DirectIOUtils.checkObjectNotNull(objects);
                    for (Object property : objects) {
                        // Same cast rule, but each property is passed to the receipt at once
                        // instead of waiting for a position.
                        receipt.printFiscalProperty(new FiscalPropertyItem((FiscalProperty) property));
                    }
                    break;
                case DirectIOConsts.DIO_PRINT_COMPLEX_DATA:
                    printComplexData(objects);
                    break;
                case DirectIOConsts.DIO_SET_NO_PRINT_CHECK:
                    DirectIOUtils.checkDataLength(data, 1);
                    // Changes the configuration for the rest of this session; the next open reads
                    // the setting again.
                    properties.noPrintCheck = data[0] != 0;
                    break;
                case DirectIOConsts.DIO_PRINT_RECEIPT_BY_NUMBER:
                    DirectIOUtils.checkDataLength(data, 1);
                    printCopy(data[0]);
                    break;
                case DirectIOConsts.DIO_PRINT_COPY:
                    // Copies the last document, whose number the driver reports after
                    // getRegister(51).
                    fptr.getRegister(51);
                    printCopy(fptr.getFptr().get_DocNumber());
                    break;
                case DirectIOConsts.DIO_PRINT_HEADER:
                    cliche.printHeader();
                    break;
                case DirectIOConsts.DIO_PRINT_FOOTER:
                    cliche.printFooter();
                    break;
                case DirectIOConsts.DIO_GET_GET_LAST_DRIVER_ERROR:
                    DirectIOUtils.checkDataLength(data, 1);
                    DirectIOUtils.checkObjectLength(objects, 1);
                    // Both values describe the driver's last call, which is whatever device call
                    // came before this directIO.
                    data[0] = fptr.getFptr().get_ResultCode();
                    objects[0] = fptr.getFptr().get_ResultDescription();
                    break;
                case DirectIOConsts.DIO_GET_ECR_INFO:
                    DirectIOUtils.checkObjectLength(objects, 2);
                    objects[0] = Utils.modelName(fptr.getFptr().get_Model());
                    objects[1] = fptr.getFptr().get_SerialNumber();
                    break;
                case DirectIOConsts.DIO_GET_FN_INFO:
                case DirectIOConsts.DIO_GET_FN_INFO_NEW:
                    DirectIOUtils.checkObjectLength(objects, 3);
                    // The two FN info commands return the same three values in the same slots.
                    objects[0] = fptr.getFptr().get_FNNumber();
                    objects[1] = fptr.getFptr().get_RegistrationNumber();
                    objects[2] = fptr.getFptr().get_INN();
                    break;
                case DirectIOConsts.DIO_GET_DOCUMENT_INFO:
                    DirectIOUtils.checkDataLength(data, 1);
                    DirectIOUtils.checkObjectLength(objects, 1);
                    // objects[0] receives a DocumentInfo object, not text.
                    objects[0] = documentInfo(data[0]);
                    break;
                case DirectIOConsts.DIO_GET_LAST_DOCUMENT_INFO:
                case DirectIOConsts.DIO_GET_LAST_DOCUMENT_INFO_EX:
                    DirectIOUtils.checkObjectLength(objects, 1);
                    fptr.getRegister(51);
                    objects[0] = documentInfo(fptr.getFptr().get_DocNumber());
                    break;
                case DirectIOConsts.DIO_GET_OFD_TICKET:
                    // The three FN queries differ only in the command byte given to withNumber.
                    objects[0] = fnCommand(0x41, data, objects);
                    break;
                case DirectIOConsts.DIO_GET_OFD_TICKETS_LIST:
                    objects[0] = fnCommand(0x42, data, objects);
                    break;
                case DirectIOConsts.DIO_GET_REG_ATTRIBUTE:
                    objects[0] = fnCommand(0x44, data, objects);
                    break;
                case DirectIOConsts.DIO_READ_DATE_TIME:
                    readDateTime(data);
                    break;
                case DirectIOConsts.DIO_WRITE_DATE_TIME:
                    DirectIOUtils.checkDataLength(data, 6);
                    // data holds day, month, year, hour, minute and second, as readDateTime fills
                    // it, and the month is shifted back to Calendar's zero-based form.
                    // GregorianCalendar is lenient by default, so month 13 rolls into the next
                    // year.
                    writeDateTime(new GregorianCalendar(data[2], data[1] - 1, data[0], data[3], data[4], data[5]).getTime());
                    break;
                case DirectIOConsts.DIO_READ_STRING_PARAMETER:
                    DirectIOUtils.checkDataLength(data, 1);
                    DirectIOUtils.checkObjectLength(objects, 1);
                    // The purpose code in data[0] selects which caption the driver returns into
                    // objects[0].
                    fptr.checkResult(fptr.getFptr().put_CaptionPurpose(data[0]));
                    fptr.checkResult(fptr.getFptr().GetCaption());
                    objects[0] = fptr.getFptr().get_Caption();
                    break;
                case DirectIOConsts.DIO_READ_NUMBER_PARAMETER:
                    DirectIOUtils.checkDataLength(data, 2);
                    fptr.checkResult(fptr.getFptr().put_ValuePurpose(data[0]));
                    fptr.checkResult(fptr.getFptr().GetValue());
                    data[1] = (int) fptr.getFptr().get_Value();
                    break;
                case DirectIOConsts.DIO_SET_TOBACCO_MARKING:
                case DirectIOConsts.DIO_SET_MEDICINES_MARKING:
                case DirectIOConsts.DIO_SET_FURS_MARKING:
                    // The three marking commands store the code the same way, as a TAG_MARKING
                    // string property waiting for the next position.
                    positionProperties.add(new FiscalProperty(TAG_MARKING, FISCAL_PROPERTY_TYPE_STRING, text(objects)));
                    break;
                case DirectIOConsts.DIO_OPEN_SHIFT:
                    // The mode is set before the session is opened.
                    fptr.setMode(1);
                    fptr.checkResult(fptr.getFptr().OpenSession());
                    break;
                case DirectIOConsts.DIO_SET_RECEIPT_TAX_SUM:
                    DirectIOUtils.checkDataLength(data, 1);
                    // data[0] selects the tax, and the text in objects[0] must parse as a long; a
                    // non-numeric text gives JPOS_E_FAILURE.
                    receipt.printRecVat(data[0], Long.parseLong(text(objects)));
                    break;
                case DirectIOConsts.DIO_SET_POSITION_TAX_SUM:
                    // Needs no data array and passes the parsed sum to receipt.printVatSum.
                    receipt.printVatSum(Long.parseLong(text(objects)));
                    break;
                case DirectIOConsts.DIO_GET_TAX_SUMS:
                    DirectIOUtils.checkObjectLength(objects, 6);
                    // Tax numbers 1 to 6 land in objects[0] to objects[5], each read with
                    // put_TaxNumber and then GetTaxSum.
                    for (int taxNumber = 1; taxNumber <= 6; taxNumber++) {
                        fptr.checkResult(fptr.getFptr().put_TaxNumber(taxNumber));
                        fptr.checkResult(fptr.getFptr().GetTaxSum());
                        objects[taxNumber - 1] = String.valueOf(currency(fptr.getFptr().get_Summ()));
                    }
                    break;
                case DirectIOConsts.DIO_GET_NATIVE_INTERFACE:
                    DirectIOUtils.checkObjectLength(objects, 1);
                    // Gives the caller the raw driver object; calls made on it bypass this
                    // service's state tracking.
                    objects[0] = fptr.getFptr();
                    break;
                default:
                    // Unknown command codes fail with JPOS_E_ILLEGAL.
                    throw new JposException(JPOS_E_ILLEGAL);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        logger.debug("directIO = OK");
    }
}
