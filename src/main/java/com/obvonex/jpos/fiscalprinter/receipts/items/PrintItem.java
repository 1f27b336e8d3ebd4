/*
 * A receipt step that writes itself to the given FiscalPrinterImpl when print is called.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;

public interface PrintItem {
    void print(FiscalPrinterImpl fptr) throws Exception;
}
