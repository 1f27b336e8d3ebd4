package com.obvonex.jpos.fiscalprinter.receipts.entities;

/**
 * One payment of a receipt: payment type 0..3 and the sum in currency units.
 */
public class Payment {
    private final int type;
    private final long sum;

    public Payment(int type, long sum) {
        this.type = type;
        this.sum = sum;
    }

    public int getType() {
        return type;
    }

    public long getSum() {
        return sum;
    }
}
