/*
 * Wraps one message string and, when executed, hands it unchanged to doPrintRecMessage on the
 * supplied service, without checking it.
 */
package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

public class PrintRecMessageRequest extends FiscalPrinterRequest{

    private final String message;

    public PrintRecMessageRequest(String message) {
        this.message = message;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        device.doPrintRecMessage(message);
    }
}
