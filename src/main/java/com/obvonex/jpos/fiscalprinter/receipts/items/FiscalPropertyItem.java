/*
 * Wraps one FiscalProperty and, when printed, hands it to writeFiscalProperty; no text line is
 * printed, and any exception reaches the caller.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;

public class FiscalPropertyItem implements PrintItem {
    private FiscalProperty fiscalProperty;

    public FiscalPropertyItem(FiscalProperty fiscalProperty) {
        this.fiscalProperty = fiscalProperty;
    }

    public void print(FiscalPrinterImpl fptr) throws Exception {
        fptr.writeFiscalProperty(fiscalProperty);
    }
}
