/*
 * Builds a correction receipt on the fiscal device from one item, per-rate tax totals and a list
 * of payments, and holds back all device work for the item until it has to be sent. printRecItem
 * only stores the item and its sum. printRecTotal records payments and compares their total with
 * that sum to choose the next state. printRecVat records a total for each configured rate.
 * printPosition registers the stored item when printFiscalProperty or endFiscalReceipt calls it.
 * endFiscalReceipt then writes the non-zero tax totals as fiscal properties, sends each payment
 * and closes the check, or cancels the check if the receipt was cancelled.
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

/**
 * Чек коррекции
 * */
public class CorrectionSellReceipt extends BaseReceipt {

    /**
     * Local variables named p in endFiscalReceipt and printRecItem shadow this field, so those
     * methods reach the settings through this.p.
     */
    private Properties p=null;
    /**
     * Kept in call order. Each printRecTotal call appends one entry, even for a repeated payment
     * type, and endFiscalReceipt sends the entries in that order.
     */
    private List<Payment> payments = new ArrayList<Payment>();

    /**
     * The one pending item, or null when none is waiting or printPosition has already sent it. A
     * second printRecItem before the item is sent replaces it.
     */
    private PositionNewOrder position;
    /**
     * Per-rate totals filled by printRecVat. A rate left at zero is not written when the receipt
     * ends.
     */
    private Taxes taxes = new Taxes();
    /**
     * Price times quantity of the receipt's item. It outlives the position, which is cleared once
     * sent.
     */
    private BigDecimal positionSum = BigDecimal.ZERO;

    public CorrectionSellReceipt(FiscalPrinterImpl fptr, Properties properties){
        super(properties, fptr);
        this.p = properties;
    }

    @Override
    public int type(){
        return 6;
    }


    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        checkState(FPTR_PS_MONITOR);
        // Any check still open on the device is cancelled before the new one is opened, so the new
        // check does not inherit another one's contents.
        fptr().cancelCheck(false);
        setCancelled(false);
        setOpened(true);
        fptr().openFiscalCheck(7,true);
        setState(FPTR_PS_FISCAL_RECEIPT);
        // Payments, the pending position and the tax totals belong to one receipt and are reset on
        // every open.
        payments = new ArrayList<Payment>();
        position = null;
        positionSum = BigDecimal.ZERO;
        taxes = new Taxes();

    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception{
        if (!isCancelled()) {
           printPosition();
           // Each non-zero tax total is written as its own fiscal property, and zero totals are
           // skipped. An amount set by printRecVat stays until that rate is set again or the
           // receipt ends.
           if (taxes.vat20 != 0)
               fptr().writeFiscalProperty(1102, 3, String.valueOf(taxes.vat20));
           if (taxes.vat10 != 0)
               fptr().writeFiscalProperty(1103, 3, String.valueOf(taxes.vat10));
           if (taxes.vat0 != 0)
               fptr().writeFiscalProperty(1104, 3, String.valueOf(taxes.vat0));
           if (taxes.vatNone != 0)
               fptr().writeFiscalProperty(1105, 3, String.valueOf(taxes.vatNone));
           if (taxes.vat120 != 0)
               fptr().writeFiscalProperty(1106, 3, String.valueOf(taxes.vat120));
           if (taxes.vat110 != 0)
               fptr().writeFiscalProperty(1107, 3, String.valueOf(taxes.vat110));

           // The loop variable p shadows the settings field, so the field is reached as this.p.
           // Each payment is converted with the configured decimal places and sent on its own.
           for (Payment p : this.payments){
               fptr().payment(p.getType(),Utils.currencyToBigDecimal(p.getSum(), this.p.amountDecimalPlaces).doubleValue());
           }

            // Reached only when the receipt was not cancelled. In that case the item, taxes and
            // payments have all been sent before the check is closed.
            closeAndCheck();
        } else {
            // A cancelled receipt sends nothing that was collected. The device check is cancelled
            // and the collected data stays until the next beginFiscalReceipt resets it.
            fptr().cancelCheck(false);
        }
        setState(FPTR_PS_MONITOR);

    }

