/*
 * Stores the arguments of an item adjustment void and replays them through
 * doPrintRecItemAdjustmentVoid. Its fields and argument order match PrintRecItemAdjustmentRequest,
 * so only the service method called differs.
 */
package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;

public class PrintRecItemAdjustmentVoidRequest extends FiscalPrinterRequest{

    private final int adjustmentType;
    private final String description;
    private final long amount;
    private final int vatInfo;
    private final String preLine;
    private final String postLine;

    public PrintRecItemAdjustmentVoidRequest(int adjustmentType, 
                                         String description, 
                                         long amount,
                                         int vatInfo,
                                         String preLine, 
                                         String postLine) {
        // The order of these assignments has no effect, because each final field is set exactly
        // once from its own parameter.
        this.description = description;
        this.adjustmentType = adjustmentType;
        this.amount = amount;
        this.vatInfo = vatInfo;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        // Arguments go out in the constructor's parameter order, and any service exception
        // propagates unchanged to whoever runs execute.
        device.doPrintRecItemAdjustmentVoid(adjustmentType, 
                                            description, 
                                            amount, 
                                            vatInfo,
                                            preLine, 
                                            postLine);
    }

}
