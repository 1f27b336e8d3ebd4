/*
 * Builds a fiscal receipt on the device. Items and item voids are registered at once, while item
 * and receipt adjustments wait in two queues and go out later as one net discount each.
 * printPositionAppendix runs at the start of printRecItem, printRecItemVoid, printRecSubtotal and
 * printRecTotal, so queued item adjustments are sent before the next registration and apply to the
 * item registered before them. printSubtotalAppendix does the same for receipt adjustments at
 * subtotal and total. Payments add up per type in a four-slot array. endFiscalReceipt sends every
 * slot and closes the check, or cancels the check when the receipt was cancelled.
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
 * Покупка
 * */
public class ReceiptBuy extends BaseReceipt {

    /**
     * Количество видов oплат
     * */
    private static final int PAYMENT_COUNT = 4;

    /**
     * Собственно, сами оплаты
     * */
    private long[] payments = new long[PAYMENT_COUNT];

    /**
     * Если скидка введена после позиции, то нужно на ней ее напечатать.
     * */
    private Vector<Discount> positionDiscounts  = new Vector<Discount>();
    /**
     * Если скидка введена после subtotal, нужно на ней ее напечатать.
     * */
    private Vector<Discount> subtotalDiscounts = new Vector<Discount>();

    /**
     * Настройки
     * */
    private Properties p = null;

    /**
     * Amount of the last registered or voided item, minus the item adjustments already sent.
     * Percentage item adjustments are taken as a share of it. Example: a 200.00 item followed by a
     * 10.00 amount discount leaves 190.00 after the flush.
     */
    private BigDecimal lastPositionSum = BigDecimal.ZERO;

    public ReceiptBuy(FiscalPrinterImpl fptr, Properties p){
        super(p, fptr);
        this.p = p;
    }

    /**
     * Adds the raw long amounts of the four slots. The total stays unconverted until isPayed
     * converts it.
     */
    private long payments(){
        long rez = 0;
        for (long mPayment: payments){
            rez += mPayment;
        }
        return rez;
    }

    @Override
    public boolean isPayed() throws Exception{
        // Example: with receiptSum() at 150.00, payments converting to 100.00 give false, and a
        // further 50.00 gives true. Paying more than the sum also counts as paid.
        return Utils.currencyToBigDecimal(payments(), this.p.amountDecimalPlaces).compareTo(receiptSum()) >= 0;
    }

    /**
     * This adds to the slot, so a repeated payment type keeps the sum of its amounts. payType must
     * be 0..3, or indexing fails.
     */
    private void addPayment(int payType, long amount) {
        payments[payType] += amount;
    }

