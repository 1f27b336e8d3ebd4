package com.obvonex.jpos.fiscalprinter;

/**
 * A fiscal data tag: its number, the driver's value type and the value as text.
 */
public class FiscalProperty {
    public int number;
    public int type;
    public String value;
    public boolean print = true;
    public boolean user = false;

    public FiscalProperty(int number, int type, String value) {
        this.number = number;
        this.type = type;
        this.value = value;
    }

    public FiscalProperty(int number, int type, String value, boolean print, boolean user) {
        this(number, type, value);
        this.print = print;
        this.user = user;
    }
}
