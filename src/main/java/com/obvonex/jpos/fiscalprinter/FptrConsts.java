package com.obvonex.jpos.fiscalprinter;

/**
 * Marker interface of the classes that talk to the ATOL driver.
 */
public interface FptrConsts {
}
