/*
 * Drives a fiscal printer through one sell receipt under the JavaPOS fiscal printer state machine.
 * beginFiscalReceipt opens the check and resets per-receipt state. Items and item voids are
 * registered on the device at once, while item and subtotal adjustments are queued and later sent
 * as one net amount. Totals add to per-type payments, and endFiscalReceipt sends those payments
 * and closes the check, or cancels it. The two adjustment queues are flushed before the next item,
 * void, subtotal or total, so an item adjustment must come after its item and before the next call
 * that flushes the queue.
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

public class SellReceipt extends BaseReceipt {
    /**
     * Number of payment-type slots; payment type numbers from properties.paymentTypes index
     * payments directly, so they must be 0 to 3.
     */
    private static final int PAYMENT_COUNT = 4;
    /**
     * Paid amount per payment type in currency units; replaced with a fresh zeroed array at each
     * beginFiscalReceipt.
     */
    private long[] payments = new long[PAYMENT_COUNT];
    /**
     * Adjustments to the most recent item, held until printPositionAppendix sends their net amount
     * and clears the list.
     */
    private Vector<Discount> positionDiscounts = new Vector<Discount>();
    /**
     * Subtotal adjustments, held until printSubtotalAppendix sends their net amount and clears the
     * list.
     */
    private Vector<Discount> subtotalDiscounts = new Vector<Discount>();
    private Properties properties = null;
    /**
     * Sum of the last registered or voided item, used as the base for percentage item adjustments.
     */
    private BigDecimal lastPositionSum = BigDecimal.ZERO;

    public SellReceipt(FiscalPrinterImpl fptr,Properties properties) {
        super(properties, fptr);
        this.properties = properties;
    }

    /**
     * Adds up all four slots in currency units, so isPayed converts the total with the same
     * decimal places as item amounts.
     */
    private long payments() {
        long rez = 0;
        for (long mPayment : payments) rez += mPayment;
        return rez;
    }

    @Override
    public boolean isPayed() throws Exception {
        // Equality counts as paid: with a receipt sum of 100.00, a 60.00 payment leaves this
        // false, and a further 40.00 makes it true.
        return Utils.currencyToBigDecimal(payments(), properties.amountDecimalPlaces).compareTo(receiptSum()) >= 0;
    }


    private void addPayment(int payType,long amount){
        // This adds to the amount for the type, so a second total with the same payment type adds
        // to the first.
        payments[payType] += amount;
    }


    /**
     * Nets the queued subtotal adjustments into one value, where a positive result is a discount
     * and a negative one a surcharge, and sends it with discountCheck. Each percentage entry is a
     * fraction applied to receiptSum() at flush time, so 0.10 on 250.00 adds 25.00. A zero net
     * sends nothing, but the queue is cleared either way.
     */
    private void printSubtotalAppendix() throws Exception {
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d:subtotalDiscounts){
            switch (d.getDiscountType()) {
                case FPTR_AT_AMOUNT_DISCOUNT: //Скидка
                    discountSum = discountSum.add(d.getDiscount());
                break;
                case FPTR_AT_AMOUNT_SURCHARGE: //Надбавка
                    discountSum = discountSum.subtract(d.getDiscount());
                break;
                case FPTR_AT_PERCENTAGE_DISCOUNT: //Процентная скидка
                    discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
                break;
                case FPTR_AT_PERCENTAGE_SURCHARGE: //Процентная надбавка
                    discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
                break;
            }
            
        }
        if (discountSum.compareTo(BigDecimal.ZERO)!=0) {
            fptr().discountCheck(0,discountSum.doubleValue());
        }
        subtotalDiscounts.clear();
    }

    /**
     * Same netting for the last item's adjustments, with percentages taken from lastPositionSum.
     * All entries use the sum from before this flush, so two 10% discounts on 200.00 give 40.00,
     * not 38.00; the net then lowers lastPositionSum, here to 160.00.
     */
    private void printPositionAppendix() throws Exception {
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d:positionDiscounts){
            switch (d.getDiscountType()) {
                case FPTR_AT_AMOUNT_DISCOUNT: //Скидка
                    discountSum = discountSum.add(d.getDiscount());
                break;
                case FPTR_AT_AMOUNT_SURCHARGE: //Надбавка
                    discountSum = discountSum.subtract(d.getDiscount());
                break;
                case FPTR_AT_PERCENTAGE_DISCOUNT: //Процентная скидка
                    discountSum = discountSum.add(lastPositionSum.multiply(d.getDiscount()));
                break;
                case FPTR_AT_PERCENTAGE_SURCHARGE: //Процентная надбавка
                    discountSum = discountSum.subtract(lastPositionSum.multiply(d.getDiscount()));
                break;
            }
            
        }
        if (discountSum.compareTo(BigDecimal.ZERO)!=0) {
            fptr().discount(0,discountSum.doubleValue());
        }
        positionDiscounts.clear();
        lastPositionSum = lastPositionSum.subtract(discountSum);
    }

    @Override
    public int type() {
        return 3;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        // Allowed only from the monitor state; the cancelled flag is cleared before opening, so a
        // cancel from an earlier receipt cannot make endFiscalReceipt cancel this one.
        checkState(FPTR_PS_MONITOR);
        fptr().cancelCheck(false);
        setCancelled(false);
        setOpened(true);
        fptr().openFiscalCheck(1,true);
        setState(FPTR_PS_FISCAL_RECEIPT);
        // Per-receipt state is reset so adjustments or payments left from an earlier receipt are
        // not carried into this one.
        lastPositionSum = BigDecimal.ZERO;
        payments = new long[PAYMENT_COUNT];
        positionDiscounts.clear();
        subtotalDiscounts.clear();
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        // Reached only after printRecTotal finds the payments cover the receipt sum.
        checkState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        if (!isCancelled()) {
            // Every slot is sent in payment type order, including zero ones, before the check is
            // closed.
            for (int i=0;i<payments.length;i++) {
                fptr().payment(i,Utils.currencyToBigDecimal(payments[i],properties.amountDecimalPlaces).doubleValue());
            }
            checkResult(fptr().getFptr().CloseCheck());
        }
        else {
            // A cancelled receipt discards its payments and cancels the check on the device; the
            // flag is reset so the next receipt starts uncancelled.
            checkResult(fptr().getFptr().CancelCheck());
            setCancelled(false);
        }
        // Both paths return to monitor, which beginFiscalReceipt requires.
        setState(FPTR_PS_MONITOR);
    }


    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        // Flushes the previous item's adjustments first, while lastPositionSum still holds that
        // item's sum.
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        // Quantity is in thousandths, with 0 meaning one unit: 1500 gives 1.5, and 0 gives 1.
        if (quantity == 0) {
            quan = BigDecimal.ONE;
        }
        else {
            quan = (new BigDecimal(quantity)).divide(new BigDecimal(1000));
        }
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
        // With a unit price, the line sum is quantity times unit price; otherwise price is the
        // line total and the unit price is derived from it.
        if (unitPrice > 0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitPrice,properties.amountDecimalPlaces);
            sum = quan.multiply(u);
            checkResult(fptr().getFptr().put_Price(u.doubleValue()));
        }
        else {
            BigDecimal p = Utils.currencyToBigDecimal(price,properties.amountDecimalPlaces);
            sum = p;
            // The 4 is the BigDecimal rounding mode HALF_UP, not a scale, so the result keeps the
            // scale of p: 10.00 over quantity 3 gives 3.33.
            checkResult(fptr().getFptr().put_Price(p.divide(quan,4).doubleValue()));
        }
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().Registration());
        // This becomes the base for percentage adjustments that follow this item.
        lastPositionSum = sum;
        printLine(postLine);
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        // A zero adjustment returns before anything is printed, so preLine and postLine are
        // dropped too.
        if (amount == 0) return;
        printLine(preLine);
        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, properties.font);
        }
        // Apart from text, nothing reaches the printer here; the adjustment is applied when the
        // next item, void, subtotal or total flushes the queue.
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_AMOUNT_SURCHARGE:
                positionDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces),adjustmentType,false,preLine,postLine,description));
            break;
            case FPTR_AT_PERCENTAGE_DISCOUNT:
            case FPTR_AT_PERCENTAGE_SURCHARGE:
                // Percentages arrive with two implied decimals: 1500 means 15.00% and is stored as
                // the fraction 0.15.
                positionDiscounts.add(new Discount( ((new BigDecimal(amount)).divide(Utils.BD_100)).divide(Utils.BD_100) ,adjustmentType,false,preLine,postLine,description));
            break;
            default: throw new JposException(JPOS_E_ILLEGAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
        // Both queues are flushed first, so the printer's running total includes every adjustment
        // before it is compared and printed.
        printPositionAppendix();
        printSubtotalAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal subtotal = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
        // checkSubtotal compares the caller's amount with the receipt's own sum only when this
        // property enables it.
        if (properties.checkSubtotal) {
            checkSubtotal(subtotal);
        }
        fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2,true).format(subtotal)) ,2,2,properties.font);
        printLine(postLine);
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        if (amount == 0) return;
        printLine(preLine);
        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, properties.font);
        }
        // Labels for the left side of each adjustment line; stretch places the amount or
        // percentage on the right across the printer's character line width.
        String discount = " СКИДКА";
        String charge = " НАДБАВКА";
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT: //Скидка
                String sum = '=' + Utils.getDecimalFormat(2,true).format(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue());
                fptr().printText( Utils.stretch(discount,sum,fptr().getFptr().get_CharLineLength()) , 2, 0, properties.font);
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces),adjustmentType,false,preLine,postLine,description));
            break;
            case FPTR_AT_AMOUNT_SURCHARGE: //Надбавка
                String sum2 = '=' + Utils.getDecimalFormat(2,true).format(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces).doubleValue());
                fptr().printText( Utils.stretch(charge,sum2,fptr().getFptr().get_CharLineLength()) , 2, 0, properties.font);
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces),adjustmentType,false,preLine,postLine,description));
            break;
            case FPTR_AT_PERCENTAGE_DISCOUNT: //Скидка процентная
                // Shown with two decimals, so 1500 prints =15.00%, while the queued value is 0.15.
                String percent = '=' + Utils.getDecimalFormat(2,true).format((new BigDecimal(amount)).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText( Utils.stretch(discount,percent,fptr().getFptr().get_CharLineLength()) , 2, 0, properties.font);
                subtotalDiscounts.add(new Discount(  (new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100)  ,adjustmentType,false,preLine,postLine,description));
            break;
            case FPTR_AT_PERCENTAGE_SURCHARGE: //Надбавка процентная
                String percent2 = '=' + Utils.getDecimalFormat(2,true).format((new BigDecimal(amount)).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText( Utils.stretch(charge,percent2,fptr().getFptr().get_CharLineLength()) , 2, 0, properties.font);
                subtotalDiscounts.add(new Discount( (new BigDecimal(amount).divide(Utils.BD_100)).divide(Utils.BD_100)  ,adjustmentType,false,preLine,postLine,description));
            break;
            default: throw new JposException(JPOS_E_ILLEGAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
        // Item and subtotal adjustments must reach the printer before any payment is recorded.
        printPositionAppendix();
        printSubtotalAppendix();
        // Accepted in both the receipt state and the total state, so several totals can follow
        // each other for split payment.
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});
        printLine(preLine);
        // The payment type is looked up by the description text, and its number picks the slot in
        // payments.
        addPayment(properties.paymentTypes.get(description),payment);
        // Until payments reach the receipt sum, the receipt waits in the total state, where items,
        // adjustments and subtotals fail their receipt-state checks.
        if (isPayed()) {
            setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        }
        else {
            setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecItemVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName, String preLine, String postLine) throws Exception {        
        // Mirrors printRecItem but calls Storno instead of Registration; the voided line's sum
        // becomes lastPositionSum, so item adjustments that follow are taken against it.
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        if (quantity == 0) {
            quan = BigDecimal.ONE;
        }
        else {
            quan = (new BigDecimal(quantity)).divide(new BigDecimal(1000));
        }
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
        if (unitAmount > 0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitAmount,properties.amountDecimalPlaces);
            sum = quan.multiply(u);
            checkResult(fptr().getFptr().put_Price(u.doubleValue()));
        }
        else {
            BigDecimal price = Utils.currencyToBigDecimal(amount,properties.amountDecimalPlaces);
            sum = price;
            checkResult(fptr().getFptr().put_Price(price.divide(quan,4).doubleValue()));
        }
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().Storno());
        lastPositionSum = sum;
        printLine(postLine);        
    }

    @Override
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo, String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        // This resets the adjustment on the printer, and queues the adjustment negated in
        // positionDiscounts, so the two cancel at the next flush.
        checkResult(fptr().getFptr().ResetChargeDiscount());
        printLine(preLine);        
        // When voidedAdjustment returns null nothing is queued, although ResetChargeDiscount has
        // already been sent.
        Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
        if (voided != null)
            positionDiscounts.add(voided);
        printLine(postLine);
    }

}
