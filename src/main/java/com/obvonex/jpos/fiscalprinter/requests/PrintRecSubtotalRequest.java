package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

/**
 * Keeps a subtotal amount with optional lines before and after it, and replays them as one
 * doPrintRecSubtotal call when execute is invoked.
 */
public class PrintRecSubtotalRequest extends FiscalPrinterRequest{

    private final long amount;
    private final String preLine;
    private final String postLine; 

    public PrintRecSubtotalRequest(long amount, String preLine, String postLine) {
        this.amount = amount;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        device.doPrintRecSubtotal(amount, preLine, postLine);
    }
}
