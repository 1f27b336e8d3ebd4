/*
 * Immutable subtotal record: an amount plus its text and the lines printed before and after it.
 * All values are fixed at construction and read back through getters. No argument is checked, so
 * any may be null.
 */
package com.obvonex.jpos.fiscalprinter.receipts.entities;

import java.math.BigDecimal;

public class Subtotal {
    private final BigDecimal amount;
    private final String text;
    private final String preLine;
    private final String postLine;

    public Subtotal(BigDecimal amount, String text, String preLine, String postLine) {
        this.amount = amount;
        this.text = text;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getText() {
        return text;
    }

    public String getPreLine() {
        return preLine;
    }

    public String getPostLine() {
        return postLine;
    }
}
