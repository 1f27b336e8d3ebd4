/*
 * Runs one fiscal receipt on the printer and holds each sale item back until a later call, so that
 * item adjustments, a VAT sum or a void arriving after the item can still be folded into it before
 * it is registered. printRecItem and printRecItemVoid fill prevPosition, printRecItemAdjustment
 * and printVatSum add to it, and printPrevPosition sends it to the driver and clears it. Text,
 * barcode, subtotal, total and VAT calls flush the pending item first so the receipt keeps the
 * host's order. Subtotal adjustments and quantity-correction differences collect in two lists and
 * go out as one receipt discount through printSubtotalAppendix at total, VAT or end.
 * beginFiscalReceipt must be called first, from monitor state.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Discount;
import com.obvonex.jpos.fiscalprinter.receipts.entities.PositionNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;
import com.obvonex.jpos.fiscalprinter.receipts.items.OpenReceiptPrintItem;
import com.obvonex.jpos.fiscalprinter.receipts.items.PrintBarcodeItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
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

public class ReceiptBuyNewOrder extends BaseReceipt {

	/**
	 * Same settings object handed to the base class; read for decimal places, itemFormat,
	 * quantityCorrection, the payment type map and the print flags.
	 */
	Properties properties;
	/**
	 * Pending position, created on demand and reset to null once sent. A position that still has
	 * no price is never sent, so adjustments made before any item stay on it and are reused by the
	 * next printRecItem.
	 */
	PositionNewOrder prevPosition;
	/**
	 * Adjustments from printRecSubtotalAdjustment: amounts in currency, percentages as fractions
	 * (0.15 for 15%).
	 */
	Vector<Discount> subtotalDiscounts = new Vector<>();
	/**
	 * Rounding excess left by quantity correction, each a positive amount; calcSubtotalDiscount
	 * always adds these as discount.
	 */
	Vector<Discount> subtotalCorrectionDiscounts = new Vector<>();
	/**
	 * One step of the corrected quantity's last decimal place, kept at scale 3:
	 * roundingQuanDecimalPlaces 2 gives 0.010, 3 gives 0.001.
	 */
	private BigDecimal scaleDiff = null;

	public ReceiptBuyNewOrder(FiscalPrinterImpl fptr, Properties properties) {
		super(properties, fptr);
		this.properties = properties;
		scaleDiff = BigDecimal.ONE.divide(BigDecimal.TEN.pow(properties.roundingQuanDecimalPlaces), 3, RoundingMode.HALF_UP);
	}

	/**
	 * The remainder is read after loading register 20; exactly zero counts as fully paid, which
	 * decides printRecTotal's next state.
	 */
	@Override
	public boolean isPayed() throws Exception {
		fptr().getRegister(20);
		return new BigDecimal(fptr().getFptr().get_Remainder()).compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * Nets the subtotal adjustments into one figure: discounts add, surcharges subtract, and
	 * percentage ones scale receiptSum() by their fraction. Example: receiptSum 200.00 with a 5%
	 * discount (0.05) and a 3.00 amount surcharge gives 10.00 - 3.00 = 7.00, then any correction
	 * amounts are added. A negative result means surcharges outweigh discounts.
	 */
	BigDecimal calcSubtotalDiscount() throws Exception {
		BigDecimal discountSum = BigDecimal.ZERO;
		for (Discount d : subtotalDiscounts) {
			switch (d.getDiscountType()) {
				case FPTR_AT_AMOUNT_DISCOUNT:
					discountSum = discountSum.add(d.getDiscount());
					break;
				case FPTR_AT_AMOUNT_SURCHARGE:
					discountSum = discountSum.subtract(d.getDiscount()); // в данном случае знак "-"
					break;
				case FPTR_AT_PERCENTAGE_DISCOUNT:
					discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
					break;
				case FPTR_AT_PERCENTAGE_SURCHARGE:
					discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
					break;
			}
		}
		for (Discount d : subtotalCorrectionDiscounts) {
			discountSum = discountSum.add(d.getDiscount());
		}
		return discountSum;
	}

	/**
	 * Sends the netted subtotal adjustments as a single receipt discount and skips the call when
	 * they cancel to zero. Both lists are cleared so that later calls (printRecTotal runs once per
	 * payment, endFiscalReceipt and printRecVat run it again) don't apply them twice.
	 */
	void printSubtotalAppendix() throws Exception {
		BigDecimal discountSum = calcSubtotalDiscount();
		if (discountSum.compareTo(BigDecimal.ZERO) != 0) {
			fptr().discountCheck(0, discountSum.doubleValue());
		}

		subtotalDiscounts.clear();
		subtotalCorrectionDiscounts.clear();
	}

	/**
	 * Sends the pending position in a fixed order: pre-line, item tags, price and quantity, the
	 * sum and discount fields chosen by itemFormat, name, tax and unit type, then Registration or
	 * Storno, optional discount lines and the post-line. Nothing happens when no position is
	 * pending or it has no price.
	 */
	void printPrevPosition() throws Exception {
		if (prevPosition != null && prevPosition.getPrice() != null) {
			printLine(prevPosition.getPreLine());

			// Both set to 0 first so each position starts from 0 unless its own tag 1212 or 1214
			// sets them.
			checkResult(fptr().getFptr().put_PositionType(0));
			checkResult(fptr().getFptr().put_PositionPaymentType(0));
			// реквизиты 1212 и 1214 задают тип позиции и способ расчёта, остальные передаются как есть
			for (FiscalProperty p : prevPosition.getFiscalProperties()) {
				// Integer.parseInt throws on a non-numeric tag value, which stops the registration
				// before anything is registered.
				if (p.number == 1212) checkResult(fptr().getFptr().put_PositionType(Integer.parseInt(p.value)));
				else if (p.number == 1214) checkResult(fptr().getFptr().put_PositionPaymentType(Integer.parseInt(p.value)));
				else {
					fptr().addFiscalProperty(p.number, p.type, p.value);
				}
			}

			checkResult(fptr().getFptr().put_Price(prevPosition.getPrice().doubleValue()));
			checkResult(fptr().getFptr().put_Quantity(prevPosition.getQuantity().doubleValue()));

			// Fixed by printRecItem: with quantityCorrection it is price × quantity rounded to 2
			// places, otherwise the amount the caller gave.
			BigDecimal positionSum = prevPosition.getSum();
			BigDecimal discountSum = BigDecimal.ZERO;
			// Net item adjustment, discounts positive and surcharges negative; absDiscount keeps
			// each one's currency value for the printed lines. Example: price 50.00, quantity
			// 2.000 and a 10% discount (0.10) give absDiscount 10.00000.
			for (Discount d : prevPosition.getDiscounts()) {
				switch (d.getDiscountType()) {
					case FPTR_AT_AMOUNT_DISCOUNT:
						d.setAbsDiscount(d.getDiscount());
						discountSum = discountSum.add(d.getAbsDiscount());
						break;
					case FPTR_AT_AMOUNT_SURCHARGE:
						d.setAbsDiscount(d.getDiscount());
						discountSum = discountSum.subtract(d.getAbsDiscount());
						break;
					case FPTR_AT_PERCENTAGE_DISCOUNT:
						d.setAbsDiscount(prevPosition.getPrice()
								.multiply(prevPosition.getQuantity())
								.multiply(d.getDiscount()));
						discountSum = discountSum.add(d.getAbsDiscount());
						break;
					case FPTR_AT_PERCENTAGE_SURCHARGE:
						d.setAbsDiscount(prevPosition.getPrice()
								.multiply(prevPosition.getQuantity())
								.multiply(d.getDiscount()));
						discountSum = discountSum.subtract(d.getAbsDiscount());
						break;
				}
			}

			// itemFormat picks how the adjustment reaches the printer: 0 sends the gross sum with
			// Summ 0, 1 the discount per unit in Summ, 2 the sum with the discount already taken
			// off, 3 only the gross sum and leaves Summ unset, 4 the whole discount in Summ. Any
			// other value sets neither field.
			if (properties.itemFormat == 0) {
				checkResult(fptr().getFptr().put_Summ(0));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
			}

			else if (properties.itemFormat == 1) {
				// The int argument of this divide overload is a rounding mode, not a scale, so the
				// result keeps discountSum's scale. Example: 10.00000 over quantity 2.000 gives
				// 5.00000.
				checkResult(fptr().getFptr().put_Summ(discountSum.divide(prevPosition.getQuantity(), 3).doubleValue()));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
			}

			else if (properties.itemFormat == 2) {
				checkResult(fptr().getFptr().put_Summ(0));
				// Example: sum 100.00 with a net 10.00 discount sends 90.00.
				checkResult(fptr().getFptr().put_PositionSum(positionSum.subtract(discountSum).doubleValue()));
			}

			else if (properties.itemFormat == 3) {
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
			}

			else if (properties.itemFormat == 4) {
				checkResult(fptr().getFptr().put_Summ(discountSum.doubleValue()));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
			}

			checkResult(fptr().getFptr().put_Alignment(0));
			checkResult(fptr().getFptr().put_TextWrap(2));
			checkResult(fptr().getFptr().put_Name(prevPosition.getName()));

			checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, prevPosition.getVat())));
			checkResult(fptr().getFptr().put_TaxSum(prevPosition.getVatSum().doubleValue()));
			// Unit name "st" in any letter case sends quantity type 1; every other unit sends 0.
			if (prevPosition.getUnitName().toLowerCase().compareTo("st") == 0)
				checkResult(fptr().getFptr().put_PositionQuantityType(1));
			else checkResult(fptr().getFptr().put_PositionQuantityType(0));

			if (prevPosition.isVoided()) // отменённая позиция регистрируется сторно
				checkResult(fptr().getFptr().Storno());
			else checkResult(fptr().getFptr().Registration());

			// Discount lines print after the registration. Amount adjustments show their amount;
			// percentage ones show the percent, then "%=" and the value from absDiscount. Each is
			// joined with its description by Utils.stretch to the printer's character line length.
			if (properties.printDiscounts) {
				for (Discount d : prevPosition.getDiscounts()) {
					switch (d.getDiscountType()) {
						case FPTR_AT_AMOUNT_DISCOUNT:
						{
							String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
							fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
						}
						break;
						case FPTR_AT_AMOUNT_SURCHARGE:
						{
							String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
							fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
						}
						break;
						case FPTR_AT_PERCENTAGE_DISCOUNT:
						{
							String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
							String percent = Utils.getDecimalFormat(2, true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue()) + "%=" + sum;
							fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
						}
						break;
						case FPTR_AT_PERCENTAGE_SURCHARGE:
						{
							String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
							String percent = Utils.getDecimalFormat(2, true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue()) + "%=" + sum;
							fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
						}
						break;
					}
				}
			}

			printLine(prevPosition.getPostLine());
			prevPosition = null;
		}
	}

	@Override
	public int type() { return 102; }

	/**
	 * Allowed only from monitor state. Any receipt still open on the device is cancelled before
	 * the new one is opened, which is printed unless noPrintCheck is set.
	 */
	@Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		checkState(FPTR_PS_MONITOR);
		fptr().cancelCheck(false);
		setCancelled(false);
		setOpened(true);
		new OpenReceiptPrintItem(4, !properties.noPrintCheck).print(fptr());
		setState(FPTR_PS_FISCAL_RECEIPT);
		setPaperErrorFlag(false);
	}

	/**
	 * The pending item and then the subtotal adjustments are flushed before closing so both land
	 * in the receipt; a cancelled receipt is cancelled on the device instead. State returns to
	 * monitor either way unless a call throws.
	 */
	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {
		if (!isCancelled()) {
			printPrevPosition();
			printSubtotalAppendix();
			closeAndCheck();
		}
		else fptr().cancelCheck(false);
		setState(FPTR_PS_MONITOR);
	}

	/**
	 * Flushes the previous item, then fills the pending one. quantity is in thousandths (1500 is
	 * 1.500, 0 means 1). With unitPrice > 0 that is the price; otherwise the price is the amount
	 * over the quantity at the amount's scale, e.g. 10.00 over 3.000 gives 3.33.
	 */
	@Override
	public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (prevPosition == null) prevPosition = new PositionNewOrder();
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);
		prevPosition.setVoided(false);
		prevPosition.setFiscalProperties(new ArrayList<>(fiscalProperties));
		prevPosition.setUnitName(unitName);

		BigDecimal quan;
		if (quantity == 0)
			quan = BigDecimal.ONE;
		else quan = new BigDecimal(quantity).divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);

		BigDecimal sum;
		if (unitPrice > 0) {
			sum = Utils.currencyToBigDecimal(unitPrice, properties.amountDecimalPlaces);
			// If price × quantity falls short of the amount, the quantity is recomputed as amount
			// / price, rounded and raised one step by scaleDiff. Any excess, including one from
			// the caller's own quantity, is queued as a correction discount. Example with 2
			// quantity places: price 3.33, quantity 1, amount 10.00 gives quantity 3.00 + 0.01 =
			// 3.01.
			if (properties.quantityCorrection) {
				BigDecimal am = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0)
					quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
					// The excess uses the unrounded product: 3.33 × 3.01 = 10.0233, minus 10.00,
					// rounds to 0.02.
					BigDecimal discount = (sum.multiply(quan)).subtract(am);
					discount = discount.setScale(2, RoundingMode.HALF_UP);
					subtotalCorrectionDiscounts.add(new Discount(discount.abs(), 1, false, preLine, postLine, description));
				}
			}
		}
		else {
			BigDecimal p = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
			sum = p.divide(quan, RoundingMode.HALF_UP);
		}
		prevPosition.setPrice(sum);
		prevPosition.setQuantity(quan);

		// The corrected sum follows the raised quantity (10.02 in the example); the queued
		// correction brings the receipt back to the caller's amount.
		if (properties.quantityCorrection)
			prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
		else prevPosition.setSum(Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces));
	}

	/**
	 * Attaches an item adjustment to the pending position without flushing, so it applies to the
	 * item given last. Zero amounts are ignored, and an empty description gets a default Russian
	 * word for discount or surcharge. Percentages become fractions: amount 1500 turns into 0.15
	 * and is later applied to price × quantity.
	 */
	@Override
	public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (amount == 0)
			return;

		if (description.isEmpty())
			switch (adjustmentType) {
				case FPTR_AT_AMOUNT_DISCOUNT:
				case FPTR_AT_PERCENTAGE_DISCOUNT:
					description = "Скидка";
					break;
				case FPTR_AT_AMOUNT_SURCHARGE:
				case FPTR_AT_PERCENTAGE_SURCHARGE:
					description = "Наценка";
					break;
			}

		if (prevPosition == null) prevPosition = new PositionNewOrder();

		switch (adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
				prevPosition.addDiscountOperations(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_AMOUNT_SURCHARGE:
				prevPosition.addDiscountOperations(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_DISCOUNT:
				prevPosition.addDiscountOperations(new Discount((new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				prevPosition.addDiscountOperations(new Discount((new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	/**
	 * The host's subtotal already includes subtotal adjustments that the printer only receives at
	 * total, so they are added back before checkSubtotal compares. Example: a host subtotal of
	 * 90.00 with a pending 10.00 discount is checked as 100.00. A non-empty text is printed with
	 * the amount.
	 */
	@Override
	public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		BigDecimal subtotal = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
		if (properties.checkSubtotal)
			checkSubtotal(subtotal.add(calcSubtotalDiscount()));
		if (!text.isEmpty())
			fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)), 2, 2, properties.font);
		printLine(postLine);
	}

	/**
	 * Queues a subtotal adjustment rather than sending it; printSubtotalAppendix later sends the
	 * whole list as one discount. Percentages become fractions as in printRecItemAdjustment.
	 */
	@Override
	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (amount == 0)
			return;
		printLine(preLine);
		switch (adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
				subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_AMOUNT_SURCHARGE:
				subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_DISCOUNT:
				subtotalDiscounts.add(new Discount((new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				subtotalDiscounts.add(new Discount((new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
		printLine(postLine);
	}

	/**
	 * Can be called once per payment, since the state check accepts both receipt and total states.
	 * The payment type comes from paymentTypes by description, and a zero payment only re-checks
	 * whether the receipt is paid. Fully paid moves to the ending state; otherwise the total state
	 * waits for more payments.
	 */
	@Override
	public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
		printPrevPosition();
		printSubtotalAppendix();
		printLine(preLine);
		checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});
		if (payment != 0)
			fptr().payment(properties.paymentTypes.get(description), Utils.currencyToBigDecimal(payment, properties.amountDecimalPlaces).doubleValue());
		if (isPayed())
			setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
		else setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
		printLine(postLine);
	}

	/**
	 * Queues the reversal of an item, which printPrevPosition sends through Storno. Quantity and
	 * price follow printRecItem, but the quantity is divided exactly, without rounding. With
	 * quantityCorrection the same excess is recomputed and removed from the correction list so it
	 * no longer counts as discount. Fiscal properties are not set here.
	 */
	@Override
	public void printRecItemVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName, String preLine, String postLine) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (prevPosition == null) prevPosition = new PositionNewOrder();
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);
		prevPosition.setVoided(true);
		prevPosition.setUnitName(unitName);

		BigDecimal quan;
		if (quantity == 0)
			quan = BigDecimal.ONE;
		else quan = new BigDecimal(quantity).divide(new BigDecimal(1000));

		BigDecimal sum;
		if (unitAmount > 0) {
			BigDecimal u = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
			prevPosition.setPrice(u);
			sum = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
			if (properties.quantityCorrection) {
				BigDecimal am = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0)
					quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
					BigDecimal discount = (sum.multiply(quan)).subtract(am);
					discount = discount.setScale(2, RoundingMode.HALF_UP).abs();
					// убираем корректирующую скидку, добавленную при регистрации этой позиции
					Iterator<Discount> it = subtotalCorrectionDiscounts.iterator();
					while (it.hasNext()) {
						Discount op = it.next();
						// Matched on amount only; when two items left equal corrections, the first
						// one found is removed.
						if (discount.compareTo(op.getDiscount()) == 0) {
							it.remove();
							break;
						}
					}
				}
			}
		}
		else {
			BigDecimal p = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
			sum = p.divide(quan, RoundingMode.HALF_UP);
		}
		prevPosition.setPrice(sum);
		prevPosition.setQuantity(quan);
		// As for the item: with quantityCorrection the voided sum is the corrected one.
		if (properties.quantityCorrection)
			prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
		else prevPosition.setSum(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
	}

	@Override
	public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
		// The void stays on the pending item, held as its adjustment negated, so the two cancel.
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (amount == 0)
			return;
		if (prevPosition == null) prevPosition = new PositionNewOrder();
		// A null result is rejected as an illegal call and adds nothing.
		Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
		if (voided == null)
			throw new JposException(JPOS_E_ILLEGAL);
		prevPosition.addDiscountOperations(voided);
	}

	/**
	 * Flushes the pending item first so the text prints after it, in the order the host called.
	 */
	@Override
	public void printNormal(int station, String message) throws Exception {
		printPrevPosition();
		super.printNormal(station, message);
	}

	@Override
	public void printRecMessage(String message) throws Exception {
		printPrevPosition();
		super.printRecMessage(message);
	}

	@Override
	public void printRecMessage(String message, boolean doubleWidth, boolean doubleHeight, int brightness, int font) throws Exception {
		printPrevPosition();
		super.printRecMessage(message, doubleWidth, doubleHeight, brightness, font);
	}

	/**
	 * Flushed first for the same reason, so the barcode follows the item.
	 */
	@Override
	public void printBarcode(PrintBarcodeItem barcode) throws Exception {
		printPrevPosition();
		super.printBarcode(barcode);
	}

	/**
	 * Flushed first, then the item prints itself; tags belonging to a position are sent instead
	 * from its own list in printPrevPosition.
	 */
	@Override
	public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
		printPrevPosition();
		fiscalProperty.print(fptr());
	}

	/**
	 * Sets the tax sum on the pending position, so it must come after the item and before any call
	 * that flushes it. A zero sum is ignored and leaves an earlier value in place.
	 */
	@Override
	public void printVatSum(long sum) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (sum == 0)
			return;
		if (prevPosition == null) prevPosition = new PositionNewOrder();
		prevPosition.setVatSum(Utils.currencyToBigDecimal(sum, properties.amountDecimalPlaces));
	}

	/**
	 * Flushes the item and subtotal adjustments first so the tax amount sent by SummTax comes
	 * after them on the receipt.
	 */
	@Override
	public void printRecVat(int vatInfo, long amount) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printPrevPosition();
		printSubtotalAppendix();

		checkResult(fptr().getFptr().put_Summ(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));
		checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, vatInfo)));
		checkResult(fptr().getFptr().put_Destination(0));
		checkResult(fptr().getFptr().SummTax());
	}
}
