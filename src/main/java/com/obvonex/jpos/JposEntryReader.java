/*
 * Reads configuration values from a JposEntry by property name. readInteger and readBoolean parse
 * the text that readString returns, and fall back to the caller's default when that text does not
 * parse.
 */
package com.obvonex.jpos;

import jpos.config.JposEntry;

/**
 * Reads typed values from a JposEntry. A missing or unreadable value gives the default.
 */
public class JposEntryReader {
    private final JposEntry entry;

    public JposEntryReader(JposEntry entry) {
        this.entry = entry;
    }

    public String readString(String name, String defaultValue) {
        if (!entry.hasPropertyWithName(name))
            return defaultValue;
        Object value = entry.getPropertyValue(name);
        // Surrounding whitespace is trimmed, so a stored " 5 " reads back as 5 through
        // readInteger.
        return value == null ? defaultValue : value.toString().trim();
    }

    public int readInteger(String name, int defaultValue) {
        try {
            return Integer.parseInt(readString(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean readBoolean(String name, boolean defaultValue) {
        String value = readString(name, String.valueOf(defaultValue));
        // Only true and false in any letter case, 1 and 0 are recognized; any other text, such as
        // yes, gives the default.
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        return defaultValue;
    }
}
