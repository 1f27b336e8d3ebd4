package com.obvonex.jpos.fiscalprinter.receipts.entities;

import java.math.BigDecimal;

/**
 * Amount or percentage adjustment for a receipt or position. The value, type and voided flag are
 * fixed at construction. absDiscount stays null until setAbsDiscount is called. Types 1 and 3 add
 * to a position sum, 2 and 4 subtract. A voided adjustment holds the negated value, so a position's
 * adjustment sum counts it back.
 */
public class Discount {
    private final BigDecimal discount;
    private final int discountType;
    private final boolean voided;
    private String preLine;
    private String postLine;
    private String description;
    /**
     * Null until setAbsDiscount is called; the constructor never sets it.
     */
    private BigDecimal absDiscount;

    public Discount(BigDecimal discount, int discountType, boolean voided, String preLine, String postLine, String description) {
        this.discount = discount;
        this.discountType = discountType;
        this.voided = voided;
        this.preLine = preLine;
        this.postLine = postLine;
        this.description = description;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public int getDiscountType() {
        return discountType;
    }

    public boolean isVoided() {
        return voided;
    }

    public String getPreLine() {
        return preLine;
    }

    public String getPostLine() {
        return postLine;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getAbsDiscount() {
        return absDiscount;
    }

    public void setAbsDiscount(BigDecimal absDiscount) {
        this.absDiscount = absDiscount;
    }
}
