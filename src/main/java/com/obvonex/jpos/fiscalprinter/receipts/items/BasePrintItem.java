/*
 * Shared base for print items whose printLine sends text with the configured font, skipping empty
 * text and swallowing any exception, including one from null text.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

public abstract class BasePrintItem implements PrintItem {
    protected void printLine(FiscalPrinterImpl fptr, Properties properties, String text) {
        try {
            if (!text.equals("")) {
                fptr.printText(text, 2, 0, properties.font);
            }
        } catch (Exception e) {
        }
    }
}
