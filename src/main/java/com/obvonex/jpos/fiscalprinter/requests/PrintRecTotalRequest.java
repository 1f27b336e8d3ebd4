package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

/**
 * Captures a receipt total, the payment toward it and descriptive lines, then forwards them to
 * doPrintRecTotal when execute runs.
 */
public class PrintRecTotalRequest extends FiscalPrinterRequest{

    private final long total;
    private final long payment;
    private final String description;
    private final String preLine;
    private final String postLine;

    /**
     * Both total and payment are long, so swapped arguments at a call site compile and silently
     * reach the service reversed.
     */
    public PrintRecTotalRequest(long total, 
                                long payment, 
                                String description,
                                String preLine, 
                                String postLine) {
        // Assigning payment before total has no effect, because each final field is set once from
        // its own parameter.
        this.payment = payment;
        this.total = total;
        this.description = description;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        // Total precedes payment here, matching the constructor's parameter order.
        device.doPrintRecTotal(total, 
                               payment, 
                               description, 
                               preLine, 
                               postLine);
    }
}
