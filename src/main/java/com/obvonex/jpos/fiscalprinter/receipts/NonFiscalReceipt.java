package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

public class NonFiscalReceipt extends BaseReceipt {

    Properties p;

    public NonFiscalReceipt(FiscalPrinterImpl fptr, Properties p){
        super(p, fptr);
        this.p = p;
    }


    @Override
    public int type() {
        return 5;
    }

    @Override
    public void beginNonFiscal() throws Exception{
        checkState(1);
        // The device mode is switched before entering state 9, which endNonFiscal requires.
        fptr().setMode(2);
        setState(9);
    }

    @Override
    public void endNonFiscal() throws Exception {
        checkState(9);
        // The device document is closed only when the footer option is on. Otherwise the receipt
        // returns to state 1 with nothing sent.
        if (p.printNonFiscalFooter) {
            fptr().closeDocument();
        }
        setState(1);
    }

}
