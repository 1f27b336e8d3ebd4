/*
 * Holds four tax rates addressed by a 1-based index, each starting at zero. get and put map index
 * i to slot i - 1 and throw IllegalArgumentException outside 1..4, so get(4) reads the last slot
 * while get(0) or put(5, x) throw.
 */
package com.obvonex.jpos.fiscalprinter;

import java.math.BigDecimal;
import java.util.Vector;

public class VatTable {

    public static final int VAT_COUNT = 4;

    private Vector<BigDecimal> table = new Vector<BigDecimal>();

    public VatTable() {
        for (int i =0; i < VAT_COUNT; i++) {
            table.addElement(new BigDecimal(0.0));
        }
    }

    public BigDecimal get(int i) {
        if (1 <= i && i <= VAT_COUNT) {
            return table.get(i - 1);
        }
        throw new IllegalArgumentException("Invalid vat index");
    }

    public void put(int i, BigDecimal tax) {
        if (1 <= i && i <= VAT_COUNT) {
            table.setElementAt(tax, i - 1);
        } else {
            throw new IllegalArgumentException("Invalid vat index");
        }
    }

}
