/*
 * Drives a refund receipt on the fiscal printer. Each refund position is sent with Return and each
 * voided position with Storno, while item and subtotal adjustments are queued and applied later.
 * Every position call, printRecSubtotal and printRecTotal first runs printPositionAppendix, which
 * nets the queued item adjustments against lastPositionSum and sends one discount call; subtotal
 * and total also run printSubtotalAppendix for the receipt-wide queue. printRecTotal adds payments
 * into fixed slots and moves the state to total or ending according to isPayed, and
 * endFiscalReceipt then sends every slot and closes the check, or cancels a cancelled receipt.
 * beginFiscalReceipt must come first, as it opens the device check and clears the payment slots
 * and both queues.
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

public class ReceiptBuyRefund extends BaseReceipt {

    /**
     * Number of payment slots; the index that properties.paymentTypes gives must be 0 to 3, or
     * addPayment throws ArrayIndexOutOfBoundsException.
     */
    private static final int PAYMENT_COUNT = 4;

    /**
     * Amounts paid per payment type, in the raw long currency units the caller passes, converted
     * to decimals only in isPayed and endFiscalReceipt.
     */
    private long payments[] = new long[PAYMENT_COUNT];
    /**
     * Item adjustments waiting to be applied to the last position; printPositionAppendix applies
     * them and clears the queue.
     */
    private Vector<Discount> positionDiscounts = new Vector<Discount>();
    /**
     * Receipt-wide adjustments waiting for the next subtotal or total; printSubtotalAppendix
     * applies them and clears the queue.
     */
    private Vector<Discount> subtotalDiscounts = new Vector<Discount>();

    /**
     * Amount of the most recent position and the base for percentage item adjustments; each
     * position call replaces it, and printPositionAppendix lowers it by the net adjustment it
     * applied.
     */
    private BigDecimal lastPositionSum = BigDecimal.ZERO;
    /**
     * Kept here as well as passed to the base class because this class reads amountDecimalPlaces,
     * paymentTypes, checkSubtotal and font from it.
     */
    private Properties properties;

    public ReceiptBuyRefund(FiscalPrinterImpl fptr, Properties properties) {
        super(properties, fptr);
        this.properties = properties;
    }

    private long payments() {
        // Sums all slots in raw units, so a receipt with no payments gives 0.
        long rez = 0;
        for (long mPayment : payments) {
            rez += mPayment;
        }
        return rez;
    }

    @Override
    public boolean isPayed() throws Exception {
        // Counts as paid when the converted payment total is at least receiptSum(), so overpaying
        // also counts, e.g. 500.00 paid against 480.00 gives true.
        return Utils.currencyToBigDecimal(payments(), properties.amountDecimalPlaces).compareTo(receiptSum()) >= 0;
    }

    /**
     * Adds to the slot, so a second total with the same payment type adds to the earlier amount.
     */
    private void addPayment(int payType, long amount) {
        // A slot is reset only by beginFiscalReceipt, which replaces the whole array.
        payments[payType] += amount;
    }

    /**
     * Net subtotal adjustment, with discounts positive and surcharges negative.
     */
    private void printSubtotalAppendix() throws Exception {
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
                    // Percentages are stored as fractions, so a stored 0.105 against a receipt sum
                    // of 1000 adds 105 to the net.
                    discountSum = discountSum.add(receiptSum().multiply(d.getDiscount()));
                    break;
                case FPTR_AT_PERCENTAGE_SURCHARGE:
                    discountSum = discountSum.subtract(receiptSum().multiply(d.getDiscount()));
                    break;
            }
        }
        // A net of zero sends nothing; this covers an empty queue and also a discount cancelled
        // out by an equal surcharge.
        if (discountSum.compareTo(BigDecimal.ZERO) != 0) {
            // Sent as one receipt-level discountCheck call, with a negative value when surcharges
            // outweigh discounts.
            fptr().discountCheck(0, discountSum.doubleValue());
        }
        // Cleared so that a later subtotal or total does not apply the same adjustments again.
        subtotalDiscounts.clear();
    }

    /**
     * Nets the queued item adjustments the same way, but percentages apply to lastPositionSum
     * rather than the receipt sum, and the result goes to the device as one discount call on the
     * last position.
     */
    private void printPositionAppendix() throws Exception {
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
                    // Example: a lastPositionSum of 200.00 with a stored 0.105 adds 21.00000 to
                    // the net discount.
                    discountSum = discountSum.add(lastPositionSum.multiply(d.getDiscount()));
                    break;
                case FPTR_AT_PERCENTAGE_SURCHARGE:
                    discountSum = discountSum.subtract(lastPositionSum.multiply(d.getDiscount()));
                    break;
            }
        }

        if (discountSum.compareTo(BigDecimal.ZERO) != 0) {
            fptr().discount(0, discountSum.doubleValue());
        }
        positionDiscounts.clear();
        // Keeps lastPositionSum equal to the adjusted position amount, e.g. 200.00 minus 21.00
        // gives 179.00, so a percentage queued after this point works from the reduced amount.
        lastPositionSum = lastPositionSum.subtract(discountSum);
    }

    @Override
    public int type() {
        return 103;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        // Allowed only from the monitor state, that is, with no receipt in progress.
        checkState(FPTR_PS_MONITOR);
        // Any check still open on the device is cancelled before the new one is opened.
        fptr().cancelCheck(false);
        setCancelled(false);
        setOpened(true);
        fptr().openFiscalCheck(5, true);
        setState(FPTR_PS_FISCAL_RECEIPT);
        // Fresh slots and empty queues keep amounts from the previous receipt from carrying over.
        payments = new long[PAYMENT_COUNT];
        positionDiscounts.clear();
        subtotalDiscounts.clear();
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        // Accepted after printRecTotal, whether the receipt is fully paid (ending) or not (total).
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT_ENDING, FPTR_PS_FISCAL_RECEIPT_TOTAL});
        if (!isCancelled()) {
            // Every slot is sent in index order, including those left at zero, before CloseCheck.
            for (int i = 0; i < payments.length; i++) {
                fptr().payment(i, Utils.currencyToBigDecimal(payments[i], properties.amountDecimalPlaces).doubleValue());
            }
            checkResult(fptr().getFptr().CloseCheck());

        } else {
            // A cancelled receipt sends no payments, and the flag is reset so the next receipt
            // starts uncancelled.
            checkResult(fptr().getFptr().CancelCheck());
            setCancelled(false);
        }
        // Both branches return to the monitor state so that beginFiscalReceipt can run again.
        setState(FPTR_PS_MONITOR);
    }

    @Override
    public void printRecRefund(String description, long amount, int vatInfo, String preLine, String postLine,
            List<FiscalProperty> fiscalProperties) throws Exception {
        // Runs before this position is sent, so queued item adjustments attach to the previous
        // position and not to this one.
        printPositionAppendix();

        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        // One unit with the full amount as its price, registered by Return as a refund position.
        checkResult(fptr().getFptr().put_Quantity(1.0));
        checkResult(fptr().getFptr().put_Price(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));
        checkResult(fptr().getFptr().put_EnableCheckSumm(false));
        checkResult(fptr().getFptr().Return());
        // Recorded so that item adjustments which follow use this refund amount as their
        // percentage base.
        lastPositionSum = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
        printLine(postLine);
    }

    @Override
    public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount,
            String unitName, String preLine, String postLine, List<FiscalProperty> fiscalProperties) throws Exception {
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        // Quantity comes in thousandths, e.g. 1500 becomes 1.5, and 0 is taken as one unit.
        if (quantity == 0) {
            quan = BigDecimal.ONE;
        } else {
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
        }
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
        // With a unit price, that price is sent as it is and the position sum is quantity times
        // price, e.g. 1.5 × 40.00 = 60.000.
        if (unitAmount > 0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces);
            sum = quan.multiply(u);
            checkResult(fptr().getFptr().put_Price(u.doubleValue()));
        } else {
            // Without a unit price, the price is the amount divided by quantity, rounded half up
            // at the amount's scale, e.g. 100.00 over 3 gives 33.33, while the position sum stays
            // 100.00.
            BigDecimal a = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
            sum = a;
            checkResult(fptr().getFptr().put_Price(a.divide(quan, BigDecimal.ROUND_HALF_UP).doubleValue()));
        }
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().Return());
        // Becomes the base for the percentage item adjustments that follow.
        lastPositionSum = sum;
        printLine(postLine);

    }

    @Override
    public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount,
            String unitName, String preLine, String postLine) throws Exception {
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal quan = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        if (quantity == 0) {
            quan = BigDecimal.ONE;
        } else {
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
        }
        // The position sum is worked out as in printRecItemRefund, but the price is then derived
        // from it.
        if (unitAmount > 0) {
            sum = quan.multiply(Utils.currencyToBigDecimal(unitAmount, properties.amountDecimalPlaces));
        } else {
            sum = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
        }
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().put_Quantity(quan.doubleValue()));
        // Divides the sum back by quantity, rounded half up at the sum's scale, so a unit price
        // comes back unchanged, e.g. 60.000 over 1.5 gives 40.000.
        checkResult(fptr().getFptr().put_Price(sum.divide(quan, BigDecimal.ROUND_HALF_UP).doubleValue()));
        // Storno sends the position as a void instead of a refund.
        checkResult(fptr().getFptr().Storno());
        lastPositionSum = sum;
        printLine(postLine);
    }

    @Override
    public void printRecSubtotal(long amount, String text, String preLine, String postLine) throws Exception {
        // Item adjustments are applied first so they attach to the last position before the
        // receipt-wide ones go out as a check discount.
        printPositionAppendix();
        printSubtotalAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        BigDecimal subtotal = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
        // When the checkSubtotal property is set, the caller's subtotal goes through checkSubtotal
        // before anything is printed.
        if (properties.checkSubtotal) {
            checkSubtotal(subtotal);
        }
        // Printed only as a text line with two decimals, not sent as a device subtotal command.
        fptr().printText(String.format("%s %s", text, Utils.getDecimalFormat(2, true).format(subtotal)), 2, 2,
                properties.font);
        printLine(postLine);
    }

    @Override
    public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount, String preLine,
            String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        // A zero adjustment is ignored after the state check, so neither preLine nor the
        // description is printed.
        if (amount == 0) {
            return;
        }
        printLine(preLine);
        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, properties.font);
        }
        // Labels for the printed adjustment line; Utils.stretch gets the label and the value with
        // the printer's character line length.
        String discount = " СКИДКА";
        String charge = " НАДБАВКА";
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT: {
                /* сумма скидки */
                String sum = '=' + Utils.getDecimalFormat(2, true).format(
                        Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue());
                fptr().printText(Utils.stretch(discount, sum, fptr().getFptr().get_CharLineLength()), 2, 0,
                        properties.font);
                // The line is printed now, but the amount reaches the device only when
                // printSubtotalAppendix runs at the next subtotal or total.
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine,
                        description));
                break;
            }
            case FPTR_AT_AMOUNT_SURCHARGE: {
                /* сумма надбавки */
                String sum = '=' + Utils.getDecimalFormat(2, true).format(
                        Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue());
                fptr().printText(Utils.stretch(charge, sum, fptr().getFptr().get_CharLineLength()), 2, 0,
                        properties.font);
                subtotalDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine, postLine,
                        description));
                break;
            }
            // The amount is a percentage in hundredths, so 1050 prints as 10.50% and is stored as
            // the fraction 0.105 that printSubtotalAppendix multiplies by the receipt sum.
            case FPTR_AT_PERCENTAGE_DISCOUNT: {
                /* процент скидки */
                String percent = '=' + Utils.getDecimalFormat(2, true)
                        .format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText(Utils.stretch(discount, percent, fptr().getFptr().get_CharLineLength()), 2, 0,
                        properties.font);
                subtotalDiscounts.add(
                        new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;
            }
            case FPTR_AT_PERCENTAGE_SURCHARGE: {
                /* процент надбавки */
                String percent = '=' + Utils.getDecimalFormat(2, true)
                        .format(new BigDecimal(amount).divide(Utils.BD_100).doubleValue()) + '%';
                fptr().printText(Utils.stretch(charge, percent, fptr().getFptr().get_CharLineLength()), 2, 0,
                        properties.font);
                subtotalDiscounts.add(
                        new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;
            }
            default:
                // An unknown type throws after preLine and the description have already been
                // printed.
                throw new JposException(JPOS_E_ILLEGAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo,
            String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        if (amount == 0) {
            return;
        }
        printLine(preLine);
        if (!description.isEmpty()) {
            fptr().printText(description, 2, 0, properties.font);
        }
        // Queued only, and sent when the next position, subtotal or total call runs
        // printPositionAppendix.
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_AMOUNT_SURCHARGE: {
                positionDiscounts.add(new Discount(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces), adjustmentType, false, preLine,
                        postLine, description));
                break;
            }
            // Percentages come in hundredths, e.g. 250 means 2.50% and is stored as 0.025 to be
            // applied to lastPositionSum; unlike subtotal adjustments, no value line is printed
            // here.
            case FPTR_AT_PERCENTAGE_DISCOUNT:
            case FPTR_AT_PERCENTAGE_SURCHARGE: {
                positionDiscounts.add(
                        new Discount(new BigDecimal(amount).divide(Utils.BD_100).divide(Utils.BD_100), adjustmentType, false, preLine, postLine, description));
                break;
            }
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecTotal(long total, long payment, String description, String preLine, String postLine)
            throws Exception {
        // Both queues are applied before the payment is recorded, item adjustments first.
        printPositionAppendix();
        printSubtotalAppendix();
        // Also accepted in the total state, so a receipt can be paid over several printRecTotal
        // calls, each adding to its payment slot.
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});
        printLine(preLine);
        // The description selects the payment slot through properties.paymentTypes.
        addPayment(properties.paymentTypes.get(description), payment);
        // Moves to ending once the receipt is paid in full, otherwise to total, which allows
        // another printRecTotal.
        if (this.isPayed()) {
            setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
        } else {
            setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
        }
        printLine(postLine);
    }

    @Override
    public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo,
            String preLine, String postLine) throws Exception {
        checkState(FPTR_PS_FISCAL_RECEIPT);
        // ResetChargeDiscount goes to the device before the reversing adjustment is queued.
        checkResult(fptr().getFptr().ResetChargeDiscount());
        printLine(preLine);
        // Queued negated, so it cancels the voided adjustment when printPositionAppendix runs.
        Discount voided = voidedAdjustment(adjustmentType, amount, preLine, postLine, description);
        // When voidedAdjustment returns null, nothing is queued.
        if (voided != null)
            positionDiscounts.add(voided);
        printLine(postLine);
    }

    @Override
    public void printRecRefundVoid(String description, long amount, int vatInfo, String preLine, String postLine)
            throws Exception {

        // Applies pending item adjustments to the previous position before this void is sent.
        printPositionAppendix();
        checkState(FPTR_PS_FISCAL_RECEIPT);
        printLine(preLine);
        checkResult(fptr().getFptr().put_Department(vatInfo));
        checkResult(fptr().getFptr().put_TextWrap(2));
        checkResult(fptr().getFptr().put_Name(description));
        checkResult(fptr().getFptr().put_Quantity(1.0));
        checkResult(fptr().getFptr().put_Price(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces).doubleValue()));
        // Storno with quantity 1 and the full amount as price voids a whole refund line.
        checkResult(fptr().getFptr().Storno());
        // Becomes the base for the percentage item adjustments that follow.
        lastPositionSum = Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces);
        printLine(postLine);
    }
}
