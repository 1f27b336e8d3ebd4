package com.obvonex.jpos.fiscalprinter.requests;

import com.obvonex.jpos.fiscalprinter.FiscalPrinterService;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;

import java.util.List;

/**
 * Captures a refund line's description, amount, VAT code, surrounding lines and fiscal properties,
 * then replays them through doPrintRecRefund when execute is called.
 */
public class PrintRecRefundRequest extends FiscalPrinterRequest{

    private final String description;
    private final long amount;
    private final int vatInfo;
    private final String preLine;
    private final String postLine;
    /**
     * Only the list reference is kept, so changes the caller makes to the list after construction
     * are visible when execute runs.
     */
    private final List<FiscalProperty> fiscalProperties;

    public PrintRecRefundRequest(String description, 
                                 long amount, 
                                 int vatInfo, 
                                 String preLine,
                                 String postLine,
                                 List<FiscalProperty> fiscalProperties) {
        this.description = description;
        this.amount = amount;
        this.vatInfo = vatInfo;
        this.preLine = preLine;
        this.postLine = postLine;
        this.fiscalProperties = fiscalProperties;
    }

    @Override
    public void execute(FiscalPrinterService device) throws Exception{
        // Arguments are forwarded in constructor order, with the property list passed last and
        // unchanged, even when it is null.
        device.doPrintRecRefund(description, 
                                amount, 
                                vatInfo, 
                                preLine, 
                                postLine,
                                fiscalProperties);
    }
}
