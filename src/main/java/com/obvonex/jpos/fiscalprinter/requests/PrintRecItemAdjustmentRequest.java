/*
 * Captures the six arguments of an item adjustment at construction and replays them, in the same
 * order, as one doPrintRecItemAdjustment call when execute receives a service.
 */
package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

public class PrintRecItemAdjustmentRequest extends FiscalPrinterRequest{
    private final int adjustmentType;
    private final String description;
    private final long amount;
    private final int vatInfo;
    private final String preLine;
    private final String postLine;

    /**
     * Nothing is checked or converted here, so null strings, negative amounts or unknown
     * adjustment and VAT codes reach the service exactly as given.
     */
    public PrintRecItemAdjustmentRequest(int adjustmentType, 
                                         String description, 
                                         long amount,
                                         int vatInfo,
                                         String preLine, 
                                         String postLine) {
        this.adjustmentType = adjustmentType;
        this.description = description;
        this.amount = amount;
        this.vatInfo = vatInfo;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    /**
     * Exceptions thrown by the service pass straight to the caller, because execute neither
     * catches nor retries.
     */
    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        device.doPrintRecItemAdjustment(adjustmentType, 
                                        description, 
                                        amount, 
                                        vatInfo,
                                        preLine, 
                                        postLine);
    }
}
