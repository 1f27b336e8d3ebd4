/*
 * Drives a fiscal printer through a refund receipt. beginFiscalReceipt cancels any open check and
 * opens a new one, and the refund and storno methods register positions. printRecTotal records
 * tenders until they cover the receipt sum, and endFiscalReceipt sends them and closes or cancels
 * the check. Item and subtotal adjustments are queued rather than sent: the item queue is netted
 * into one discount before the next position, subtotal or total, and the subtotal queue at
 * subtotal or total. Each method checks the receipt state first, so calls must follow the order
 * monitor, receipt, total, ending.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Discount;

import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import jpos.JposException;

import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL;
import static jpos.FiscalPrinterConst.FPTR_PS_MONITOR;
import static jpos.JposConst.JPOS_E_ILLEGAL;

/**
 * Чек возврата продажи.
 */
public class RefundReceipt extends BaseReceipt {

	/**
	 * Number of tender slots; payments is indexed by the type number that printRecTotal looks up
	 * from the description.
	 */
	private static final int PAYMENT_COUNT = 4;

	/**
	 * Tendered amounts per type, in the raw long currency units callers pass; converted with
	 * amountDecimalPlaces only when compared or sent to the printer.
	 */
	private long[] payments = new long[PAYMENT_COUNT];

	/**
	 * Item adjustments waiting for printPositionAppendix; amounts are held as currency values and
	 * percentages as fractions, so 1050 becomes 0.105.
	 */
	private Vector<Discount> positionDiscounts = new Vector<Discount>();

	/**
	 * Subtotal adjustments waiting for printSubtotalAppendix, stored in the same form as
	 * positionDiscounts.
	 */
	private Vector<Discount> subtotalDiscounts = new Vector<Discount>();

	/**
	 * Sum of the most recent position, set by each refund or storno method; percentage item
	 * adjustments are taken of this value.
	 */
	private BigDecimal lastPositionSum = BigDecimal.ZERO;

	private Properties properties;

	public RefundReceipt(FiscalPrinterImpl fptr, Properties properties) {
		super(properties, fptr);
		this.properties = properties;
	}

	/**
	 * Adds all slots as long; a receipt with no tenders gives 0.
	 */
	private long payments() {
		long rez = 0;
		for (long mPayment : payments) {
			rez += mPayment;
		}
		return rez;
	}

	@Override
	public boolean isPayed() throws Exception {
		// True once converted tenders reach or exceed the receipt sum, so overpayment also counts
		// as paid.
		return Utils.currencyToBigDecimal(payments(),properties.amountDecimalPlaces).compareTo(receiptSum()) >= 0;
	}

	// сумма оплаты указанного типа
	private void addPayment(int payType, long amount) {
		// This adds to the amount for the type, so a second tender of the same type adds to the
		// first. payType must be in the range 0..3.
		payments[payType] += amount;
	}

	/**
	 * Nets all queued subtotal adjustments into one signed value: discounts add, surcharges
	 * subtract, and percentages multiply receiptSum() at flush time. Example: receiptSum 500 with
	 * a 10% discount (0.1) and a 20 surcharge gives 50 - 20 = 30. A net of zero sends nothing, and
	 * the queue is cleared either way so no entry is applied twice.
	 */
	private void printSubtotalAppendix() throws Exception {
		// выведем все скидки
		BigDecimal discountSum = BigDecimal.ZERO;
		for (Discount d : subtotalDiscounts) {
			switch (d.getDiscountType()) {
				case FPTR_AT_AMOUNT_DISCOUNT:
					discountSum = discountSum.add(d.getDiscount());
					break;
				case FPTR_AT_AMOUNT_SURCHARGE:
					discountSum = discountSum.subtract(d.getDiscount());
					break;
				case FPTR_AT_PERCENTAGE_DISCOUNT:
					discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
					break;
				case FPTR_AT_PERCENTAGE_SURCHARGE:
					discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
					break;
			}
		}

		if (discountSum.compareTo(BigDecimal.ZERO) != 0) { // что-то накопилось выведем
			// The signed net goes to discountCheck, so a net surcharge is passed as a negative
			// amount.
			fptr().discountCheck(0, discountSum.doubleValue());
		}
		subtotalDiscounts.clear();
	}

