package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

/**
 * Holds a description and, when executed, passes it unchanged to doPrintRecVoid on the given
 * service, without any checks.
 */
public class PrintRecVoidRequest extends FiscalPrinterRequest{

    private final String description;

    public PrintRecVoidRequest(String description) {
        this.description = description;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        device.doPrintRecVoid(description);
    }
}
