package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

/**
 * Captures the arguments of a refund void and replays them through doPrintRecRefundVoid. It uses
 * the refund request's fields except the fiscal property list, which this call does not take.
 */
public class PrintRecRefundVoidRequest extends FiscalPrinterRequest{
    private final String description;
    private final long amount;
    private final int vatInfo;
    private final String preLine;
    private final String postLine;

    /**
     * No validation happens here, so values reach the service exactly as passed, nulls included.
     */
    public PrintRecRefundVoidRequest(String description, 
                                     long amount, 
                                     int vatInfo, 
                                     String preLine, 
                                     String postLine) {
        this.description = description;
        this.amount = amount;
        this.vatInfo = vatInfo;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        // The five values are passed in the constructor's order, and a service exception
        // propagates to the caller of execute.
        device.doPrintRecRefundVoid(description, 
                                    amount, 
                                    vatInfo, 
                                    preLine, 
                                    postLine);
    }
}
