/*
 * Base for request objects that capture one fiscal printer call's arguments and later replay that
 * call through execute on a FiscalPrinterService.
 */
package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

public abstract class FiscalPrinterRequest {

    private static int requestID = 0;
    private int id = 0;

    public FiscalPrinterRequest() {
        // The static counter is shared by every subclass, so IDs run 1, 2, 3 across all request
        // types.
        requestID++;
        id = requestID;
    }

    public int getID() {
        return this.id;
    }

    abstract public void execute(FiscalPrinterService device) throws Exception;
}
