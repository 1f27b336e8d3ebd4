/*
 * Collects a receipt position's data before registration: text, amounts, tax, unit, lines printed
 * around it, fiscal tags and attached discounts. It is a mutable bean and does not validate or
 * compute anything. The lists it returns are the live ones, so changes through them update the
 * position.
 */
package com.obvonex.jpos.fiscalprinter.receipts.entities;

import com.obvonex.jpos.fiscalprinter.FiscalProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A receipt position held until it is registered. The price stays null until it is set, which the
 * receipts read as "no item yet".
 */
public class PositionNewOrder {
    private String name = "";
    /**
     * Null until setPrice is called, which marks that no item is held yet.
     */
    private BigDecimal price;
    /**
     * Quantity and sum are also null until they are set. Nothing derives the sum from price and
     * quantity.
     */
    private BigDecimal quantity;
    private BigDecimal sum;
    /**
     * Zero rather than null, so callers can read it before any tax amount is set.
     */
    private BigDecimal vatSum = BigDecimal.ZERO;
    private int vat;
    private String unitName = "";
    private String preLine = "";
    private String postLine = "";
    /**
     * Defaults to false.
     */
    private boolean voided;
    private List<FiscalProperty> fiscalProperties = new ArrayList<>();
    private List<Discount> discounts = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public BigDecimal getVatSum() {
        return vatSum;
    }

    public void setVatSum(BigDecimal vatSum) {
        this.vatSum = vatSum;
    }

    public int getVat() {
        return vat;
    }

    public void setVat(int vat) {
        this.vat = vat;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getPreLine() {
        return preLine;
    }

    public void setPreLine(String preLine) {
        this.preLine = preLine;
    }

    public String getPostLine() {
        return postLine;
    }

    public void setPostLine(String postLine) {
        this.postLine = postLine;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public List<FiscalProperty> getFiscalProperties() {
        return fiscalProperties;
    }

    /**
     * Replaces the list reference itself. Later changes to the caller's list show up here.
     */
    public void setFiscalProperties(List<FiscalProperty> fiscalProperties) {
        this.fiscalProperties = fiscalProperties;
    }

    /**
     * Discounts are kept in the order they are added. Duplicates are allowed.
     */
    public void addDiscountOperations(Discount discount) {
        discounts.add(discount);
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }
}
