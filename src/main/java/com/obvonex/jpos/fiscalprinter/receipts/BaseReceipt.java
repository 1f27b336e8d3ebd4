/*
 * Provides the shared state machine and printer helpers for receipt kinds that drive a
 * FiscalPrinterImpl, and rejects with JPOS_E_ILLEGAL every receipt operation a subclass does not
 * override. Subclasses move the JavaPOS printer state on from FPTR_PS_MONITOR with setState and
 * guard their calls with checkState. Their endFiscalReceipt can use the cancelled flag to choose
 * between closing and cancelling the document. closeAndCheck is the common close path: it compares
 * the document number before and after the close to decide whether a driver error still left the
 * receipt closed. It records paper trouble in a static flag that all receipts share, and text
 * output goes to printText with the configured font and newlines removed.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Discount;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;
import com.obvonex.jpos.fiscalprinter.receipts.items.PrintBarcodeItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import jpos.JposException;

import org.apache.log4j.Logger;

import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING;
import static jpos.FiscalPrinterConst.FPTR_PS_MONITOR;
import static jpos.FiscalPrinterConst.JPOS_EFPTR_BAD_ITEM_AMOUNT;
import static jpos.FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE;
import static jpos.JposConst.JPOS_E_EXTENDED;
import static jpos.JposConst.JPOS_E_ILLEGAL;

public abstract class BaseReceipt implements Receipt {

	/**
	 * Registered under FiscalPrinterService's class name, so receipt errors are logged under that
	 * service's logger.
	 */
	private static Logger logger = Logger.getLogger(FiscalPrinterService.class);
	private boolean isCanceled = false;
	private boolean isOpened = false;
	private FiscalPrinterImpl fptr = null;
	/**
	 * Starts at FPTR_PS_MONITOR, the state the subclasses' beginFiscalReceipt checks for, so a new
	 * instance can be opened at once.
	 */
	private int state = FPTR_PS_MONITOR;
	private Properties properties;
	/**
	 * Static, so every receipt instance shares it; it holds the outcome of the most recent
	 * closeAndCheck and is read and reset through the static accessors below.
	 */
	private static boolean wasPaperError = false;

	public BaseReceipt(Properties properties, FiscalPrinterImpl fptr) {
		this.fptr = fptr;
		this.properties = properties;
	}

	protected FiscalPrinterImpl fptr() {
		return fptr;
	}
	
	/**
	 * Every driver return code in the receipts passes through here, so a DriverException from
	 * FiscalPrinterImpl.checkResult propagates to the caller.
	 */
	protected void checkResult(int rc) throws DriverException {
		fptr().checkResult(rc);
	}

	public static void setPaperErrorFlag(boolean value) {
		wasPaperError = value;
	}

	public static boolean wasPaperError() {
		return wasPaperError;
	}

	/**
	 * Refreshes register 51 and then reads the current document number; returns -1 when the
	 * register read fails, so if it fails both before and after a close, -1 is not equal to 0 and
	 * closeAndCheck rethrows.
	 */
	private int getCheckNumber() throws DriverException {
		try {
			fptr().getRegister(51);
		} catch (DriverException e) {
			return -1;
		}
		return fptr().getFptr().get_DocNumber();
	}

	/**
	 * Closes the open receipt and sets wasPaperError when paper is missing or the cover is open.
	 * With properties.checkReceiptClosed set, a driver error from CloseCheck or GetCurrentStatus
	 * is swallowed only when the document number moved on by exactly one: 41 before and 42 after
	 * counts as closed, while 41 and 41 rethrows the error.
	 */
	protected void closeAndCheck() throws DriverException {
		// Cleared first so the flag only reflects this close.
		wasPaperError = false;
		if (properties.checkReceiptClosed) {
			// Taken before CloseCheck so the catch block has a number to compare against.
			int oldRecNumber = getCheckNumber();
			try {
				checkResult(fptr().getFptr().CloseCheck());
				checkResult(fptr().getFptr().GetCurrentStatus());
				if (!fptr.getFptr().get_CheckPaperPresent() ||
					fptr.getFptr().get_CoverOpened()) {
						wasPaperError = true;
				}
			} catch (DriverException e) {
				if (getCheckNumber() != oldRecNumber + 1) {
					throw e;
				}
				// The document number has advanced, so the receipt was closed; ignore the error
				checkResult(fptr().getFptr().GetCurrentMode());
				if (fptr.getFptr().get_OutOfPaper()) {
					wasPaperError = true;
				}
			}
		} else {
				// A failed close raises the driver error; the paper flag stays false.
				checkResult(fptr().getFptr().CloseCheck());
		}
	}

	@Override
	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
	}

	/**
	 * Passes if the current state equals any listed value and stops at the first match; an empty
	 * array always throws JPOS_EFPTR_WRONG_STATE. The message reports the current state, not the
	 * expected ones.
	 */
	@Override
	public void checkState(int [] state) throws Exception
	{
		boolean result = false;
		for(int i = 0; i < state.length; i++) {
			if(this.state == state[i]) {
				result = true;
				break;
			}
		}
		if (!result) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "Wrong printer state(" + this.state + ")");
		}
	}

	@Override
	public void checkState(int state) throws Exception
	{
		if (this.state != state) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "Wrong printer state(" + this.state + ")");
		}
	}

	/**
	 * Selects register 20, reads it, and rounds its double value half-up to two places, so 150.5
	 * becomes 150.50; checkSubtotal compares against this value.
	 */
	@Override
	public BigDecimal receiptSum() throws Exception {
		checkResult(fptr().getFptr().put_RegisterNumber(20));
		checkResult(fptr().getFptr().GetRegister());
		return new BigDecimal(fptr().getFptr().get_Summ()).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * compareTo ignores scale, so 10.5 equals 10.50. On a mismatch the receipt moves to
	 * FPTR_PS_FISCAL_RECEIPT_ENDING and is marked cancelled before the throw, so the correction
	 * receipts' endFiscalReceipt then cancels the document instead of closing it.
	 */
	@Override
	public void checkSubtotal(BigDecimal amount) throws Exception {
		BigDecimal sum = receiptSum();
		amount = amount.setScale(2, RoundingMode.HALF_UP);
		if( amount.compareTo(sum) != 0) {
			setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
			setCancelled(true);
			logger.error(String.format("Invalid subtotal %s != %s",
					Utils.getDecimalFormat(2, true).format(amount.doubleValue()),
					Utils.getDecimalFormat(2, true).format(sum.doubleValue())
			));
			throw new JposException(JPOS_EFPTR_BAD_ITEM_AMOUNT);
		}
	}

	@Override
	public boolean isPayed() throws Exception {
		return false;
	}

	/**
	 * Prints a pre- or post-line. Empty strings are skipped, and any exception, including one from
	 * a null argument, is swallowed, so an optional line never aborts item printing.
	 */
	void printLine(String str) {
		try {
			if (str.equals("")) {
				return;
			}
			fptr.printText(str, 2, 0, this.properties.font);
		} catch (Exception e) {
			;
		}
	}
	
	@Override
	public boolean isOpened() {
		return isOpened;
	}
	
	void setOpened(boolean opened) {
		isOpened = opened;
	}

	@Override
	public boolean isCancelled() {
		return isCanceled;
	}

	void setCancelled(boolean cancelled) {
		isCanceled = cancelled;
	}

	/**
	 * Shared body for every receipt operation a receipt kind leaves unimplemented.
	 */
	void notSupported() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Receipt method is not supported");
	}

	/**
	 * The void of an item adjustment: the adjustment negated and flagged voided, so a position's
	 * adjustment sum counts it back. Null for an unknown adjustment type.
	 */
	Discount voidedAdjustment(int adjustmentType, long amount, String preLine, String postLine, String description) {
		switch (adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
			case FPTR_AT_AMOUNT_SURCHARGE:
				return new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).negate(),
						adjustmentType, true, preLine, postLine, description);
			case FPTR_AT_PERCENTAGE_DISCOUNT:
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				// The percentage is negated and then divided twice by Utils.BD_100 with no
				// MathContext; BigDecimal.divide throws ArithmeticException when a quotient has no
				// exact decimal form.
				return new Discount(new BigDecimal(-amount).divide(Utils.BD_100).divide(Utils.BD_100),
						adjustmentType, true, preLine, postLine, description);
			default:
				// Callers must handle null for any other adjustment type.
				return null;
		}
	}

	/**
	 * Empty, so non-fiscal sections are accepted with no printer calls.
	 */
	@Override
	public void beginNonFiscal() throws Exception {
	}

	@Override
	public void endNonFiscal() throws Exception {
	}

	@Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		notSupported();
	}

	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItem(
			String description,
			long price,
			int quantity,
			int vatInfo,
            long unitPrice,
			String unitOfMeasure,
			String preLine,
			String postLine,
			List<FiscalProperty> properties)
			throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecMessage(String message) throws Exception {
		// Newlines are removed, so a multi-line message reaches printText as one string.
		fptr().printText(message.replace("\n", ""), 2, 0, this.properties.font);
	}

	@Override
	public void printRecNotPaid(String description, long amount) throws Exception {
		notSupported();
	}

	@Override
	public void printRecRefund(String description, long amount, int vatInfo, String preLine,
			String postLine, List<FiscalProperty> properties) throws Exception {
		notSupported();
	}
	
	@Override
	public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
		notSupported();
	}


	@Override
	public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
		notSupported();
	}

	/**
	 * Only marks the receipt cancelled and moves it to FPTR_PS_FISCAL_RECEIPT_ENDING; in the
	 * correction receipts, the cancel on the printer happens later in endFiscalReceipt. The
	 * description is printed only when it is non-empty.
	 */
	@Override
	public void printRecVoid(String description) throws Exception {
		setCancelled(true);
		if (!description.isEmpty()) {
			fptr().printText(description.replace("\n", ""),
					2, 0, this.properties.font);
		}
		setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
	}

	@Override
	public void printRecVoidItem(String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecCash(long amount) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemFuel(String description, long price, int quantity, int vatInfo, long unitPrice, String unitOfMeasure, long specialTax, String specialTaxName) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemFuelVoid(String description, long price, int vatInfo, long specialTax) throws Exception {
		notSupported();
	}

	@Override
	public void printRecPackageAdjustment(int type, String description, String vatAdjustment) throws Exception {
		notSupported();
    }

	@Override
	public void printRecPackageAdjustVoid(int adjustmentType, String vatAdjustment) throws Exception {
		notSupported();
	}

	@Override
	public void printRecRefundVoid(String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecSubtotalAdjustVoid(int adjustmentType, long amount) throws Exception {
		notSupported();
	}

	@Override
	public void printRecTaxID(String taxID) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitOfMeasure, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitOfMeasure, String preLine, String postLine, List<FiscalProperty> properties) throws Exception {
		notSupported();
	}

	@Override
	public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitOfMeasure, String preLine, String postLine) throws Exception {
		notSupported();
	}

	/**
	 * The station argument is not used; the text is printed like printRecMessage.
	 */
	@Override
	public void printNormal(int station, String data) throws Exception {
		fptr().printText(data.replace("\n", ""), 2, 0, this.properties.font);
	}

	@Override
	public void printBarcode(PrintBarcodeItem barcode) throws Exception {
		barcode.print(fptr());
	}

	/**
	 * No-op in this class.
	 */
	@Override
	public void updatePrintFlag(boolean flag) {}

	/**
	 * A negative font falls back to properties.font; any other value is passed on as given,
	 * together with the width, height and brightness options.
	 */
	@Override
	public void printRecMessage(String message, boolean isDoubleWidth, boolean isDoubleHeight, int brightness, int font) throws Exception {
		fptr.printText(message.replace("\n", ""), 2, 0, font < 0 ? this.properties.font : font, isDoubleWidth, isDoubleHeight, brightness);
	}

	@Override
	public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
		notSupported();
	}

	@Override
	public void printVatSum(long vatSum) throws Exception {
		notSupported();
	}

	@Override
	public void printRecVat(int vatInfo, long amount) throws Exception {
		notSupported();
	}
}
