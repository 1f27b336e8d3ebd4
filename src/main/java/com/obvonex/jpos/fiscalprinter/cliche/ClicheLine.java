/*
 * A cliche line that can print itself on the given fiscal printer.
 */
package com.obvonex.jpos.fiscalprinter.cliche;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;

public interface ClicheLine {

    void print(FiscalPrinterImpl printer) throws DriverException;

}
