/*
 * Holds a cash amount from construction and, when executed, passes it unchanged to doPrintRecCash
 * on the given service.
 */
package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

public class PrintRecCashRequest extends FiscalPrinterRequest{

    private final long currency;

    public PrintRecCashRequest(long currency) {
        this.currency = currency;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        device.doPrintRecCash(currency);
    }
}
