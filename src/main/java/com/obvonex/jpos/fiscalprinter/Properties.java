/*
 * Holds the fiscal printer service settings with their defaults and fills them from a JPOS
 * configuration entry. The constructor maps the texts "0" to "3" to payment types 0 to 3. Next,
 * read overwrites each public int, boolean or String field from the entry property of the same
 * name, and then adds any payment types configured by name.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.jpos.JposEntryReader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;

/**
 * Settings of the fiscal printer service. At open each jpos.xml entry property named like a field
 * sets that field.
 */
public class Properties {
    public int amountDecimalPlaces = 2;
    public int font = 0;
    public int itemFormat = 0;
    public int roundingQuanDecimalPlaces = 3;
    public boolean quantityCorrection = false;
    public boolean checkSubtotal = true;
    public boolean printDiscounts = false;
    public boolean noPrintCheck = false;
    public boolean printNonFiscalFooter = true;
    public boolean checkReceiptClosed = true;
    public String clichePicturePrefix = "{picture}";

    /**
     * Tax numbers are plain int fields, so read can override each of them from an entry property
     * of the same name.
     */
    public int vat0 = 1;
    public int vat10 = 2;
    public int vat18 = 3;
    public int vatNo = 4;
    public int vat110 = 5;
    public int vat118 = 6;

    /**
     * Payment description given to printRecTotal -> payment type 0..3.
     */
    public Map<String, Integer> paymentTypes = new HashMap<>();

    public int fptrPort = 7777;
    public String deviceSettings = "";
    public boolean programCliche = false;
    public int numHeaderLines = 5;
    public int numTrailerLines = 3;

    /**
     * The digit keys stay in the map after read, so "2" still selects payment type 2 even when
     * paymentType2 gives it a name.
     */
    public Properties() {
        for (int i = 0; i <= 3; i++)
            paymentTypes.put(String.valueOf(i), i);
    }

    public void read(JposEntry entry) throws IllegalAccessException {
        JposEntryReader reader = new JposEntryReader(entry);
        // Each field's current value is the fallback, so absent properties keep their defaults.
        // paymentTypes, being a Map, matches no branch and is skipped.
        for (Field field : Properties.class.getFields()) {
            if (field.getType() == int.class)
                field.setInt(this, reader.readInteger(field.getName(), field.getInt(this)));
            else if (field.getType() == boolean.class)
                field.setBoolean(this, reader.readBoolean(field.getName(), field.getBoolean(this)));
            else if (field.getType() == String.class)
                field.set(this, reader.readString(field.getName(), (String) field.get(this)));
        }
        // An empty configured prefix falls back to the default.
        if (clichePicturePrefix.isEmpty())
            clichePicturePrefix = "{picture}";
        // A non-empty paymentTypeN adds name -> N. If two entries use the same name, the higher N
        // wins.
        for (int i = 0; i <= 3; i++) {
            String name = reader.readString("paymentType" + i, "");
            if (!name.isEmpty())
                paymentTypes.put(name, i);
        }
    }
}