    /** Скидка на чек*/
    private void printSubtotalAppendix() throws Exception {
        // Amount entries count as given, and percentage entries as a share of receiptSum() at the
        // time of the flush. Discounts add and surcharges subtract, so a net surcharge comes out
        // negative.
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d: subtotalDiscounts) {
            switch (d.getDiscountType()) {

                case FPTR_AT_AMOUNT_DISCOUNT: discountSum = discountSum.add(d.getDiscount());
                    break;

                case FPTR_AT_AMOUNT_SURCHARGE: discountSum = discountSum.subtract(d.getDiscount());
                    break;

                case FPTR_AT_PERCENTAGE_DISCOUNT: discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
                    break;

                case FPTR_AT_PERCENTAGE_SURCHARGE: discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
                    break;

            }
        }
        // Only a non-zero net is sent, so a discount and a surcharge of equal size cancel out
        // without a device call.
        if (discountSum.compareTo(BigDecimal.ZERO) != 0){
            fptr().discountCheck(0, discountSum.doubleValue());
        }
        // Clearing the queue keeps these entries from being sent again at the next subtotal or
        // total.
        subtotalDiscounts.clear();
    }

    /** Скидка на позицию*/
    private void printPositionAppendix() throws Exception {
        // Same netting as the receipt-level flush, but percentage entries are a share of
        // lastPositionSum, the amount of the item registered before them.
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d: positionDiscounts) {
            switch (d.getDiscountType()) {
                case FPTR_AT_AMOUNT_DISCOUNT: discountSum = discountSum.add(d.getDiscount());
                    break;
                case FPTR_AT_AMOUNT_SURCHARGE: discountSum = discountSum.subtract(d.getDiscount());
                    break;
                case FPTR_AT_PERCENTAGE_DISCOUNT: discountSum = discountSum.add(lastPositionSum.multiply(d.getDiscount()));
                    break;
                case FPTR_AT_PERCENTAGE_SURCHARGE: discountSum = discountSum.subtract(lastPositionSum.multiply(d.getDiscount()));
                    break;
            }
        }
        if (discountSum.compareTo(BigDecimal.ZERO) != 0){
            // Only a non-zero net reaches the device, as an item discount on the current device
            // position.
            fptr().discount(0, discountSum.doubleValue());
        }
        positionDiscounts.clear();
        // The sent net also lowers lastPositionSum, so a later percentage adjustment on the same
        // item works from the reduced amount. A net surcharge raises it.
        lastPositionSum = lastPositionSum.subtract(discountSum);
    }

    @Override
    public int type() {
        return 102;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        checkState(FPTR_PS_MONITOR);
        // Any check still open on the device is cancelled before the new one is opened.
        fptr().cancelCheck(false);
        setCancelled(false);
        setOpened(true);
        fptr().openFiscalCheck(4, true);
        setState(FPTR_PS_FISCAL_RECEIPT);
        // Per-receipt data is reset so adjustments, payments and the last item amount from the
        // previous receipt do not carry over.
        lastPositionSum = BigDecimal.ZERO;
        payments = new long[PAYMENT_COUNT];
        positionDiscounts.clear();
        subtotalDiscounts.clear();
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        // Only FPTR_PS_FISCAL_RECEIPT_ENDING is accepted, and printRecTotal reaches it once the
        // payments cover the receipt sum.
        checkState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        if (!isCancelled()){

            // Every slot is sent with its index as the payment type, including slots still at
            // zero.
            for(int i=0; i<payments.length; i++){
                fptr().payment(i, Utils.currencyToBigDecimal(payments[i], this.p.amountDecimalPlaces).doubleValue() );
            }
            checkResult(fptr().getFptr().CloseCheck());
        } else {
            checkResult(fptr().getFptr().CancelCheck());
            // The cancelled flag is cleared here as well as in beginFiscalReceipt.
            setCancelled(false);
        }
        setState(FPTR_PS_MONITOR);
    }


    /**
     * Печать позиции. Если получили количество 0 - считаем его равным 1. Если получили количество не 0, трактуем его в тысячных долях
     * */
    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice,
    String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        // Queued adjustments go out before the new item is registered, so they apply to the
        // previous item and use its lastPositionSum.
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);

        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;

        if (quantity==0){
            quan = BigDecimal.ONE;
        } else {
            // Example: a quantity of 2500 becomes 2.5 units.
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
        }
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));

        // A positive unitPrice is sent as the price, and the line amount is unitPrice times
        // quantity. Otherwise price is the line total and the unit price is derived from it.
        if (unitPrice>0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitPrice, this.p.amountDecimalPlaces);
            sum = quan.multiply(u);
            checkResult(fptr().getFptr().put_Price(u.doubleValue()));
        } else {
            BigDecimal p = Utils.currencyToBigDecimal(price, this.p.amountDecimalPlaces);
            sum = p;
            // divide(quan, 4) passes rounding mode 4 (half up) and keeps the scale of the
            // converted total. Example: 100.00 for quantity 3 gives a unit price of 33.33.
            checkResult(fptr().getFptr().put_Price(p.divide(quan, 4).doubleValue()));
        }

        // vatInfo is sent to the device as the department number.
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().Registration());

        // Stored after registration so the percentage adjustments queued for this item work from
        // its amount.
        lastPositionSum = sum;

        printLine(postLine);
    }

    /** Скидки\наценки на позицию*/
    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount,
                                       int vatInfo, String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);

        // A zero amount returns after the state check, before any line is printed, and queues
        // nothing.
        if (amount == 0) return;
        printLine(preLine);

        // The description is printed at once, but the adjustment itself is only queued here.
        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, this.p.font);
        }

        switch (adjustmentType) {

            //Если накидка-скидка идёт после продажи
            case FPTR_AT_AMOUNT_DISCOUNT: //Скидка
            // Fixed amounts are stored in currency and applied at the next item, subtotal, total or
            // void.
            case FPTR_AT_AMOUNT_SURCHARGE: //Наценка
                positionDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces) , adjustmentType, false , preLine , postLine, description));
                break;

            //Если накидка-скидка идёт после продажи
            case FPTR_AT_PERCENTAGE_DISCOUNT://Скидка проценты
            case FPTR_AT_PERCENTAGE_SURCHARGE://Наценка проценты
                // The percentage amount is divided twice by Utils.BD_100 to give the factor that
                // printPositionAppendix multiplies by lastPositionSum.
                positionDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;

            // An unknown type throws after preLine and the description have already been printed.
            default:
                // Если не одна из скидок\наценок
                throw new JposException(JPOS_E_ILLEGAL);
        }

        printLine(postLine);
    }

    @Override
    public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
        // Both queues are flushed first so the device sum includes every adjustment before
        // checkSubtotal compares it with the host value.
        printPositionAppendix();
        printSubtotalAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal subtotal = Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces);
        // The comparison runs only when the checkSubtotal setting is on.
        if (this.p.checkSubtotal)
            checkSubtotal(subtotal);
        fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)), 2, 2, this.p.font);
        printLine(postLine);
    }

    /** Скидки\наценки на чек*/
    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount,
                                           String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);

        // A zero amount returns after the state check, before any line is printed.
        if (amount == 0) return;
        printLine(preLine);

        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, this.p.font);
        }

        String discount = " СКИДКА";
        String charge   = " НАДБАВКА";

        // Each case prints its label and value right away but only queues the adjustment.
        // printSubtotalAppendix sends the device discount at the next subtotal or total.
        switch (adjustmentType) {

            case FPTR_AT_AMOUNT_DISCOUNT: //Скидка
                // The converted amount is formatted with two decimals, and Utils.stretch spreads
                // the label and the value over the device's line length.
                String sum = '=' + Utils.getDecimalFormat(2, true).format(Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces).doubleValue());
                fptr().printText(Utils.stretch(discount, sum, fptr().getFptr().get_CharLineLength()), 2,
                        0, this.p.font);
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces) , adjustmentType, false , preLine , postLine, description));
                break;

            case FPTR_AT_AMOUNT_SURCHARGE: //Наценка
                String sum1 = '=' + Utils.getDecimalFormat(2, true).format(Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces).doubleValue());
                fptr().printText(Utils.stretch(charge, sum1, fptr().getFptr().get_CharLineLength()), 2,
                        0, this.p.font);
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces) , adjustmentType, false , preLine , postLine, description));
                break;

            case FPTR_AT_PERCENTAGE_DISCOUNT://Скидка проценты
                // The printed percentage is the amount divided once by Utils.BD_100. The stored
                // factor is divided once more so printSubtotalAppendix can multiply it by
                // receiptSum().
                String percent = '=' + Utils.getDecimalFormat(2, true).format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText(Utils.stretch(discount, percent, fptr().getFptr().get_CharLineLength()), 2,
                        0, this.p.font);
                subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;

            case FPTR_AT_PERCENTAGE_SURCHARGE://Наценка проценты
                String percent2 = '=' + Utils.getDecimalFormat(2, true).format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText(Utils.stretch(charge, percent2, fptr().getFptr().get_CharLineLength()), 2,
                        0, this.p.font);
                subtotalDiscounts.add(new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;

            // An unknown type throws after preLine and the description have already been printed,
            // and nothing is queued.
            default:
                // Если не одна из скидок\наценок
                throw new JposException(JPOS_E_ILLEGAL);
        }

        printLine(postLine);
    }


    /**
     * Регистрирует оплату и проверяет, оплачен ли чек полностью
     * */

    @Override
    public void printRecTotal(long total, long payment, String paymentType, String preLine, String postLine) throws Exception {
        // Item and receipt adjustments are applied before the payment is checked against the
        // receipt sum.
        printPositionAppendix();
        // Both flushes run before the state check, so the queued adjustments are sent even if the
        // check then rejects the call.
        printSubtotalAppendix();
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});
        printLine(preLine);
        // The configured paymentTypes map turns the payment type name into the slot index.
        addPayment(this.p.paymentTypes.get(paymentType), payment);
        if (isPayed())
            setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        else
            setState(FPTR_PS_FISCAL_RECEIPT_TOTAL); // Ожидание оплаты или аннулирования
        printLine(postLine);
    }

    @Override
    public void printRecItemVoid(String description, long amount, int quantity, int vatInfo, long unitAmount,
                                 String unitName, String preLine, String postLine) throws Exception {
        // Adjustments queued for the previous item are sent before the reversal is registered.
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);

        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;

        if (quantity==0){
            quan = BigDecimal.ONE;
        } else {
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
        }
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));

        if (unitAmount>0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitAmount, this.p.amountDecimalPlaces);
            sum = quan.multiply(u);
            checkResult(fptr().getFptr().put_Price(u.doubleValue()));
        } else {
            BigDecimal a = Utils.currencyToBigDecimal(amount, this.p.amountDecimalPlaces);
            sum = a;
            checkResult(fptr().getFptr().put_Price(a.divide(quan, 4).doubleValue()));
        }

        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        // The reversal uses the same quantity, price and department rules as printRecItem.
        checkResult(fptr().getFptr().Storno());

        // lastPositionSum now holds the voided amount, so the percentage adjustments that follow
        // work from it.
        lastPositionSum = sum;

        printLine(postLine);
    }

    @Override
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount,
                                           int vatInfo, String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        checkResult(fptr().getFptr().ResetChargeDiscount());
        printLine(preLine);
        // The adjustment is queued negated, so it cancels the voided one at the next flush.
        Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
        // When voidedAdjustment returns null, nothing is queued, but ResetChargeDiscount has
        // already been sent to the device.
        if (voided != null)
            positionDiscounts.add(voided);
        printLine(postLine);
    }


}
