/*
 * Opens a fiscal receipt of the stored type. Because setPrintCheck can change printCheck after
 * construction, openFiscalCheck receives whatever value is current when print runs.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;

public class OpenReceiptPrintItem extends BasePrintItem {
    private final int receiptType;
    private boolean printCheck;

    public OpenReceiptPrintItem(int receiptType, boolean printCheck) {
        this.receiptType = receiptType;
        this.printCheck = printCheck;
    }

    public void setPrintCheck(boolean printCheck) {
        this.printCheck = printCheck;
    }

    @Override
    public void print(FiscalPrinterImpl fptr) throws Exception {
        fptr.openFiscalCheck(receiptType, printCheck);
    }
}
