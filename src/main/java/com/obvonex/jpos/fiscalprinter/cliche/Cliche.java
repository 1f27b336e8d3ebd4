/*
 * Contract for a receipt cliche: header and footer lines set by 0-based index, printed separately
 * or together through printCliche, plus load and save hooks and a flag for a device-printed
 * cliche.
 */
package com.obvonex.jpos.fiscalprinter.cliche;

public interface Cliche {

    void setHeaderLine(int i, ClicheLine line) throws Exception;

    void setFooterLine(int i, ClicheLine line) throws Exception;

    int getHeaderSize();

    int getFooterSize();

    void printHeader() throws Exception;

    void printFooter() throws Exception;

    void printCliche() throws Exception;

    void load();

    void save();

    boolean isUsingAutoCliche();

}
