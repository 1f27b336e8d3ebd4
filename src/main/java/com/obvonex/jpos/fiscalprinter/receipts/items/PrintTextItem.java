/*
 * Prints one stored text line with the configured font. Unlike printLine, empty text is still
 * sent, and DriverException from printText reaches the caller.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

public class PrintTextItem implements PrintItem {
    private String text = "";
    private Properties properties;
    
    public PrintTextItem(Properties props, String text) {
        this.text = text;
        properties = props;
    }

    public void print(FiscalPrinterImpl fptr) throws DriverException {
        fptr.printText(text, 2, 0, properties.font);      
    }
}
