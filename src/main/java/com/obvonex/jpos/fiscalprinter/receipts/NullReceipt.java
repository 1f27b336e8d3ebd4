/*
 * Rejects beginFiscalReceipt and endFiscalReceipt through notSupported and reports type 0. It
 * still passes fiscal property items straight to the device without any state check, so properties
 * reach the printer even when no fiscal receipt is open.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.items.FiscalPropertyItem;

/**
 * Реакция на запрос не выбранного типа чека.
 */
public class NullReceipt extends BaseReceipt {

    public NullReceipt(FiscalPrinterImpl fptr, Properties p) {
        super(p, fptr);
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void beginFiscalReceipt(boolean printHeader) throws Exception {
        notSupported();
    }

    @Override
    public void endFiscalReceipt(boolean printHeader) throws Exception {
        notSupported();
    }


    /**
     * Свойства по умолчанию делегируем дальше для приказа ККМ
     * */
    @Override
    public void printFiscalProperty(FiscalPropertyItem fiscalProperty) throws Exception {
        fiscalProperty.print(fptr());
    }

}
