/*
 * Holds six public long tax counters, each starting at zero and freely mutable.
 */
package com.obvonex.jpos.fiscalprinter.receipts.entities;

public class Taxes {
    public long vat0 = 0;
    public long vatNone = 0;
    public long vat10 = 0;
    public long vat110 = 0;
    public long vat20 = 0;
    public long vat120 = 0;
}
