/*
 * Drives a fiscal printer through a sales receipt by holding each sold or voided item as a pending
 * position and registering it on the device only when a later call flushes it. Item adjustments
 * and VAT sums attach to that pending position. Subtotal adjustments and quantity-correction
 * discounts are collected in two lists and sent as one receipt-level discount before totals, VAT
 * or closing. Calls are expected in receipt order: beginFiscalReceipt, items with their
 * adjustments, subtotal, totals or payments, then endFiscalReceipt, with the printer state checked
 * and advanced along the way. Messages, barcodes and fiscal properties flush the pending item
 * first, so they come out after it.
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

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

public class SellReceiptNewOrder extends BaseReceipt {

    /**
     * The item most recently added but not yet sent to the device; printPrevPosition registers it
     * and resets this to null. An adjustment or VAT sum arriving with no pending item creates an
     * empty position with no price. printPrevPosition skips such a position, and the next
     * printRecItem or printRecItemVoid reuses it, so those values carry over to that next item.
     */
    PositionNewOrder prevPosition;

    Properties properties;

    /**
     * Receipt-level adjustments from printRecSubtotalAdjustment, amounts as given and percentages
     * as fractions, held until printSubtotalAppendix nets and sends them.
     */
    Vector<Discount> subtotalDiscounts = new Vector<>();
    /**
     * Amount discounts produced by quantity correction in printRecItem, each equal to the rounded
     * overshoot of unit price times corrected quantity over the item amount; printRecItemVoid
     * removes one matching entry.
     */
    Vector<Discount> subtotalCorrectionDiscounts = new Vector<>();

    /**
     * One step of the last quantity decimal place, added after rounding so that a corrected
     * quantity errs above the item amount, never below it.
     */
    private BigDecimal scaleDiff = null;

    public SellReceiptNewOrder(FiscalPrinterImpl fptr, Properties properties) {
        super(properties, fptr);

        this.properties = properties;
        // With roundingQuanDecimalPlaces 3 this is 1/1000 rounded to three places, 0.001.
        scaleDiff = BigDecimal.ONE.divide(BigDecimal.TEN.pow(properties.roundingQuanDecimalPlaces), 3, RoundingMode.HALF_UP);
    }

    @Override
    public boolean isPayed() throws Exception {
        fptr().getRegister(20);
        return new BigDecimal(fptr().getFptr().get_Remainder()).compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Nets all pending receipt-level adjustments into one signed value, positive for a net
     * discount. Amount discounts add, surcharges subtract, percentage kinds scale receiptSum() by
     * their fraction, and each correction discount adds. Empty lists give zero.
     */
    BigDecimal calcSubtotalDiscount() throws Exception {
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d : subtotalDiscounts)
            switch (d.getDiscountType()) {
                case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
                    discountSum = discountSum.add(d.getDiscount());
                    break;
                case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
                    discountSum = discountSum.subtract(d.getDiscount());
                    break;
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
                    discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
                    break;
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
                    discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
                    break;
            }
        for (Discount d : subtotalCorrectionDiscounts) {
            discountSum = discountSum.add(d.getDiscount());
        }
        return discountSum;
    }

    /**
     * Sends the net receipt-level adjustment as a single discountCheck call with first argument 0,
     * and skips the call when the adjustments net to zero. Clearing both lists afterwards stops
     * the same adjustment from being sent twice, since printRecTotal, printRecVat and
     * endFiscalReceipt each call this method.
     */
    void printSubtotalAppendix() throws Exception {
        BigDecimal discountSum = calcSubtotalDiscount();
        if (discountSum.compareTo(BigDecimal.ZERO) != 0)
            fptr().discountCheck(0, discountSum.doubleValue());

        subtotalDiscounts.clear();
        subtotalCorrectionDiscounts.clear();
    }

    void printPrevPosition() throws Exception {
        // Returns early when nothing is pending or when the pending position never got a price (it
        // only holds adjustments or a VAT sum), leaving the object in place for the next item.
        if (prevPosition == null || prevPosition.getPrice() == null)
            return;
        printLine(prevPosition.getPreLine());

        // Both position type fields are reset to 0 before the properties are read, so values from
        // the previous position do not carry over. Properties 1212 and 1214 are parsed as integers
        // into those fields; every other property goes to addFiscalProperty.
        checkResult(fptr().getFptr().put_PositionType(0));
        checkResult(fptr().getFptr().put_PositionPaymentType(0));

        for (FiscalProperty p : prevPosition.getFiscalProperties())
            if (p.number == 1212)
                checkResult(fptr().getFptr().put_PositionType(Integer.parseInt(p.value)));
            else if (p.number == 1214)
                checkResult(fptr().getFptr().put_PositionPaymentType(Integer.parseInt(p.value)));
            else
                fptr().addFiscalProperty(p.number, p.type, p.value);

        checkResult(fptr().getFptr().put_Price(prevPosition.getPrice().doubleValue()));
        checkResult(fptr().getFptr().put_Quantity(prevPosition.getQuantity().doubleValue()));

        // The gross sum stored by printRecItem or printRecItemVoid, before the position's own
        // adjustments.
        BigDecimal positionSum = prevPosition.getSum();

        BigDecimal discountSum = BigDecimal.ZERO;

        // Each adjustment's absolute value is stored here because the printing loop below reads
        // getAbsDiscount for percentage kinds. Percentage kinds use price times quantity: price
        // 50.00, quantity 2.000 and fraction 0.1 give 10. discountSum is signed, positive for a
        // net discount.
        for (Discount d : prevPosition.getDiscounts())
            switch (d.getDiscountType()) {
                case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
                    d.setAbsDiscount(d.getDiscount());
                    discountSum = discountSum.add(d.getAbsDiscount());
                    break;
                case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
                    d.setAbsDiscount(d.getDiscount());
                    discountSum = discountSum.subtract(d.getAbsDiscount());
                    break;
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
                    d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
                    discountSum = discountSum.add(d.getAbsDiscount());
                    break;
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
                    d.setAbsDiscount(prevPosition.getPrice().multiply(prevPosition.getQuantity()).multiply(d.getDiscount()));
                    discountSum = discountSum.subtract(d.getAbsDiscount());
                    break;
            }

        // itemFormat chooses how the discount reaches the device. Value 1 sends the per-unit
        // discount in Summ with the gross sum. Value 0 sends no discount and the gross sum. Value
        // 2 sends the sum net of discounts. Value 3 sets only PositionSum and leaves Summ as it
        // was. Value 4 sends the whole discount with the gross sum. Other values set neither
        // field. Example: gross 100.00, discount 10 and quantity 2 give Summ 5 under 1 and
        // PositionSum 90.00 under 2.
        if (properties.itemFormat == 1) {
            checkResult(fptr().getFptr().put_Summ(discountSum.divide(prevPosition.getQuantity(), 3).doubleValue()));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));

        } else if (properties.itemFormat == 0) {
            checkResult(fptr().getFptr().put_Summ(0));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));

        } else if (properties.itemFormat == 2) {
            checkResult(fptr().getFptr().put_Summ(0));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.subtract(discountSum).doubleValue()));

        } else if (properties.itemFormat == 3) {
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));

        } else if (properties.itemFormat == 4) {
            checkResult(fptr().getFptr().put_Summ(discountSum.doubleValue()));
            checkResult(fptr().getFptr().put_PositionSum(positionSum.doubleValue()));
        }

        checkResult(fptr().getFptr().put_Alignment(0));
        checkResult(fptr().getFptr().put_TextWrap(2));

        checkResult(fptr().getFptr().put_Name(prevPosition.getName()));
        checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, prevPosition.getVat())));
        checkResult(fptr().getFptr().put_TaxSum(prevPosition.getVatSum().doubleValue()));

        // A unit name equal to "st", ignoring case, selects quantity type 1; any other name
        // selects 0.
        if (prevPosition.getUnitName().toLowerCase().compareTo("st") == 0)
            checkResult(fptr().getFptr().put_PositionQuantityType(1));
        else
            checkResult(fptr().getFptr().put_PositionQuantityType(0));

        // Voided positions go through Storno and others through Registration, so the same pending
        // object serves both printRecItem and printRecItemVoid.
        if (prevPosition.isVoided())
            checkResult(fptr().getFptr().Storno());
        else
            checkResult(fptr().getFptr().Registration());

        // Each adjustment prints as one line, description on the left and value on the right,
        // stretched to the printer's line width. Amount kinds show the amount as given. Percentage
        // kinds show the fraction times 100, then "%=" and the absolute amount computed above, so
        // 0.1 shows as 10 percent followed by its amount.
        if (properties.printDiscounts)
            for (Discount d : prevPosition.getDiscounts())
                switch (d.getDiscountType()) {
                    case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
                        fptr().printText(Utils.stretch(d.getDescription(), sum,
                                fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
                        break;
                    }
                    case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getDiscount().doubleValue());
                        fptr().printText(Utils.stretch(d.getDescription(), sum,
                                fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
                        break;
                    }
                    case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
                        String percent = Utils.getDecimalFormat(2, true).format(d
                                .getDiscount()
                                .multiply(Utils.BD_100)
                                .doubleValue())
                                + "%=" + sum;
                        fptr().printText(Utils.stretch(d.getDescription(), percent,
                                fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
                        break;
                    }
                    case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE: {
                        String sum = Utils.getDecimalFormat(2, true).format(d.getAbsDiscount().doubleValue());
                        String percent = Utils.getDecimalFormat(2, true).format(d
                                .getDiscount()
                                .multiply(Utils.BD_100)
                                .doubleValue())
                                + "%=" + sum;
                        fptr().printText(Utils.stretch(d.getDescription(), percent,
                                fptr().getFptr().get_CharLineLength()), 2, 0, properties.font);
                        break;
                    }
                }

        printLine(prevPosition.getPostLine());

        // Clearing the pending item lets the next printRecItem start a fresh position and makes
        // repeated flushes do nothing.
        prevPosition = null;
    }

    @Override
    public int type() {
        return 3;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        checkState(FiscalPrinterConst.FPTR_PS_MONITOR);

        fptr().cancelCheck(false);
        setCancelled(false);
        setOpened(true);

        new OpenReceiptPrintItem(1, !properties.noPrintCheck).print(fptr());

        setState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);
        setPaperErrorFlag(false);
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        if (!isCancelled()) {
            printPrevPosition();
            printSubtotalAppendix();

            closeAndCheck();
        } else {
            fptr().cancelCheck(false);
        }
        setState(FiscalPrinterConst.FPTR_PS_MONITOR);
    }

    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        printPrevPosition();

        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        prevPosition.setPreLine(preLine);
        prevPosition.setPostLine(postLine);

        prevPosition.setName(description);
        prevPosition.setVat(vatInfo);
        prevPosition.setVoided(false);
        prevPosition.setFiscalProperties(new ArrayList<>(fiscalProperties));
        prevPosition.setUnitName(unitName);

        BigDecimal quan;

        // Quantity is given in thousandths: 0 means one unit, and 1500 becomes 1.500.
        if (quantity == 0)
            quan = BigDecimal.ONE;
        else
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);

        BigDecimal sum;

        // With a unit price, the price is that unit price. Without one, the unit price is the
        // amount divided by the quantity at the amount's own scale, so 100.00 over 1.500 gives
        // 66.67.
        if (unitPrice > 0) {
            sum = Utils.currencyToBigDecimal(unitPrice, properties.amountDecimalPlaces);

            // Quantity correction makes unit price times quantity, rounded to cents, cover the
            // item amount, then books the overshoot as a correction discount. Example with 3
            // quantity places: unit price 33.33, quantity 3.000, amount 100.00. The sum 99.99
            // falls short, so the quantity becomes 3.000 + 0.001 = 3.001. Its sum of 100.02
            // exceeds the amount, which gives a 0.02 discount that printSubtotalAppendix sends
            // later.
            if (properties.quantityCorrection) {

                BigDecimal am = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);

                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
                    quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
                }

                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
                    BigDecimal discount = sum.multiply(quan).subtract(am);
                    discount = discount.setScale(2, RoundingMode.HALF_UP);

                    subtotalCorrectionDiscounts.add(new Discount(discount.abs(), FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, false,
                            preLine, postLine, description));
                }
            }

        } else {
            BigDecimal p = Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces);
            sum = p.divide(quan, RoundingMode.HALF_UP);
        }

        prevPosition.setPrice(sum);
        prevPosition.setQuantity(quan);

        // With correction, the stored sum is unit price times the corrected quantity, 100.02 in
        // the example above; without it, the sum is the amount as given.
        if (properties.quantityCorrection)
            prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
        else
            prevPosition.setSum(Utils.currencyToBigDecimal(price, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        if (amount == 0)
            return;

        // An empty description gets a default caption, one for the discount kinds and another for
        // the surcharge kinds; any other kind keeps it empty and is rejected below.
        if (description.isEmpty()) {
            switch (adjustmentType) {
                case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
                    description = "Скидка";
                    break;
                case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
                case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
                    description = "Наценка";
                    break;
            }
        }

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        switch (adjustmentType) {
            case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
            case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
                prevPosition.addDiscountOperations(
                        new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces),
                                adjustmentType, false, preLine, postLine, description));
                break;
            // Percentage amounts are divided by 100 twice into a fraction, so 1000 becomes 0.1.
            case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
            case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
                prevPosition.addDiscountOperations(
                        new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100),
                                adjustmentType, false, preLine, postLine, description));
                break;
            // Any other adjustment type raises JPOS_E_ILLEGAL, after the empty pending position
            // above may already have been created.
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
        }
    }

    @Override
    public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
        printPrevPosition();

        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        printLine(preLine);

        BigDecimal subtotal = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);

        if (properties.checkSubtotal)
            checkSubtotal(subtotal.add(calcSubtotalDiscount()));

        if (!text.isEmpty())
            fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)),
                    2,
                    2,
                    properties.font);
        printLine(postLine);
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
        printPrevPosition();
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        if (amount == 0)
            return;

        printLine(preLine);

        switch (adjustmentType) {
            case FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
            case FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE: {
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces),
                        adjustmentType, false, preLine, postLine, description));
                break;
            }
            case FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
            case FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE: {
                subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100),
                        adjustmentType, false, preLine, postLine, description));
                break;
            }
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
        printPrevPosition();
        printSubtotalAppendix();

        printLine(preLine);

        checkState(new int[]{FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT, FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL});

        if (payment != 0) {

            fptr().payment(
                    properties.paymentTypes.get(description),
                    Utils.currencyToBigDecimal(payment, properties.amountDecimalPlaces).doubleValue());
        }

        if (isPayed())
            setState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING);
        else
            setState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL);

        printLine(postLine);
    }

    @Override
    public void printRecItemVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName, String preLine, String postLine) throws Exception {
        printPrevPosition();
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        if (prevPosition == null) {

            prevPosition = new PositionNewOrder();
        }

        prevPosition.setPreLine(preLine);
        prevPosition.setPostLine(postLine);

        prevPosition.setName(description);
        prevPosition.setVat(vatInfo);
        prevPosition.setVoided(true);
        prevPosition.setUnitName(unitName);

        BigDecimal quan;
        // Quantity in thousandths, divided without a fixed scale: 1500 becomes 1.5.
        if (quantity == 0)
            quan = BigDecimal.ONE;
        else
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));

        BigDecimal sum;

        if (unitAmount > 0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
            prevPosition.setPrice(u);
            sum = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);

            // The correction mirrors printRecItem, so the voided quantity and sum match those
            // registered for the item, and the correction discount it produced is found by its
            // rounded amount.
            if (properties.quantityCorrection) {

                BigDecimal am = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);

                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) > 0) {
                    quan = am.divide(sum, properties.roundingQuanDecimalPlaces, RoundingMode.HALF_UP).add(scaleDiff);
                }

                if (am.compareTo(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP)) < 0) {
                    BigDecimal discount = sum.multiply(quan).subtract(am);
                    discount = discount.setScale(2, RoundingMode.HALF_UP).abs();

                    // drop the correction discount that was added for the item being voided
                    for (Iterator<Discount> it = subtotalCorrectionDiscounts.iterator(); it.hasNext(); ) {
                        Discount op = it.next();

                        // Only the first entry with an equal amount is removed: one per voided item.
                        if (discount.compareTo(op.getDiscount()) == 0) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
        } else {
            BigDecimal p = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
            sum = p.divide(quan, RoundingMode.HALF_UP);
        }

        prevPosition.setPrice(sum);
        prevPosition.setQuantity(quan);
        // As for the item: with quantityCorrection the voided sum is the corrected one.
        if (properties.quantityCorrection)
            prevPosition.setSum(sum.multiply(quan).setScale(2, RoundingMode.HALF_UP));
        else
            prevPosition.setSum(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        // The void stays on the pending item, held as its adjustment negated, so the two cancel.
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        // Like printRecItemAdjustment, this does not flush, so the void applies to the item still
        // pending. A zero amount is ignored, and a null result from voidedAdjustment raises
        // JPOS_E_ILLEGAL.
        if (amount == 0)
            return;

        if (prevPosition == null) {
            prevPosition = new PositionNewOrder();
        }

        Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
        if (voided == null)
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
        prevPosition.addDiscountOperations(voided);
    }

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

    @Override
    public void printBarcode(PrintBarcodeItem barcode) throws Exception {
        printPrevPosition();
        super.printBarcode(barcode);
    }

    @Override
    public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
        printPrevPosition();
        fiscalProperty.print(fptr());
    }

    @Override
    public void printVatSum(long sum) throws Exception {
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        if (sum == 0)
            return;

        if (prevPosition == null)
            prevPosition = new PositionNewOrder();

        prevPosition.setVatSum(Utils.currencyToBigDecimal(sum, properties.amountDecimalPlaces));
    }

    @Override
    public void printRecVat(int vatInfo, long amount) throws Exception {
        checkState(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT);

        printPrevPosition();
        printSubtotalAppendix();

        checkResult(fptr().getFptr().put_Summ(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));
        checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(properties, vatInfo)));
        checkResult(fptr().getFptr().put_Destination(0));
        checkResult(fptr().getFptr().SummTax());
    }
}
