package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

/**
 * Holds an adjustment applied to the receipt subtotal and replays it through
 * doPrintRecSubtotalAdjustment. Unlike the item adjustment requests, it carries no VAT code.
 */
public class PrintRecSubtotalAdjustmentRequest extends FiscalPrinterRequest{

    private final int adjustmentType;
    private final String description;
    private final long amount;
    private final String preLine;
    private final String postLine;

    /**
     * Values are stored without checks, so an unknown adjustment type or negative amount is left
     * for the service to handle.
     */
    public PrintRecSubtotalAdjustmentRequest(int adjustmentType, 
                                             String description, 
                                             long amount, 
                                             String preLine,
                                             String postLine) {
        this.adjustmentType = adjustmentType;
        this.description = description;
        this.amount = amount;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        // Arguments are forwarded in constructor order, and any exception passes unchanged to
        // whoever runs execute.
        device.doPrintRecSubtotalAdjustment(adjustmentType, 
                                            description, 
                                            amount,
                                            preLine, 
                                            postLine);
    }
}
