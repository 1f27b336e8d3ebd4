/*
 * Prints a subtotal block: the pre-line, then the subtotal text and its formatted amount joined by
 * a space, then the post-line. Pre- and post-lines go through printLine, so empty ones are skipped
 * and their errors swallowed, while errors from the middle line propagate.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Subtotal;

public class SubtotalPrintItem extends BasePrintItem {
    private final Subtotal subtotal;
    private Properties properties;

    public SubtotalPrintItem(Properties properties, Subtotal subtotal) {
        this.subtotal = subtotal;
        this.properties = properties;
    }

    public void print(FiscalPrinterImpl fptr) throws Exception {
        this.printLine(fptr, properties, this.subtotal.getPreLine());
        fptr.printText(String.format("%s %s", this.subtotal.getText(), Utils.getDecimalFormat(2, true).format(this.subtotal.getAmount())), 2, 2, properties.font);
        this.printLine(fptr, properties, this.subtotal.getPostLine());
    }
}
