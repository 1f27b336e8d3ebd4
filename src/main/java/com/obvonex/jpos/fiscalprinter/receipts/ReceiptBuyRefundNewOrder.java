/*
 * Drives a fiscal receipt in which items are refunded or voided. Each item is held back until the
 * next call, so adjustments and a VAT sum sent after it can still be attached to it. Every item
 * call first flushes the pending PositionNewOrder through printPrevPosition, which writes price,
 * quantity, sum, tax and fiscal properties to the driver and then calls Return or Storno. Subtotal
 * adjustments and quantity-correction differences are kept in two lists and sent as one
 * discountCheck by printSubtotalAppendix, before totals, VAT or the end of the receipt. Calls
 * follow the receipt states: beginFiscalReceipt from monitor, items in fiscal receipt state,
 * printRecTotal moving to total or ending, and endFiscalReceipt back to monitor.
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

public class ReceiptBuyRefundNewOrder extends BaseReceipt {
    /**
     * Item received but not yet sent to the device; null once it has been printed. A position
     * created only by an adjustment or VAT sum has no price, so printPrevPosition does not print
     * it, and the next item call reuses it along with those values.
     */
    PositionNewOrder prevPosition;

    Properties properties;
    /**
     * Subtotal adjustments in call order. Percentage entries hold a fraction (amount 1050 becomes
     * 0.105) and are turned into money against receiptSum() only when calcSubtotalDiscount runs.
     */
    Vector<Discount> subtotalDiscounts = new Vector<Discount>();
    /**
     * Rounding differences created by quantity correction, stored as absolute amounts and always
     * added to the subtotal discount; a voided item removes its matching entry.
     */
    Vector<Discount> subtotalCorrectionDiscounts = new Vector<Discount>();

    /**
     * One step in the last quantity digit, added to push a corrected quantity just above the exact
     * quotient.
     */
    private BigDecimal scaleDiff = null;

    public ReceiptBuyRefundNewOrder(FiscalPrinterImpl fptr, Properties properties) {
        super(properties, fptr);
        this.properties = properties;
        // Computed at three decimals: 2 places give 0.010, 3 give 0.001, and 4 or more round to
        // 0.000.
        this.scaleDiff = BigDecimal.ONE.divide(BigDecimal.TEN.pow(properties.roundingQuanDecimalPlaces), 3, RoundingMode.HALF_UP);
    }

    @Override
    public boolean isPayed() throws Exception {
        // Paid only when the remainder read after getRegister(20) is exactly zero; a non-zero
        // remainder of either sign counts as unpaid.
        fptr().getRegister(20);
        return new BigDecimal(fptr().getFptr().get_Remainder()).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Returns the net subtotal adjustment, with a discount as positive. Amount discounts add,
     * surcharges subtract, percentages apply their fraction to receiptSum(), and every correction
     * entry adds. Example: a 5.00 discount, a 10% surcharge on a 100.00 receipt and a 0.02
     * correction give 5.00 - 10.00 + 0.02 = -4.98. The lists are not cleared here, so
     * printRecSubtotal can call it before anything is sent.
     */
    BigDecimal calcSubtotalDiscount() throws Exception {
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d : subtotalDiscounts)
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
        for (Discount d : subtotalCorrectionDiscounts)
            discountSum = discountSum.add(d.getDiscount());

        return discountSum;
    }

    /**
     * Sends the whole net adjustment as one discountCheck call and skips a zero total; a
     * surcharge-heavy total goes out as a negative value. Both lists are emptied even when nothing
     * was sent, so entries already handled are not sent again by a later call from printRecTotal,
     * printRecVat or endFiscalReceipt.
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
     * Sends the pending item to the device and clears prevPosition. It returns early without
     * clearing when there is no position or it has no price.
     */
    void printPrevPosition() throws Exception {
        if (prevPosition == null || prevPosition.getPrice() == null)
            return;

        // The pre-line is printed before any driver field is set and before the item is
        // registered.
        printLine(prevPosition.getPreLine());

        // Both default to 0. The loop overrides them only for properties numbered 1212 and 1214,
        // which become these driver fields instead of going through addFiscalProperty; their
        // values must parse as integers or parseInt throws.
        checkResult(fptr().getFptr().put_PositionType(0));
        checkResult(fptr().getFptr().put_PositionPaymentType(0));

        for (FiscalProperty p : prevPosition.getFiscalProperties()) {
            if (p.number == 1212)
                checkResult(fptr().getFptr().put_PositionType(Integer.parseInt(p.value)));
            else if (p.number == 1214)
                checkResult(fptr().getFptr().put_PositionPaymentType(Integer.parseInt(p.value)));
            else
                fptr().addFiscalProperty(p.number, p.type, p.value);
        }

        checkResult(fptr().getFptr().put_Price(prevPosition.getPrice().doubleValue()));
        checkResult(fptr().getFptr().put_Quantity(prevPosition.getQuantity().doubleValue()));

        BigDecimal positionSum = prevPosition.getSum();
        // discountSum nets the item's adjustments as for the subtotal, and each absolute amount is
        // stored back on its Discount for the printed lines below. Percentages apply to price
        // times quantity, not to the stored sum: price 50.00, quantity 2 and 10% give 10.00.
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d : prevPosition.getDiscounts()) {
            switch (d.getDiscountType()) {
                case FPTR_AT_AMOUNT_DISCOUNT:
                    d.setAbsDiscount(d.getDiscount());
                    discountSum = discountSum.add(d.getAbsDiscount());
                    break;
                case FPTR_AT_AMOUNT_SURCHARGE: {
                    d.setAbsDiscount(d.getDiscount());
                    discountSum = discountSum.subtract(d.getAbsDiscount());
                }
                break;
                case FPTR_AT_PERCENTAGE_DISCOUNT: {
                    d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
                    discountSum = discountSum.add(d.getAbsDiscount());
                }
                break;
                case FPTR_AT_PERCENTAGE_SURCHARGE: {
                    d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
                    discountSum = discountSum.subtract(d.getAbsDiscount());
                }
                break;
            }
        }

        // itemFormat selects how the position sum and its discounts are passed to the device
        if (properties.itemFormat == 0) {
            // Format 0 sends only the undiscounted sum; the adjustments still appear as text below
            // when printDiscounts is set.
            checkResult(fptr().getFptr().put_Summ(0.0));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
        } else if (properties.itemFormat == 1) {
            // Format 1 passes the discount per unit. The int 3 is the legacy BigDecimal rounding
            // mode ROUND_FLOOR, so the result keeps discountSum's scale and rounds toward negative
            // infinity: 10.00 over quantity 3 gives 3.33.
            checkResult(fptr().getFptr().put_Summ(discountSum.divide(prevPosition.getQuantity(), 3).doubleValue()));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
        } else if (properties.itemFormat == 2) {
            checkResult(fptr().getFptr().put_Summ(0.0));
            // Format 2 sends the sum already reduced: 100.00 with 10.00 off goes as 90.00, while a
            // surcharge (negative discountSum) raises it.
            checkResult(fptr().getFptr().put_PositionSum(positionSum.subtract(discountSum).doubleValue()));
        } else if (properties.itemFormat == 3) {
            // Format 3 writes only PositionSum; Summ is not written in this branch.
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
        } else if (properties.itemFormat == 4) {
            // Format 4 passes the item's whole discount rather than a per-unit one. Any other
            // itemFormat value writes neither field.
            checkResult(fptr().getFptr().put_Summ(discountSum.doubleValue()));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
        }

        checkResult(fptr().getFptr().put_EnableCheckSumm(false));
        checkResult(fptr().getFptr().put_Alignment(0));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(prevPosition.getName()));

        checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, prevPosition.getVat())));
        checkResult(fptr().getFptr().put_TaxSum(prevPosition.getVatSum().doubleValue()));
        // The unit name "st", in any letter case, selects quantity type 1; every other unit
        // selects 0.
        if (prevPosition.getUnitName().toLowerCase().compareTo("st") == 0)
            checkResult(fptr().getFptr().put_PositionQuantityType(1));
        else
            checkResult(fptr().getFptr().put_PositionQuantityType(0));

        // Voided positions go through Storno and the rest through Return; every field above must
        // already be set when this runs.
        if (prevPosition.isVoided())
            checkResult(fptr().getFptr().Storno());
        else
            checkResult(fptr().getFptr().Return());

        // Adjustment lines are printed after the item is registered, using the absolute amounts
        // computed above. Surcharges show an unsigned amount, the same as discounts. Percentage
        // lines show the rate times 100, then "%=", then the absolute amount: 0.105 with 21.00
        // shows 10.50 and 21.00.
        if (properties.printDiscounts) {
            for (Discount d : prevPosition.getDiscounts())
                switch (d.getDiscountType()) {
                    case FPTR_AT_AMOUNT_DISCOUNT: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
                        fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()),
                                2, 0, properties.font);
                    }
                    break;
                    case FPTR_AT_AMOUNT_SURCHARGE: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
                        fptr().printText(Utils.stretch(d.getDescription(), sum, fptr().getFptr().get_CharLineLength()),
                                2, 0, properties.font);
                    }
                    break;
                    case FPTR_AT_PERCENTAGE_DISCOUNT: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
                        String percent = Utils.getDecimalFormat(2, true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue()) + "%=" + sum;
                        fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()),
                                2, 0, properties.font);
                    }
                    break;
                    case FPTR_AT_PERCENTAGE_SURCHARGE: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
                        String percent = Utils.getDecimalFormat(2, true).format(d.getDiscount().multiply(Utils.BD_100).doubleValue()) + "%=" + sum;
                        fptr().printText(Utils.stretch(d.getDescription(), percent, fptr().getFptr().get_CharLineLength()),
                                2, 0, properties.font);
                    }
                    break;
                }
        }

        printLine(prevPosition.getPostLine());

        // Clearing makes the next item call start a fresh PositionNewOrder, so this item's
        // adjustments and VAT sum do not carry over.
        prevPosition = null;
    }

    @Override
    public int type() {
        return 103;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        // Allowed only from monitor state. cancelCheck(false) runs before the opened flags change
        // and before OpenReceiptPrintItem, whose second argument is the negation of noPrintCheck.
        checkState(FPTR_PS_MONITOR);

        fptr().cancelCheck(false);

        setCancelled(false);
        setOpened(true);

        new OpenReceiptPrintItem(5, !this.properties.noPrintCheck).print(fptr());

        // The state moves only after the open item has printed; if that print throws, the state
        // stays at monitor while the opened flag is already set.
        setState(FPTR_PS_FISCAL_RECEIPT);
        setPaperErrorFlag(false);

    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        // Unless cancelled, the pending item and the subtotal adjustments are sent before
        // closeAndCheck, since anything still held in memory at closing would never reach the
        // device. Monitor state is set only if the chosen branch does not throw.
        if (!isCancelled()) {
            printPrevPosition();
            printSubtotalAppendix();
            closeAndCheck();
        } else {
            fptr().cancelCheck(false);
        }

        setState(FPTR_PS_MONITOR);
    }

    @Override
    public void printRecRefund(String description, long amount, int vatInfo, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        // Flushing comes before the state check, so a pending item is sent even when this call
        // then fails checkState.
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        // Reuses a position left by an earlier adjustment or VAT sum, keeping those values for
        // this item.
        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        prevPosition.setPreLine(preLine);
        prevPosition.setPostLine(postLine);
        prevPosition.setName(description);
        prevPosition.setVat(vatInfo);
        prevPosition.setVoided(false);

        prevPosition.setVat(vatInfo);
        prevPosition.setName(description);
        // Refund of an amount only: quantity 1 and price equal to the sum. Fiscal properties are
        // copied into a new list, so later changes to the caller's list do not reach the position.
        prevPosition.setQuantity(BigDecimal.ONE);
        prevPosition.setPrice(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
        prevPosition.setSum(prevPosition.getPrice());
        prevPosition.setFiscalProperties(new ArrayList<FiscalProperty>(fiscalProperties));
    }

    @Override
    public void printRecItemRefund(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String preLine,
                                   String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        if (prevPosition == null) {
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

        // quantity arrives in thousandths: 1500 becomes 1.500, and 0 means quantity 1.
        BigDecimal quan;
        if (quantity == 0)
            quan = BigDecimal.ONE;
        else
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);

        BigDecimal sum;
        // With a unit price, that price is kept and the quantity may be corrected; without one,
        // the price is derived from the total.
        if (unitPrice > 0) {
            sum = Utils.currencyToBigDecimal(unitPrice, properties.amountDecimalPlaces);

            if (properties.quantityCorrection) {
                // подбираем количество так, чтобы цена на количество давала сумму
                BigDecimal am = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
                // If unit price times quantity, rounded to cents, falls short of the total,
                // quantity becomes total over price at roundingQuanDecimalPlaces plus scaleDiff.
                // With 3 places: 33.33 x 3.000 = 99.99 < 100.00, and 100.00 / 33.33 gives 3.000,
                // so quantity becomes 3.001.
                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
                    quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
                }

                // The nudged quantity can overshoot: 33.33 x 3.001 = 100.02333, rounded to 100.02
                // > 100.00, so 0.02 is queued as a correction discount that brings the receipt
                // back to the requested total. A product equal to the total adds nothing.
                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
                    // скидкой
                    BigDecimal discount = sum.multiply(quan).subtract(am);
                    discount = discount.setScale(2, RoundingMode.HALF_UP);
                    subtotalCorrectionDiscounts.add(new Discount(discount.abs(), 1, false, preLine, postLine, description));
                }
            }

        } else {
            BigDecimal p = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
            // Division keeps the scale of p and rounds half up: 10.00 over 3.000 gives 3.33.
            sum = p.divide(quan, RoundingMode.HALF_UP);
        }

        prevPosition.setPrice(sum);
        prevPosition.setQuantity(quan);

        // With correction, the stored sum is the rounded product (100.02 in the example above) and
        // the correction discount carries the difference; otherwise the caller's total is stored
        // as given.
        if (properties.quantityCorrection) {
            prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
        } else
            prevPosition.setSum(Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        // Unlike the item calls, this does not flush: the adjustment attaches to the pending item,
        // or to a new unpriced position that the next item call will reuse.
        checkState(FPTR_PS_FISCAL_RECEIPT);

        // A zero amount returns before the type is checked, so an unknown type with a zero amount
        // passes silently.
        if (amount == 0)
            return;

        // An empty description gets a default discount or surcharge label; for an unknown type it
        // stays empty and the switch below throws.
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
            }
        }

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_AMOUNT_SURCHARGE: {
                prevPosition.addDiscountOperations(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
            }
            break;

            case FPTR_AT_PERCENTAGE_DISCOUNT:
            case FPTR_AT_PERCENTAGE_SURCHARGE: {
                // Percentages are stored as the amount divided by 10000: 1050 becomes 0.105, which
                // later multiplies price times quantity. Dividing by 100 twice always terminates,
                // so no rounding mode is needed.
                prevPosition.addDiscountOperations(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
            }
            break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
    }

    @Override
    public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
        // Flushing first puts the pending item on the device before the subtotal line is printed.
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        printLine(preLine);

        BigDecimal subtotal = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
        // Pending subtotal adjustments have not reached the device yet, so they are added back to
        // the caller's figure before checkSubtotal: 90.00 with a 10.00 discount pending is checked
        // as 100.00.
        if (properties.checkSubtotal)
            checkSubtotal(subtotal.add(calcSubtotalDiscount()));

        // The subtotal line is printed only when text is given.
        if (!text.isEmpty())
            fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)), 2, 2, properties.font);

        printLine(postLine);
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
        // Adjustments are only recorded here; the device receives them in printSubtotalAppendix. A
        // zero amount returns after the flush but before preLine is printed.
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        if (amount == 0)
            return;

        // preLine and postLine are printed now and also stored on the Discount; an unknown type
        // throws after preLine has already printed.
        printLine(preLine);

        switch (adjustmentType) {

            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_AMOUNT_SURCHARGE: {
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine, description));
            }
            break;

            case FPTR_AT_PERCENTAGE_DISCOUNT:
            case FPTR_AT_PERCENTAGE_SURCHARGE: {
                subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
            }
            break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }

        printLine(postLine);
    }

    @Override
    public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
        // The pending item and the subtotal adjustments are sent before any payment is registered
        // and before isPayed is read.
        printPrevPosition();
        printSubtotalAppendix();

        printLine(preLine);

        // Total state is accepted too, so repeated calls can add further payments until the
        // remainder reaches zero.
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});

        // The payment type is looked up by description in paymentTypes. A zero payment registers
        // nothing, but the state is still re-evaluated.
        if (payment != 0)
            fptr().payment(properties.paymentTypes.get(description),
                    Utils.currencyToBigDecimal(payment, properties.amountDecimalPlaces).doubleValue());

        if (isPayed())
            setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        else
            setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);

        printLine(postLine);
    }

    @Override
    public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName,
                                       String preLine, String postLine) throws Exception {

        // Builds a voided position the same way as printRecItemRefund; printPrevPosition later
        // sends it with Storno.
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        prevPosition.setPreLine(preLine);
        prevPosition.setPostLine(postLine);
        prevPosition.setName(description);
        prevPosition.setVat(vatInfo);
        prevPosition.setVoided(true);

        prevPosition.setUnitName(unitName);

        // Exact division by 1000 always terminates: 1500 gives 1.5, without the fixed
        // three-decimal scale used on the refund path.
        BigDecimal quan;
        if (quantity == 0)
            quan = BigDecimal.ONE;
        else
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));

        BigDecimal sum;
        if (unitAmount > 0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
            prevPosition.setPrice(u);
            sum = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);

            if (properties.quantityCorrection) {
                // подбираем количество так, чтобы цена на количество давала сумму
                BigDecimal am = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
                // Same quantity nudge as for the refunded item, so for the same inputs the voided
                // quantity and the rounding difference match those computed when the item was
                // added.
                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
                    quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
                }

                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
                    // скидкой
                    BigDecimal discount = sum.multiply(quan).subtract(am);
                    // Scale 2 and abs match the stored correction entry, so compareTo can find it
                    // regardless of sign.
                    discount = discount.setScale(2, RoundingMode.HALF_UP).abs();

                    Iterator<Discount> it = subtotalCorrectionDiscounts.iterator();
                    while (it.hasNext()) {
                        Discount op = it.next();
                        // Removes the first correction entry with this amount, one per voided item.
                        if (discount.compareTo(op.getDiscount()) == 0) {
                            it.remove();
                            break;
                        }
                    }
                }
            }

        } else {
            // The price is derived from the total as in printRecItemRefund: 10.00 over 1.5 gives
            // 6.67.
            BigDecimal p = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
            sum = p.divide(quan, RoundingMode.HALF_UP);
        }

        prevPosition.setPrice(sum);
        prevPosition.setQuantity(quan);

        // As for the item: with quantityCorrection the voided sum is the corrected one.
        if (properties.quantityCorrection) {
            prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
        } else
            prevPosition.setSum(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecRefundVoid(String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        // Voided counterpart of printRecRefund, with quantity 1 and the price equal to the amount;
        // fiscal properties are not set here.
        printPrevPosition();

        checkState(FPTR_PS_FISCAL_RECEIPT);

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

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
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        // The void stays on the pending item, held as its adjustment negated, so the two cancel.
        checkState(FPTR_PS_FISCAL_RECEIPT);

        // Like printRecItemAdjustment, this does not flush the pending item, and it ignores a zero
        // amount before any type check.
        if (amount == 0)
            return;

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
        if (voided == null)
            throw new JposException(JPOS_E_ILLEGAL);
        prevPosition.addDiscountOperations(voided);
    }

    @Override
    public void printNormal(int station, String message) throws Exception {
        // Free text flushes the pending item first, so these lines print after that item and not
        // before it; the message, barcode and fiscal property overrides below do the same.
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

    @Override
    public void printBarcode(PrintBarcodeItem barcode) throws Exception {
        printPrevPosition();
        super.printBarcode(barcode);
    }

    @Override
    public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
        // Unlike the other overrides, this prints the property through the item itself instead of
        // calling the base class.
        printPrevPosition();
        fiscalProperty.print(fptr());
    }

    @Override
    public void printVatSum(long sum) throws Exception {
        // Stores the VAT sum on the pending item without flushing it; printPrevPosition sends it
        // as TaxSum. A zero sum is ignored and leaves any earlier value in place.
        checkState(FPTR_PS_FISCAL_RECEIPT);

        if (sum == 0)
            return;

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        prevPosition.setVatSum(Utils.currencyToBigDecimal(sum, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecVat(int vatInfo, long amount) throws Exception {
        // The state is checked before flushing, so a wrong state leaves the pending item unsent.
        // The item and the subtotal adjustments are sent before SummTax runs.
        checkState(FPTR_PS_FISCAL_RECEIPT);

        printPrevPosition();
        printSubtotalAppendix();

        checkResult(fptr().getFptr().put_Summ(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));

        checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, vatInfo)));
        checkResult(fptr().getFptr().put_Destination(0));
        checkResult(fptr().getFptr().SummTax());
    }
}