	/**
	 * Same netting as printSubtotalAppendix, but percentages are taken of lastPositionSum and the
	 * net goes to discount. Example: lastPositionSum 200 with a 10% discount and a 5 surcharge
	 * gives 20 - 5 = 15, sent as 15.0, after which lastPositionSum becomes 185.
	 */
	private void printPositionAppendix() throws Exception {
		// выведем все скидки
		BigDecimal discountSum = BigDecimal.ZERO;
		for (Discount d : positionDiscounts) {

			switch (d.getDiscountType()) {
				case FPTR_AT_AMOUNT_DISCOUNT:
					discountSum = discountSum.add(d.getDiscount());
					break;
				case FPTR_AT_AMOUNT_SURCHARGE:
					discountSum = discountSum.subtract(d.getDiscount());
					break;
				case FPTR_AT_PERCENTAGE_DISCOUNT:
					discountSum = discountSum.add(lastPositionSum.multiply(d.getDiscount()));
					break;
				case FPTR_AT_PERCENTAGE_SURCHARGE:
					discountSum = discountSum.subtract(lastPositionSum.multiply(d.getDiscount()));
					break;
			}
		}
		if (discountSum.compareTo(BigDecimal.ZERO) != 0) { // что-то накопилось выведем
			fptr().discount(0, discountSum.doubleValue());
		}
		positionDiscounts.clear();
		// Lowering lastPositionSum by the applied net means a percentage adjustment queued later
		// against the same position is taken of the already adjusted sum.
		lastPositionSum = lastPositionSum.subtract(discountSum);
	}

	@Override
	public int type() {
		return 4;
	}

