/*
 * Checks the header and trailer lines the service prints around documents, as they come back from
 * paper(). sale prints a one-item sale receipt, and afterLast cuts the paper down to the lines
 * after a marker line, so each test can compare what follows the sale. The tests cover the default
 * profile, a profile whose cliche the service prints itself and keeps between sessions, and
 * double-width and picture lines.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.jpos.PrinterTestSupport;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jpos.JposException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClicheTest extends PrinterTestSupport {

    private void sale() throws JposException {
        printer.setFiscalReceiptType(3);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk", 5000, 0, 1, 0, "");
        printer.printRecTotal(5000, 5000, "0");
        printer.endFiscalReceipt(false);
    }

    /**
     * If the marker is absent, lastIndexOf gives -1, so the sublist starts at 0 and the whole
     * paper is returned.
     */
    private List<String> afterLast(String line) {
        List<String> paper = paper();
        return paper.subList(paper.lastIndexOf(line) + 1, paper.size());
    }

    @Test
    public void headerAndTrailerAppearOnceAroundASale() throws Exception {
        openPrinter("AtolFiscalPrinter");
        assertEquals(5, printer.getNumHeaderLines());
        assertEquals(3, printer.getNumTrailerLines());
        for (int i = 1; i <= 5; i++)
            printer.setHeaderLine(i, "Header " + i, false);
        for (int i = 1; i <= 3; i++)
            printer.setTrailerLine(i, "Trailer " + i, false);
        sale();
        // The sale's trailer comes first, followed by the five header lines for the next document.
        assertEquals(Arrays.asList("Trailer 1", "Trailer 2", "Trailer 3",
                "Header 1", "Header 2", "Header 3", "Header 4", "Header 5"), afterLast("DOCUMENT 2"));
    }

    @Test
    public void programClicheIsPrintedByTheServiceAndKept() throws Exception {
        // Removes any stored cliche, so the lines set below are the only ones the second open can
        // find.
        new File("target/test-classes/atol_cliche.xml").delete();
        openPrinter("AtolFiscalPrinterProgramCliche");
        assertEquals(7, printer.getNumHeaderLines());
        for (int i = 1; i <= 7; i++)
            printer.setHeaderLine(i, "Header " + i, false);
        printer.setTrailerLine(2, "Thank you", false);
        // Closing and reopening shows that the lines outlive the session.
        printer.close();

        openPrinter("AtolFiscalPrinterProgramCliche");
        sale();
        assertEquals(Arrays.asList("", "Thank you", " ", "Header 1", "Header 2", "Header 3", "Header 4", "Header 5",
                "--- cut ---", "Header 6", "Header 7"), afterLast("DOCUMENT 2"));
    }

    @Test
    public void doubleWidthAndPictureLines() throws Exception {
        openPrinter("AtolFiscalPrinter");
        printer.setHeaderLine(1, "BIG", true);
        printer.setHeaderLine(2, "{picture}Logo", true);
        printer.beginNonFiscal();
        printer.endNonFiscal();
        List<String> paper = paper();
        // Double-width text prints each character after a tab.
        int big = paper.indexOf("\tB\tI\tG");
        // The picture line prints as a blank line followed by its text, without the {picture}
        // prefix.
        assertEquals(Arrays.asList("\tB\tI\tG", "", "Logo"), paper.subList(big, big + 3));
    }
}
