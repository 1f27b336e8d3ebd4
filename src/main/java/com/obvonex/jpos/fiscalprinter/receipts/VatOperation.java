/*
 * Immutable pair of a VAT identifier and a voided flag, both fixed at construction and read
 * through plain getters.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

public class VatOperation {

    private final int vatInfo;
    private final boolean voided;

    public VatOperation(int vatInfo, boolean voided) {
        this.vatInfo = vatInfo;
        this.voided = voided;
    }

    public int vatInfo() {
        return vatInfo;
    }

    public boolean isVoided() {
        return voided;
    }
}
