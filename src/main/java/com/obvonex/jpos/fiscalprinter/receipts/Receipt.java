/*
 * Declares the operations a receipt offers, mirroring the JavaPOS fiscal printer calls: begin and
 * end of fiscal and non-fiscal documents, items, adjustments, voids, payments and free text, plus
 * queries for state, sum and payment status. In the shown receipts a document is opened by
 * beginFiscalReceipt or beginNonFiscal, receives print calls in between, and is finished by the
 * matching end call. The checkState overloads refuse calls made in the wrong printer state. Money
 * arrives as long values, and the shown receipts convert it to BigDecimal through
 * Utils.currencyToBigDecimal with the configured number of decimal places.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;
import com.obvonex.jpos.fiscalprinter.receipts.items.PrintBarcodeItem;

import java.math.BigDecimal;
import java.util.List;

public interface Receipt {
    // Тип чека
    int type();

    /**
     * CorrectionSellReceipt reads this in endFiscalReceipt to choose between closing and
     * cancelling the device check.
     */
    boolean isCancelled();

    /**
     * ReceiptBuy.isPayed compares the converted payment total with this value. ReceiptBuy's
     * percentage adjustments on the whole receipt are also computed from it.
     */
    BigDecimal receiptSum() throws Exception;

    /**
     * One of the jpos FPTR_PS_* constants. The shown receipts move through these as begin, item,
     * total and end calls arrive.
     */
    int getState();

    // Оплачен ли чек
    boolean isPayed() throws Exception;

    // Сверяет промежуточный итог кассы с суммой чека на принтере.
    void checkSubtotal(BigDecimal jposSubtotal) throws Exception;

    /**
     * Both shown fiscal receipts set this to true in beginFiscalReceipt.
     */
    boolean isOpened();

    // ************* Строительство чека ***************

    void beginNonFiscal() throws Exception;
    /**
     * NonFiscalReceipt runs this pair from FPTR_PS_MONITOR to FPTR_PS_NONFISCAL and back.
     */
    void endNonFiscal() throws Exception;

    /**
     * Both shown fiscal receipts require FPTR_PS_MONITOR. They cancel any check still open on the
     * device, open a new one and reset their per-receipt data.
     */
    void beginFiscalReceipt(boolean printHeader) throws Exception;
    /**
     * On a receipt that is not cancelled, the shown receipts send the payments and close the
     * device check. On a cancelled one they cancel the check. Either way they return to
     * FPTR_PS_MONITOR.
     */
    void endFiscalReceipt(boolean printHeader) throws Exception;

    /**
     * In the shown receipts, quantity is in thousandths and 0 means one unit. A positive unitPrice
     * is taken as the unit price; otherwise price is the line total and the unit price is derived
     * from it.
     */
    public void printRecItem(String description, long price, int quantity,
                             int vatInfo, long unitPrice, String unitName, String preLine,
                             String postLine, List<FiscalProperty> fiscalProperties) throws Exception;

    /**
     * ReceiptBuy only queues this adjustment, and sends it against the last item at the next item,
     * void, subtotal or total.
     */
    public void printRecItemAdjustment(int adjustmentType, String description, long amount,
                                       int vatInfo, String preLine, String postLine) throws Exception;

    public void printRecMessage(String message) throws Exception;

    public void printRecNotPaid(String description, long amount) throws Exception;

    public void printRecRefund(String description, long amount, int vatInfo, String preLine,
                               String postLine, List<FiscalProperty> fiscalProperties) throws Exception;

    /**
     * ReceiptBuy sends all queued adjustments before printing the subtotal, so the device sum
     * already includes them.
     */
    public void printRecSubtotal(long amount, String text, String preLine,
                                 String postLine) throws Exception;

    /**
     * ReceiptBuy prints the adjustment line at once but sends the receipt-level discount only at
     * the next subtotal or total.
     */
    public void printRecSubtotalAdjustment(int adjustmentType, String description,
                                           long amount, String preLine, String postLine) throws Exception;

    /**
     * Called once per payment. The shown receipts add up the payments and move to
     * FPTR_PS_FISCAL_RECEIPT_ENDING once the payments cover the receipt sum; otherwise they stay
     * at FPTR_PS_FISCAL_RECEIPT_TOTAL.
     */
    public void printRecTotal(long total, long payment, String paymentType, String preLine,
                              String postLine) throws Exception;

    public void printRecVoid(String description) throws Exception;

    public void printRecVoidItem(String description, long amount, int quantity,
                                 int adjustmentType, long adjustment, int vatInfo, String preLine,
                                 String postLine) throws Exception;

    public void printRecCash(long amount) throws Exception;

    public void printRecItemFuel(String description, long price, int quantity,
                                 int vatInfo, long unitPrice, String unitName, long specialTax,
                                 String specialTaxName) throws Exception;

    public void printRecItemFuelVoid(String description, long price, int vatInfo, long specialTax)
            throws Exception;

    public void printRecPackageAdjustment(int adjustmentType,
                                          String description, String vatAdjustment) throws Exception;

    public void printRecPackageAdjustVoid(int adjustmentType, String vatAdjustment) throws Exception;

    public void printRecRefundVoid(String description, long amount, int vatInfo, String preLine,
                                   String postLine) throws Exception;

    public void printRecSubtotalAdjustVoid(int adjustmentType, long amountVoid) throws Exception;

    public void printRecTaxID(String taxID) throws Exception;

    /**
     * ReceiptBuy registers a reversal using the same quantity and price rules as printRecItem.
     */
    public void printRecItemVoid(String description, long price, int quantity, int vatInfo,
                                 long unitPrice, String unitName, String preLine,
                                 String postLine) throws Exception;

    /**
     * ReceiptBuy queues a negated adjustment that cancels the voided one at the next flush.
     */
    void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount,
                                    int vatInfo, String preLine, String postLine) throws Exception;

    void printRecItemRefund(String description, long amount, int quantity, int vatInfo,
                            long unitAmount, String unitName, String preLine,
                            String postLine, List<FiscalProperty> fiscalProperties) throws Exception;

    void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo,
                                long unitAmount, String unitName, String preLine, String postLine) throws Exception;

    void printNormal(int station, String data) throws Exception;

    void printBarcode(PrintBarcodeItem barcodeItem) throws Exception;

    void printRecMessage(String message, boolean doubleWidth, boolean doubleHeight, int brightness, int font)
                                                                                           throws Exception;

    /**
     * CorrectionSellReceipt sends its pending item before the property. NullReceipt passes the
     * property straight to the device.
     */
    void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception;

    void printVatSum(long vatSum) throws Exception;

    /**
     * Accepts any of the listed states, for calls that are valid in more than one.
     */
    void checkState(int[] allowedStates) throws Exception;

    void checkState(int allowedState) throws Exception;

    void updatePrintFlag(boolean value);

    /**
     * vatInfo is matched against the configured VAT ids. CorrectionSellReceipt stores vatAmount as
     * that rate's total, replacing any earlier value.
     */
    void printRecVat(int vatInfo, long vatAmount) throws Exception;
}
