/*
 * Holds one cliche text and a double-width flag, and prints the text cut to the device's line
 * length. getModifiedText returns the text converted by Utils.doubleWidthString when the flag is
 * set, and the stored text otherwise. ClicheEcr sends that result to device captions, while
 * ClicheProgram prints lines through print.
 */
package com.obvonex.jpos.fiscalprinter.cliche;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.Properties;

public class ClicheTextLine implements ClicheLine {

    private String text = "";

    private boolean doubleWidth = false;
    private Properties properties;

    public ClicheTextLine(Properties properties, String text, boolean doubleWidth) {
        this.text = text;
        this.doubleWidth = doubleWidth;
        this.properties = properties;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getModifiedText() {
        String res = text;
        if (doubleWidth) {
            res = Utils.doubleWidthString(res);
        }
        return res;
    }

    public void setLine(String text, boolean doubleWidth) {
        this.text = text;
        this.doubleWidth = doubleWidth;
    }

    public boolean getDoubleWidth() {
        return doubleWidth;
    }

    public void setDoubleWidth(boolean doubleWidth) {
        this.doubleWidth = doubleWidth;
    }

    @Override
    public void print(FiscalPrinterImpl fptr) throws DriverException {
        if (doubleWidth) {
            fptr.printText(
                    Utils.doubleWidthString(text).substring(0,
                            Math.min(fptr.getFptr().get_CharLineLength(),
                                    text.length() * 2)),
                    2,
                    1,
                    0);
        } else {
            fptr.printText(
                    text.substring(0,
                            Math.min(fptr.getFptr().get_CharLineLength(), text.length())),
                    2,
                    1,
                    0);
        }
    }
}
