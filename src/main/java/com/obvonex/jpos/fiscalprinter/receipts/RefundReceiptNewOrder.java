/*
 * Builds a refund receipt on a fiscal printer from JavaPOS calls, holding each refunded or voided
 * item as a pending position that is sent only when a later call prints something. Item
 * adjustments and VAT sums attach to that pending position, and printPrevPosition sends it with
 * its properties, price, quantity and sums, then issues a return or a storno. Subtotal adjustments
 * and gaps left by quantity correction go into two queues, which are applied as one check discount
 * when a total, a VAT line or a cancellation flushes them. Calls must follow the state order:
 * monitor, fiscal receipt, then total or ending, then monitor again.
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

public class RefundReceiptNewOrder extends BaseReceipt {
	
	/**
	 * Item still waiting to be sent to the device, or null when nothing is pending; any call that
	 * prints sends it first, so later adjustments and VAT sums can still be attached to it.
	 */
	PositionNewOrder prevPosition;
	
	Properties properties;
	
	/**
	 * Subtotal adjustments in the order received, keeping their JavaPOS type; they reach the
	 * device only through printSubtotalAppendix.
	 */
	Vector<Discount> subtotalDiscounts = new Vector<Discount>();
	
	/**
	 * Rounding gaps created by quantity correction; calcSubtotalDiscount adds these as discounts
	 * whatever their stored type.
	 */
	Vector<Discount> subtotalCorrectionDiscounts = new Vector<Discount>();
	
	/**
	 * One step of the quantity rounding at scale 3, e.g. roundingQuanDecimalPlaces 2 gives 1/100 =
	 * 0.010 and 3 gives 0.001.
	 */
	private BigDecimal scaleDiff = null;
	
	public RefundReceiptNewOrder(FiscalPrinterImpl fptr, Properties properties) {
		super(properties, fptr);
		this.properties = properties;
		scaleDiff = BigDecimal.ONE.divide(BigDecimal.TEN.pow(properties.roundingQuanDecimalPlaces), 3, RoundingMode.HALF_UP);
	}

	@Override
	public boolean isPayed() throws Exception {
		// Loads register 20 into the driver so that get_Remainder reflects the current receipt;
		// compareTo ignores scale, so a remainder of 0.00 also counts as paid.
		fptr().getRegister(20);
		return new BigDecimal(fptr().getFptr().get_Remainder()).compareTo(BigDecimal.ZERO)==0;
	}

	/**
	 * Net subtotal discount, where a positive result is a discount and a negative one a surcharge.
	 * Percentage entries hold a fraction of the receipt sum, e.g. 0.15 on a receipt of 200.00 adds
	 * 30.00. Types not listed are skipped.
	 */
	BigDecimal calcSubtotalDiscount() throws Exception {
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

				default:
					continue;
			}
		}
		for (Discount d: subtotalCorrectionDiscounts) {
			discountSum = discountSum.add(d.getDiscount());
		}
		return discountSum;
	}
	
	void printSubtotalAppendix() throws Exception {
		// A zero net adjustment sends nothing. The queues are cleared either way, so a later flush
		// cannot apply the same adjustments twice.
		BigDecimal discountSum = calcSubtotalDiscount(); 
		if (discountSum.compareTo(BigDecimal.ZERO)!=0) {
			fptr().discountCheck(0, discountSum.doubleValue());
		}
		subtotalDiscounts.clear();
		subtotalCorrectionDiscounts.clear();
	}
	
	void printPrevPosition() throws Exception {
		// A placeholder made by printRecItemAdjustment or printVatSum before any item has no
		// price, so it is neither printed nor cleared. Its discounts and VAT sum then carry into
		// the next item that reuses it.
		if (prevPosition!=null && prevPosition.getPrice()!=null) {
			printLine(prevPosition.getPreLine());
			// Both types are reset to 0 first, so a position lacking property 1212 or 1214 sends 0
			// and not the value left from the previous position.
			checkResult(fptr().getFptr().put_PositionType(0));
			checkResult(fptr().getFptr().put_PositionPaymentType(0));
			for (FiscalProperty p : prevPosition.getFiscalProperties()) {
				if (p.number==1212) {
					// Properties 1212 and 1214 are sent as position fields, not as fiscal
					// properties; their value must parse as an integer or parseInt throws
					// NumberFormatException.
					checkResult(fptr().getFptr().put_PositionType(Integer.parseInt(p.value)));
				}
				else if (p.number==1214) {
					checkResult(fptr().getFptr().put_PositionPaymentType(Integer.parseInt(p.value)));
				}
				else {
					fptr().addFiscalProperty(p.number, p.type, p.value);
				}
			}			
			checkResult(fptr().getFptr().put_Price(prevPosition.getPrice().doubleValue()));
			checkResult(fptr().getFptr().put_Quantity(prevPosition.getQuantity().doubleValue()));		
			
			BigDecimal positionSum = prevPosition.getSum();
				
			BigDecimal discountSum = BigDecimal.ZERO;
			// Stores the absolute amount on each discount before any printing, because the
			// printDiscounts block below reads getAbsDiscount. For example, price 50.00, quantity
			// 2 and rate 0.1 give 10.00.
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
						d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
						discountSum = discountSum.add(d.getAbsDiscount());
						break;
						
					case FPTR_AT_PERCENTAGE_SURCHARGE:
						d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
						discountSum = discountSum.subtract(d.getAbsDiscount());
						break;

					default:
						continue;
				}
			}
			
			// itemFormat decides how the discount reaches the device: 0 sends no Summ and the full
			// sum; 1 sends a per-unit Summ; 2 sends the sum already reduced; 3 sends only the sum;
			// 4 sends the whole discount as Summ. Any other value sends neither field.
			if (properties.itemFormat==0) {
				checkResult(fptr().getFptr().put_Summ(0));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));			
			}
			else if (properties.itemFormat==1) {
				// divide(BigDecimal, int) treats 3 as the legacy ROUND_FLOOR constant and keeps
				// discountSum's scale, so 10.00 / 3.000 gives 3.33.
				checkResult(fptr().getFptr().put_Summ(discountSum.divide(prevPosition.getQuantity(), 3).doubleValue()));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));			
			}
			else if (properties.itemFormat==2) {
				checkResult(fptr().getFptr().put_Summ(0));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.subtract(discountSum).doubleValue()));			
			}
			else if (properties.itemFormat==3) {
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
			}
			else if (properties.itemFormat==4) {
				checkResult(fptr().getFptr().put_Summ(discountSum.doubleValue()));
				checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));			
			}			
			
			checkResult(fptr().getFptr().put_EnableCheckSumm(false));
			checkResult(fptr().getFptr().put_Alignment(0));			
			checkResult(fptr().getFptr().put_TextWrap(2));
			checkResult(fptr().getFptr().put_Name(prevPosition.getName()));
			checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, prevPosition.getVat())));
			checkResult(fptr().getFptr().put_TaxSum(prevPosition.getVatSum().doubleValue()));
			// unit name "st" marks a piece-counted position
			if (prevPosition.getUnitName().toLowerCase().compareTo("st")==0) {
				checkResult(fptr().getFptr().put_PositionQuantityType(1));			
			} else { 
				checkResult(fptr().getFptr().put_PositionQuantityType(0));
			}

			// A voided position is cancelled with Storno, while any other position is registered
			// as a return.
			if (prevPosition.isVoided()) {				
				checkResult(fptr().getFptr().Storno());
			}
			else {
				checkResult(fptr().getFptr().Return());
			}
			
			if (properties.printDiscounts) {
				// Amount types print the amount as given. Percentage types print the rate times
				// 100, then "%=", then the absolute amount computed above.
				for (Discount d : prevPosition.getDiscounts()) {
					switch (d.getDiscountType()) {
						case FPTR_AT_AMOUNT_DISCOUNT:
							String sum = Utils.getDecimalFormat(2,true).format(d.getDiscount().doubleValue());
							fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
							break;
							
						case FPTR_AT_AMOUNT_SURCHARGE:
							sum = Utils.getDecimalFormat(2,true).format(d.getDiscount().doubleValue());
							fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
							break;
							
						case FPTR_AT_PERCENTAGE_DISCOUNT:
							sum = Utils.getDecimalFormat(2,true).format(d.getAbsDiscount().doubleValue());
							String percent = Utils.getDecimalFormat(2,true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue())+"%="+sum;
							fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
							break;
							
						case FPTR_AT_PERCENTAGE_SURCHARGE:
							sum = Utils.getDecimalFormat(2,true).format(d.getAbsDiscount().doubleValue());
							percent = Utils.getDecimalFormat(2,true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue())+"%="+sum;
							fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
							break;

						default:
							continue;
					}
				}				
			}
			
			printLine(prevPosition.getPostLine());
			// Clearing the position makes each flush send it once; the next item call then starts
			// a fresh PositionNewOrder.
			prevPosition = null;
		}
	}
	
	@Override
	public int type() {
		return 4;
	}

	@Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		// Only allowed from monitor state. Any check still open on the device is cancelled before
		// the new receipt is opened.
		checkState(FPTR_PS_MONITOR);		
		fptr().cancelCheck(false);		
		setCancelled(false);
		setOpened(true);
		// The receipt is printed only when noPrintCheck is false.
		new OpenReceiptPrintItem(2, !properties.noPrintCheck).print(fptr());
		setState(FPTR_PS_FISCAL_RECEIPT);
		setPaperErrorFlag(false);
	}

	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {		
		// A cancelled receipt still sends the pending position and queued subtotal adjustments
		// before cancelling the check. Both paths then return to monitor state, provided neither
		// of them throws.
		if (!isCancelled()) {
			closeAndCheck();			
		}
		else {
			printPrevPosition();
			printSubtotalAppendix();
			fptr().cancelCheck(false);
		}
		setState(FPTR_PS_MONITOR);
	}

	@Override
	public void printRecRefund(String description, long amount,	int vatInfo, String preLine,
			String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
		// The previous position is flushed before the state check, so it is sent even if this call
		// then fails with a state error.
		printPrevPosition();		
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}		
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);		
		prevPosition.setVoided(false);		
		prevPosition.setVat(vatInfo);		
		prevPosition.setName(description);
		// A plain refund is one unit whose price and sum both equal the amount. The property list
		// is copied, so later changes to the caller's list do not reach the pending position.
		prevPosition.setQuantity(BigDecimal.ONE);
		prevPosition.setPrice(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
		prevPosition.setSum(prevPosition.getPrice());
		prevPosition.setFiscalProperties(new ArrayList<FiscalProperty>(fiscalProperties));	
	}

	@Override
	public void printRecItemRefund(String description, long price, int quantity,
			int vatInfo, long unitPrice, String unitName, String preLine,
			String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);

		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}
		
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);		
		prevPosition.setVoided(false);		
		prevPosition.setUnitName(unitName);
		prevPosition.setFiscalProperties(new ArrayList<FiscalProperty>(fiscalProperties));
		
		prevPosition.setUnitName(unitName);
		
		BigDecimal quan;
		// Quantity arrives in thousandths, e.g. 1500 becomes 1.500; zero means one unit.
		if (quantity==0) {
			quan = BigDecimal.ONE;
		} else {
			quan = new BigDecimal(quantity).divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);
		}

		BigDecimal sum;
		// Given a unit price, the price is that unit price. With quantityCorrection, a line amount
		// above unit price × quantity raises the quantity to amount / unit price, rounded, plus
		// scaleDiff. Example: 3.00, quantity 1000 and amount 10.00 give 3.33 + 0.010 = 3.340, then
		// 10.02 > 10.00, so a 0.02 correction discount is queued.
		if (unitPrice>0) {
			sum = Utils.currencyToBigDecimal(unitPrice, properties.amountDecimalPlaces);

			if (properties.quantityCorrection) {
				BigDecimal am = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
					quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
				}				
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
					BigDecimal discount = sum.multiply(quan).subtract(am);
					discount = discount.setScale(2, RoundingMode.HALF_UP);
					subtotalCorrectionDiscounts.add(new Discount(discount.abs(), 1, false, preLine, postLine, description));
				}
			}
		}
		else {
			// Without a unit price, the price is amount / quantity, rounded HALF_UP at the
			// amount's scale, e.g. 10.00 / 3.000 = 3.33.
			BigDecimal p = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
			sum = p.divide(quan, RoundingMode.HALF_UP);
		}
		
		prevPosition.setPrice(sum);
		prevPosition.setQuantity(quan);
		
		// With correction, the sum is the rounded product, e.g. 10.02, and the queued discount
		// brings the receipt back to the amount. Without correction, the sum is the line amount as
		// given.
		if (properties.quantityCorrection) {
			prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
		}
		else {
			prevPosition.setSum(Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces));
		}		
	}

	@Override
	public void printRecItemAdjustment(int adjustmentType, String description, long amount,
			int vatInfo, String preLine, String postLine) throws Exception {
		// This call does not flush, because the adjustment belongs to the pending item; a zero
		// amount is ignored after the state check.
		checkState(FPTR_PS_FISCAL_RECEIPT);		
		if (amount==0) return;
		
		// An empty description gets one default label for discount types and another for surcharge
		// types.
		if (description.isEmpty()) {
			switch (adjustmentType) {
				case FPTR_AT_AMOUNT_DISCOUNT:
				case FPTR_AT_PERCENTAGE_DISCOUNT:
					description = "Скидка";
					break;
					
				case FPTR_AT_AMOUNT_SURCHARGE:
				case FPTR_AT_PERCENTAGE_SURCHARGE:
					description = "Наценка";
					break;
				default:
					break;
			}
		}
		
		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}
		
		switch (adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
			case FPTR_AT_AMOUNT_SURCHARGE:
				prevPosition.addDiscountOperations(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces),
						adjustmentType, false, preLine, postLine, description));
				break;
				
			case FPTR_AT_PERCENTAGE_DISCOUNT:
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				// Percentage amounts are divided by 100 twice, e.g. 1500 becomes 0.15; any other
				// adjustment type is rejected with JPOS_E_ILLEGAL.
				prevPosition.addDiscountOperations(new Discount(
						new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType,
						false, preLine, postLine, description));
				break;				
			
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}			
	}

	@Override
	public void printRecSubtotal(long amount, String text, String preLine,
			String postLine) throws Exception {
		printPrevPosition();		
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printLine(preLine);
		BigDecimal subtotal = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
		
		if (properties.checkSubtotal) {
			// The device subtotal is checked against the given amount plus the queued subtotal
			// discount, because those discounts have not been sent yet.
			checkSubtotal(subtotal.add(calcSubtotalDiscount()));
		}
		
		// An empty text prints no subtotal line, but the pre and post lines are still printed.
		if (!text.isEmpty()) {
			fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2,true).format(subtotal)),
					2, 2, properties.font);
		}
		printLine(postLine);
	}

	@Override
	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount,
			String preLine, String postLine) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);		
		
		// A zero amount returns before preLine is printed, so it leaves no trace on paper.
		if (amount==0) return;		
		printLine(preLine);
		
		// Queued only; the discount reaches the device at printRecTotal, at printRecVat or on
		// cancellation.
		switch (adjustmentType) {
			case FPTR_AT_AMOUNT_DISCOUNT:
			case FPTR_AT_AMOUNT_SURCHARGE:
				subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces),
						adjustmentType, false, preLine, postLine, description));
				break;
				
			case FPTR_AT_PERCENTAGE_DISCOUNT:
			case FPTR_AT_PERCENTAGE_SURCHARGE:
				subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100),
						adjustmentType, false, preLine, postLine, description));
				break;				
			
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
		printLine(postLine);		
	}

	@Override
	public void printRecTotal(long total, long payment, String description,
			String preLine, String postLine) throws Exception {
		// The pending item and subtotal adjustments are sent before payment, so the device total
		// includes them.
		printPrevPosition();
		printSubtotalAppendix();
		printLine(preLine);
		checkState(new int[]{FPTR_PS_FISCAL_RECEIPT,FPTR_PS_FISCAL_RECEIPT_TOTAL});
		
		// A zero payment only rechecks the paid state. The payment type comes from paymentTypes
		// keyed by the description.
		if (payment!=0) {
			fptr().payment(properties.paymentTypes.get(description),
				Utils.currencyToBigDecimal(payment, properties.amountDecimalPlaces).doubleValue());		
		}

		// An unpaid receipt stays in total state, which the state check above accepts, so further
		// printRecTotal calls can add more payments.
		if (isPayed()) {
			setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
		}
		else {
			setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
		}
		printLine(postLine);
	}

	@Override
	public void printRecItemRefundVoid(String description, long amount,	int quantity, int vatInfo, long unitAmount,
			String unitName, String preLine, String postLine) throws Exception {
		printPrevPosition();
		checkState(FPTR_PS_FISCAL_RECEIPT);

		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}			
		
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);		
		prevPosition.setVoided(true);
		prevPosition.setUnitName(unitName);
		
		BigDecimal quan;
		if (quantity==0) {
			quan = BigDecimal.ONE;
		} else {
			// Unlike printRecItemRefund this divides exactly, e.g. 1250 becomes 1.25.
			quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
		}
		
		BigDecimal sum;
		
		if (unitAmount>0) {
			BigDecimal u = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
			prevPosition.setPrice(u);
			sum = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
			// Repeats the correction from printRecItemRefund, so the same inputs yield the same
			// discount. The first queued correction equal to it is removed, and the item and its
			// void then leave no net discount.
			if (properties.quantityCorrection) {
				BigDecimal am = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
					quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
				}		
				
				if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
					BigDecimal discount = sum.multiply(quan).subtract(am);
					discount = discount.setScale(2, RoundingMode.HALF_UP).abs();
					// drop the correction discount added for the voided item
					for (Iterator<Discount> it = subtotalCorrectionDiscounts.iterator(); it.hasNext();) {
						Discount op = it.next();
						if (discount.compareTo(op.getDiscount())==0) {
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
		if (properties.quantityCorrection) {
			prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
		}
		else {
			prevPosition.setSum(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
		}
	}	
	
	@Override
	public void printRecRefundVoid(String description, long amount,	int vatInfo, String preLine, String postLine) throws Exception {
		printPrevPosition();		
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}		
		// Same as printRecRefund but voided; no fiscal properties are set here.
		prevPosition.setPreLine(preLine);
		prevPosition.setPostLine(postLine);
		prevPosition.setName(description);
		prevPosition.setVat(vatInfo);		
		prevPosition.setVoided(true);		
		prevPosition.setVat(vatInfo);		
		prevPosition.setName(description);
		prevPosition.setQuantity(BigDecimal.ONE);
		prevPosition.setPrice(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
		prevPosition.setSum(prevPosition.getPrice());
	}

	@Override
	public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo,	String preLine,
			String postLine) throws Exception {
		// The void stays on the pending item, held as its adjustment negated, so the two cancel.
		checkState(FPTR_PS_FISCAL_RECEIPT);		
		if (amount==0) return;
		
		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}
		
		// A null result from voidedAdjustment is reported as JPOS_E_ILLEGAL.
		Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
		if (voided == null)
			throw new JposException(JPOS_E_ILLEGAL);
		prevPosition.addDiscountOperations(voided);
	}

	@Override
	public void printNormal(int station, String message) throws Exception {
		// The pending item is sent first so that this text follows it on paper.
		printPrevPosition();
		super.printNormal(station, message);
	}

	@Override
	public void printRecMessage(String message) throws Exception {
		printPrevPosition();
		super.printRecMessage(message);
	}

	@Override
	public void printRecMessage(String message, boolean doubleWidth,
			boolean doubleHeight, int brightness, int font) throws Exception {
		printPrevPosition();
		super.printRecMessage(message, doubleWidth, doubleHeight, brightness, font);
	}

	@Override
	public void printBarcode(PrintBarcodeItem barcode) throws Exception {
		printPrevPosition();
		super.printBarcode(barcode);
	}

	@Override
	public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {		
		printPrevPosition();
		// Prints the property straight to the device after flushing, without going through the
		// base class.
		fiscalProperty.print(fptr());		
	}	

	/**
	 * Attaches to the pending item without flushing, so it must follow the item and precede the
	 * next call that prints. A zero sum keeps any earlier value.
	 */
	@Override
	public void printVatSum(long sum) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		if (sum==0) return;
		if (prevPosition==null) {
			prevPosition = new PositionNewOrder();
		}		
		prevPosition.setVatSum(Utils.currencyToBigDecimal(sum, properties.amountDecimalPlaces));
	}
		
	@Override
	public void printRecVat(int vatInfo, long amount) throws Exception {
		// The state is checked before flushing here, unlike most other calls. The pending item and
		// subtotal adjustments are sent first so that the tax sum applies to a complete receipt.
		checkState(FPTR_PS_FISCAL_RECEIPT);
		printPrevPosition();
		printSubtotalAppendix();
		
		checkResult(fptr().getFptr().put_Summ(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));
		checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, vatInfo)));
		checkResult(fptr().getFptr().put_Destination(0));
		checkResult(fptr().getFptr().SummTax());		
	}
}
