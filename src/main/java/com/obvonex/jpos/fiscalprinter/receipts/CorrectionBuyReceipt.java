/*
 * Builds a correction document with a single item. beginFiscalReceipt opens the document on the
 * printer, and printRecItem stores the item as a pending position. printRecTotal collects payments
 * until they cover the item. endFiscalReceipt sends the position, the non-zero tax amounts as
 * fiscal properties and the payments, then closes through closeAndCheck; if the receipt was marked
 * cancelled by printRecVoid or a failed checkSubtotal, it cancels the document instead.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Payment;
import com.obvonex.jpos.fiscalprinter.receipts.entities.PositionNewOrder;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Taxes;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL;
import static jpos.FiscalPrinterConst.FPTR_PS_MONITOR;

public class CorrectionBuyReceipt extends BaseReceipt {
	/**
	 * Kept here because the base class field is private.
	 */
	private Properties properties = null;
	/**
	 * Amounts stay in the long currency units given to printRecTotal and are converted only when
	 * sent to the printer.
	 */
	private List<Payment> payments = new ArrayList<Payment>();
	/**
	 * Item not yet sent to the printer; printPosition sets it back to null.
	 */
	private PositionNewOrder position;
	/**
	 * Per-rate tax amounts from printRecVat; a zero amount is not sent.
	 */
	private Taxes taxes = new Taxes();
	/**
	 * Price times quantity of the receipt's item. It outlives the position, which is cleared once
	 * sent.
	 */
	private BigDecimal positionSum = BigDecimal.ZERO;

	@Override
	public int type() {
		return 101;
	}

	public CorrectionBuyReceipt(FiscalPrinterImpl fptr,
			Properties properties) {
		super(properties, fptr);
		this.properties = properties;
	}

	/**
	 * Calls cancelCheck on the driver before opening, then resets every per-receipt field, so a
	 * reused instance starts empty.
	 */
	@Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		checkState(FPTR_PS_MONITOR);
		fptr().cancelCheck(false);
		setCancelled(false);
		setOpened(true);
		fptr().openFiscalCheck(9, true);
		setState(FPTR_PS_FISCAL_RECEIPT);
		payments = new ArrayList<Payment>();
		position = null;
		positionSum = BigDecimal.ZERO;
		taxes = new Taxes();
	}

	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {
		if (!isCancelled()) {
			// The pending item goes first, so it precedes the tax properties and payments.
			printPosition();
			// Each rate with a non-zero amount is written as its fiscal property, using the raw
			// long as text with no decimal-place conversion.
			if(taxes.vat20 != 0) {
				fptr().writeFiscalProperty(1102, 3,
						String.valueOf(taxes.vat20));
			}
			if(taxes.vat10 != 0) {
				fptr().writeFiscalProperty(1103, 3,
						String.valueOf(taxes.vat10));
			}
			if(taxes.vat0 != 0) {
				fptr().writeFiscalProperty(1104, 3,
						String.valueOf(taxes.vat0));
			}
			if(taxes.vatNone != 0) {
				fptr().writeFiscalProperty(1105, 3,
						String.valueOf(taxes.vatNone));
			}
			if(taxes.vat120 != 0) {
				fptr().writeFiscalProperty(1106, 3,
						String.valueOf(taxes.vat120));
			}
			if(taxes.vat110 != 0) {
				fptr().writeFiscalProperty(1107, 3,
						String.valueOf(taxes.vat110));
			}

			for (Payment p : payments) {
				fptr().payment(p.getType(), Utils
						.currencyToBigDecimal(p.getSum(), this.properties.amountDecimalPlaces)
						.doubleValue());
			}

			closeAndCheck();
		} else {
			fptr().cancelCheck(false);
		}
		// Reached only when nothing above threw; after an exception the state stays where it was.
		setState(FPTR_PS_MONITOR);
	}

	/**
	 * Sends the pending item once and then clears it, so the call from endFiscalReceipt does
	 * nothing if printFiscalProperty already sent the item. Storno or Correction is chosen by the
	 * voided flag.
	 */
	private void printPosition() throws Exception {
		if (position != null) {
			printLine(position.getPreLine());
			checkResult(fptr().getFptr().put_Price(position.getPrice().doubleValue()));
			checkResult(fptr().getFptr().put_Quantity(position.getQuantity().doubleValue()));
			checkResult(fptr().getFptr().put_PositionSum(position.getPrice().multiply(position.getQuantity()).doubleValue()));
			checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, position.getVat())));
			checkResult(fptr().getFptr().put_Alignment(0));
			checkResult(fptr().getFptr().put_TextWrap(2));
			checkResult(fptr().getFptr().put_Name(position.getName()));
			if(position.isVoided()) {
				checkResult(fptr().getFptr().Storno());
			} else {
				checkResult(fptr().getFptr().Correction());
			}
			printLine(position.getPostLine());
			position = null;
		}
	}

	@Override
	public void printRecItem(String description, long price, int quantity,
			int vatInfo, long unitPrice, String unitName, String preLine,
			String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
		// Requires FPTR_PS_FISCAL_RECEIPT and leaves the receipt in FPTR_PS_FISCAL_RECEIPT_TOTAL,
		// so a second item on the same receipt fails with JPOS_EFPTR_WRONG_STATE.
		checkState(FPTR_PS_FISCAL_RECEIPT);
		position = new PositionNewOrder();
		position.setPreLine(preLine);
		position.setPostLine(postLine);
		position.setName(description);
		position.setVat(vatInfo);
		position.setVoided(false);
		BigDecimal quan;
		// The quantity is in thousandths: 1500 gives 1.5, and 0 is taken as 1; dividing by 1000 is
		// always exact.
		if (quantity == 0) {
			quan = BigDecimal.ONE;
		} else {
			quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
		}
		position.setQuantity(quan);
		// A positive unitPrice is used directly. Otherwise the line price is divided by the
		// quantity with rounding mode 4 (half-up) at the scale of the converted price: 10.00 over
		// quantity 3000 gives 3.33 and a positionSum of 9.99.
		if (unitPrice > 0) {
			BigDecimal u = Utils.currencyToBigDecimal(unitPrice, this.properties.amountDecimalPlaces);
			position.setPrice(u);
		} else {
			BigDecimal p = Utils
					.currencyToBigDecimal(price, this.properties.amountDecimalPlaces);
			position.setPrice(p.divide(quan, 4));
		}
		positionSum = position.getPrice().multiply(position.getQuantity());
		setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
	}

	@Override
	public void printRecTotal(long total, long payment, String description,
			String preLine, String postLine) throws Exception {
		// Each call adds one payment, with its type looked up by description in
		// properties.paymentTypes, and re-sums all payments. The state stays
		// FPTR_PS_FISCAL_RECEIPT_TOTAL while positionSum exceeds the amount paid, and becomes
		// ENDING once it is covered or exceeded. With positionSum 9.99 and two decimal places,
		// payments of 500 then 499 give 5.00 and then 9.99, which ends the receipt. A payment made
		// before any item meets a positionSum of zero and ends the receipt at once.
		checkState(new int[] { FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL });
		payments.add(new Payment(
				this.properties.paymentTypes.get(description),
				payment));
		long sum = 0;

		for (Payment p : payments) {
			sum += p.getSum();
		}

		if (positionSum
				.compareTo(
						Utils.currencyToBigDecimal(sum, this.properties.amountDecimalPlaces)) > 0) {
			setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
		} else {
			setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
		}
	}

	@Override
	public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
		// Sends the pending item first, so the property is written after it on the printer.
		printPosition();
		fiscalProperty.print(fptr());
	}

	/**
	 * Matches the configured rate ids in order: the vat18 id fills vat20 and the vat118 id fills
	 * vat120. A repeated rate overwrites the earlier amount, unmatched ids are ignored, and if two
	 * configured ids are equal the first branch wins.
	 */
	@Override
	public void printRecVat(int vatInfo, long amount) throws Exception {
		if(vatInfo == properties.vat0) {
			taxes.vat0 = amount;
		} else if(vatInfo == properties.vatNo) {
			taxes.vatNone = amount;
		} else if(vatInfo == properties.vat10) {
			taxes.vat10 = amount;
		} else if(vatInfo == properties.vat110) {
			taxes.vat110 = amount;
		} else if(vatInfo == properties.vat18) {
			taxes.vat20 = amount;
		} else if(vatInfo == properties.vat118) {
			taxes.vat120 = amount;
		}
	}
}
