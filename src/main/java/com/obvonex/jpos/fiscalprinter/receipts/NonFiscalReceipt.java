/*
 * Handles a non-fiscal document. beginNonFiscal is allowed only from FPTR_PS_MONITOR; it switches
 * the device to mode 2 and enters FPTR_PS_NONFISCAL. endNonFiscal is allowed only from that state;
 * it returns to FPTR_PS_MONITOR and closes the device document only when printNonFiscalFooter is
 * set.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

import static jpos.FiscalPrinterConst.FPTR_PS_MONITOR;
import static jpos.FiscalPrinterConst.FPTR_PS_NONFISCAL;

public class NonFiscalReceipt extends BaseReceipt {

    /**
     * Read only in endNonFiscal, for its printNonFiscalFooter flag.
     */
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
        checkState(FPTR_PS_MONITOR);
        fptr().setMode(2);
        setState(FPTR_PS_NONFISCAL);
    }

    @Override
    public void endNonFiscal() throws Exception {
        checkState(FPTR_PS_NONFISCAL);
        if (p.printNonFiscalFooter) {
            fptr().closeDocument();
        }
        setState(FPTR_PS_MONITOR);
    }

}