	@Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		// Only allowed from monitor state; a check left open on the printer is cancelled before
		// the refund check is opened.
		checkState(FPTR_PS_MONITOR);
		fptr().cancelCheck(false); // отмена чека, если есть
		setCancelled(false);
		setOpened(true);
		fptr().openFiscalCheck(2, true);
		setState(FPTR_PS_FISCAL_RECEIPT);
		// Tenders and both adjustment queues are reset for the new receipt.
		payments = new long[PAYMENT_COUNT];
		positionDiscounts.clear();
		subtotalDiscounts.clear();
	}

	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {
		// Accepts total state as well as ending state.
		checkState(new int[]{FPTR_PS_FISCAL_RECEIPT_ENDING, FPTR_PS_FISCAL_RECEIPT_TOTAL});
		if (!isCancelled()) {
			// All four slots are sent, including those still zero, before the check is closed.
			for (int i = 0; i < payments.length; i++) {
				fptr().payment(i, Utils.currencyToBigDecimal(payments[i],properties.amountDecimalPlaces).doubleValue());
			}
			checkResult(fptr().getFptr().CloseCheck());
		} else {
			// A cancelled receipt discards the tenders and clears the flag; both branches then
			// return to monitor state, which is reached only if the printer calls before it return
			// normally.
			checkResult(fptr().getFptr().CancelCheck());
			setCancelled(false);
		}
		setState(FPTR_PS_MONITOR);
	}

	@Override
	public void printRecRefund(String description, long amount, int vatInfo, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
		// Pending item adjustments belong to the previous position, so they are flushed before
		// this position replaces lastPositionSum.
		printPositionAppendix();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		checkResult(fptr().getFptr().put_Department(vatInfo));
		checkResult(fptr().getFptr().put_TextWrap(2));
		checkResult(fptr().getFptr().put_Name(description));
		// Registered as one unit at the full converted amount, which also becomes lastPositionSum.
		checkResult(fptr().getFptr().put_Quantity(1));
		checkResult(fptr().getFptr().put_Price(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue()));
		checkResult(fptr().getFptr().put_EnableCheckSumm(false));
		checkResult(fptr().getFptr().Return());
		lastPositionSum = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
		printLine(postLine);
	}

	@Override
	public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount,
	                               String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception
	{
		printPositionAppendix();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		// Quantity 0 is taken as one unit; otherwise thousandths are converted, so 1500 becomes
		// 1.5.
		BigDecimal quan = BigDecimal.ZERO;
		BigDecimal sum = BigDecimal.ZERO;
		// количество передаётся в тысячных долях
		if(quantity == 0) {
			quan = BigDecimal.ONE;
		}else{
			quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
		}
		checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
		// With a unit price, the printer gets that price and the position sum is quantity times
		// unit. Otherwise the total is divided back into a unit price: a converted amount of 300
		// with quantity 1.5 gives price 200, and lastPositionSum is 300.
		if(unitAmount > 0) {
			BigDecimal u = Utils.currencyToBigDecimal(unitAmount,properties.amountDecimalPlaces);
			sum = quan.multiply(u);
			checkResult(fptr().getFptr().put_Price(u.doubleValue()));
		} else {
			BigDecimal a = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
			sum = a;
			// The 4 passed to divide is the rounding mode (HALF_UP), so the quotient keeps the
			// scale of the converted amount rather than having four decimal places.
			checkResult(fptr().getFptr().put_Price(a.divide(quan, 4).doubleValue()));
		}
		checkResult(fptr().getFptr().put_Department(vatInfo));
		checkResult(fptr().getFptr().put_TextWrap(2));
		checkResult(fptr().getFptr().put_Name(description));
		checkResult(fptr().getFptr().Return());
		lastPositionSum = sum;
		printLine(postLine);
	}

	@Override
	public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount,
	                                   String unitName, String preLine, String postLine) throws Exception
	{
		printPositionAppendix();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		BigDecimal quan = BigDecimal.ZERO;
		BigDecimal sum = BigDecimal.ZERO;
		if(quantity == 0){
			quan = BigDecimal.ONE;
		} else {
			quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
		}
		// The sum is derived as in printRecItemRefund, but the price sent is always sum divided by
		// quantity; unit 120 with quantity 2.5 gives sum 300 and price 120.
		if(unitAmount > 0) {
			sum = quan.multiply(Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces));
		} else {
			sum = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
		}
		checkResult(fptr().getFptr().put_Department(vatInfo));
		checkResult(fptr().getFptr().put_TextWrap(2));
		checkResult(fptr().getFptr().put_Name(description));
		checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
		checkResult(fptr().getFptr().put_Price(sum.divide(quan, 4).doubleValue()));
		// Storno takes a position off the receipt instead of registering one; lastPositionSum
		// still takes the voided sum.
		checkResult(fptr().getFptr().Storno());
		lastPositionSum = sum;
		printLine(postLine);
	}

	@Override
	public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
		// Both queues are flushed before the optional checkSubtotal runs, so the printer has
		// applied every queued adjustment by then.
		printPositionAppendix();
		printSubtotalAppendix();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		BigDecimal subtotal = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
		if (properties.checkSubtotal) {
			checkSubtotal(subtotal);
		}
		fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)),
				2, 2, properties.font);
		printLine(postLine);
	}

	@Override
	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		// A zero adjustment is ignored after the state check, printing neither preLine nor
		// postLine.
		if (amount==0) {
			return;
		}
		printLine(preLine);
		if (!description.isEmpty()) {
			fptr().printText(description, 2, 0, properties.font);
		}

		// Subtotal adjustments are printed as a text line at once, while their value is only
		// queued.
		String discount = " СКИДКА";
		String charge = " НАДБАВКА"; // надбавка
		// процентные значения передаются в сотых долях процента
		switch(adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
				String sum = '='+ Utils.getDecimalFormat(2, true).format(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue());
				fptr().printText(Utils.stretch(discount, sum, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
				subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces),adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_AMOUNT_SURCHARGE:
				String sum1 = '='+ Utils.getDecimalFormat(2, true).format(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue());
				fptr().printText(Utils.stretch(charge, sum1, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
				subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_DISCOUNT:
				// amount 1050 prints as =10.50% and is stored as 0.105.
				String percent = '='+ Utils.getDecimalFormat(2, true).format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
				fptr().printText(Utils.stretch(discount, percent, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
				subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100),adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				String percent1 = '='+ Utils.getDecimalFormat(2, true).format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
				fptr().printText(Utils.stretch(charge, percent1, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
				subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			default:
				// An unknown type throws after preLine and the description have already been
				// printed.
				throw new JposException(JPOS_E_ILLEGAL);
		}

		printLine(postLine);
	}

	@Override
	public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (amount == 0) {
			return;
		}
		printLine(preLine);
		if (!description.isEmpty()) {
			fptr().printText(description, 2, 0, properties.font);
		}
		// Only the description is printed here; the value waits in positionDiscounts until
		// printPositionAppendix nets it against the current position.
		switch(adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
			case FPTR_AT_AMOUNT_SURCHARGE:
				positionDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_DISCOUNT:
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				positionDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}

		printLine(postLine);
	}

	@Override
	public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
		// Item and subtotal adjustments are printed before the payment is recorded.
		printPositionAppendix();
		printSubtotalAppendix();
		// Flushing happens before the state check; total state is accepted so tenders can be added
		// over several calls.
		checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});
		printLine(preLine);
		// Tenders of the same type accumulate; once they cover the receipt sum the state moves to
		// ending, otherwise it stays in total awaiting more.
		addPayment(properties.paymentTypes.get(description), payment);
		if (isPayed()) {
			setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
		} else {
			setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
		}
		printLine(postLine);
	}

	@Override
	public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		// The printer's pending charge or discount is reset before the reversing entry is queued;
		// a null from voidedAdjustment queues nothing.
		checkResult(fptr().getFptr().ResetChargeDiscount());
		printLine(preLine);
		// The adjustment is queued negated, so it cancels the voided one at the next flush.
		Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
		if (voided != null)
			positionDiscounts.add(voided);
		printLine(postLine);
	}

	@Override
	public void printRecRefundVoid(String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		// Mirrors printRecRefund, but Storno takes the position back off the receipt.
		printPositionAppendix();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		checkResult(fptr().getFptr().put_Department(vatInfo));
		checkResult(fptr().getFptr().put_TextWrap(2));
		checkResult(fptr().getFptr().put_Name(description));
		checkResult(fptr().getFptr().put_Quantity(1));
		checkResult(fptr().getFptr().put_Price(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue()));
		checkResult(fptr().getFptr().Storno());
		lastPositionSum = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
		printLine(postLine);
	}
}
