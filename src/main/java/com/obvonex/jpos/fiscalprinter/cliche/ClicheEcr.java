/*
 * Keeps the cliche inside the device as caption text. The constructor puts the device in mode 4,
 * writes the line counts and several settings, then tries to turn on automatic cliche. Footer
 * lines go to captions from 69 upward, and header lines follow them. printCliche asks the device
 * to print the header only when automatic cliche was refused; printFooter, load and save do
 * nothing.
 */
package com.obvonex.jpos.fiscalprinter.cliche;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.Properties;

public class ClicheEcr implements Cliche {

    private FiscalPrinterImpl fptr;

    private int headerSize = 0;

    private int footerSize = 0;

    private boolean usingAutoCliche = false;
    private Properties properties;

    /**
     * Value 66 receives the total line count and 259 the header count, matching the caption layout
     * the setters use.
     */
    public ClicheEcr(FiscalPrinterImpl fptr, Properties properties, int headerSize, int footerSize) throws DriverException {
        this.fptr = fptr;
        this.headerSize = headerSize;
        this.footerSize = footerSize;
        this.properties = properties;

        fptr.setMode(4);

        fptr.setValue(66, headerSize + footerSize);
        fptr.setValue(259, headerSize);

        fptr.setValue(51, 1.0);
        fptr.setValue(271, 0.0);
        fptr.setValue(272, 0.0);

        // If the device accepts both values it prints the cliche by itself, so usingAutoCliche
        // becomes true and printCliche then prints nothing. If it rejects either, printCliche
        // prints the cliche.
        try {
            fptr.setValue(356,1.0); //Режим автоклише
            fptr.setValue(357,1.0); //Автоматический обрез клише

            usingAutoCliche = true;
        } catch (DriverException e) {
            usingAutoCliche = false;
        }

        // clear the captions after the used footer and header lines
        for(int i = 69 + headerSize + footerSize; i < 89; i++) {
            try {
                fptr.setCaption(i, "");
            } catch (DriverException e) {
            }
        }
    }

    @Override
    public void setHeaderLine(int i, ClicheLine line) throws DriverException {
        if (i < headerSize && line instanceof ClicheTextLine) {

            fptr.setMode(4);

            String text = ((ClicheTextLine) line).getText();
            // Text holding the picture prefix has each occurrence replaced by a newline and skips
            // double-width conversion; other text goes through getModifiedText.
            if (text.contains(properties.clichePicturePrefix)) {
                text = text.replace(properties.clichePicturePrefix, "\n");
            } else
                text = ((ClicheTextLine) line).getModifiedText();

            fptr.setCaption(69 + footerSize + i, text);
        }
    }

    @Override
    public void setFooterLine(int i, ClicheLine line) throws DriverException {
        if (i < footerSize && line instanceof ClicheTextLine) {

            fptr.setMode(4);

            String text = ((ClicheTextLine) line).getText();
            if (text.contains(properties.clichePicturePrefix)) {
                text = text.replace(properties.clichePicturePrefix, "\n");
            } else
                text = ((ClicheTextLine) line).getModifiedText();
            // Footer line i goes to caption 69 + i, so the footer takes the captions just before
            // the header.
            fptr.setCaption(69 + i, text);
        }
    }

    @Override
    public int getHeaderSize() {
        return headerSize;
    }

    @Override
    public int getFooterSize() {
        return footerSize;
    }

    @Override
    public void printHeader() throws DriverException {
        // The device's own PrintHeader command prints the header from the captions set above.
        fptr.checkResult(fptr.getFptr().PrintHeader());
    }

    @Override
    public void printFooter() throws DriverException {
    }

    @Override
    public void printCliche() throws DriverException {
        if (!usingAutoCliche) { //auto cliche not supported
            printFooter();
            printHeader();
        }

    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public boolean isUsingAutoCliche() {
        return usingAutoCliche;
    }
}