    private void printPosition() throws Exception {
        // Does nothing when no item is pending. Because of this, calling it from both
        // printFiscalProperty and endFiscalReceipt sends the item only once.
        if (position != null){
            printLine(position.getPreLine());

            checkResult(fptr().getFptr().put_Price(position.getPrice().doubleValue()));
            checkResult(fptr().getFptr().put_Quantity(position.getQuantity().doubleValue()));
            // The line amount is computed again from price and quantity, in the same way as
            // positionSum.
            checkResult(fptr().getFptr().put_PositionSum(position.getPrice().multiply(position.getQuantity()).doubleValue()));
            // Utils.correctVatId takes the settings and the stored vatInfo and produces the tax
            // number the device receives.
            checkResult(fptr().getFptr().put_TaxNumber(Utils.correctVatId(p, position.getVat())));
            checkResult(fptr().getFptr().put_Alignment(0));
            checkResult(fptr().getFptr().put_TextWrap(2));
            checkResult(fptr().getFptr().put_Name(position.getName()));

            if (position.isVoided()) {
                checkResult(fptr().getFptr().Storno());
            } else {
                checkResult(fptr().getFptr().Correction());
            }

            printLine(position.getPostLine());
            // Clearing the field stops a later printPosition call from registering the same item
            // again.
            position = null;
        }
    }

    @Override
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice,
                             String unitName, String preLine, String postLine, List<FiscalProperty> properties) throws Exception {
        // Accepted only in FPTR_PS_FISCAL_RECEIPT. This call then moves the receipt on to
        // FPTR_PS_FISCAL_RECEIPT_TOTAL.
        checkState(FPTR_PS_FISCAL_RECEIPT);

        position = new PositionNewOrder();
        position.setPreLine(preLine);
        position.setPostLine(postLine);
        position.setName(description);
        position.setVat(vatInfo);
        position.setVoided(false);

        BigDecimal quan;
        // Quantity arrives in thousandths, so 2500 becomes 2.5 units. A quantity of 0 is taken as
        // one unit, which also keeps the division below from dividing by zero.
        if (quantity==0){
            quan = BigDecimal.ONE;
        } else {
            quan = new BigDecimal(quantity).divide(new BigDecimal(1000));
        }
        position.setQuantity(quan);

        if (unitPrice>0) {
            BigDecimal u = Utils.currencyToBigDecimal(unitPrice, this.p.amountDecimalPlaces);
            position.setPrice(u);
        } else {
            BigDecimal p = Utils.currencyToBigDecimal(price, this.p.amountDecimalPlaces);
            // divide(quan, 4) passes rounding mode 4 (half up) and keeps the scale of the
            // converted total. Example: 100.00 for quantity 3 gives a unit price of 33.33.
            position.setPrice(p.divide(quan, 4));
        }
        // Example: a unit price of 40.00 and a quantity of 2.5 give 100.000.
        positionSum = position.getPrice().multiply(position.getQuantity());


        setState(FPTR_PS_FISCAL_RECEIPT_TOTAL);
    }

    @Override
    public void printRecTotal(long total, long payment, String paymentType, String preLine, String postLine) throws Exception {
        checkState(new int[]{FPTR_PS_FISCAL_RECEIPT, FPTR_PS_FISCAL_RECEIPT_TOTAL});

        payments.add(new Payment(this.p.paymentTypes.get(paymentType), payment));
        long sum = 0L;
        // Payments are added in raw units and converted only for the comparison below.
        for (Payment p : payments){ sum += p.getSum(); }

        // Example: with positionSum at 150.00, a payment converting to 100.00 keeps
        // FPTR_PS_FISCAL_RECEIPT_TOTAL, and a further 50.00 reaches FPTR_PS_FISCAL_RECEIPT_ENDING.
        // With no item, positionSum is zero, so any payment ends the receipt.
        if (positionSum.compareTo(Utils.currencyToBigDecimal(sum, this.p.amountDecimalPlaces)) > 0){
            setState(FPTR_PS_FISCAL_RECEIPT_TOTAL); // Ожидание оплаты или аннулирования
        } else {

            setState(FPTR_PS_FISCAL_RECEIPT_ENDING); // Оплата завершена
        }
    }

    @Override
    public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
        // The pending item is registered first, so the property is printed after that item on the
        // device.
        printPosition();
        fiscalProperty.print(fptr());
    }

    @Override
    public void printRecVat(int vatInfo, long amount) throws Exception{

        // The first matching configured id wins, so if two settings share an id, only the earlier
        // branch is filled. A vatInfo that matches none of them is ignored. vat18 fills the vat20
        // total and vat118 fills vat120.
        if (vatInfo == this.p.vat0){
            taxes.vat0 = amount;
        } else if (vatInfo == this.p.vatNo){
            taxes.vatNone = amount;
        } else if (vatInfo == this.p.vat10){
            taxes.vat10 = amount;
        } else if (vatInfo == this.p.vat110){
            taxes.vat110 = amount;
        } else if (vatInfo == this.p.vat18){
            taxes.vat20 = amount;
        } else if (vatInfo == this.p.vat118){
            taxes.vat120 = amount;
        }
    }
}
