package com.obvonex.jpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jpos.FiscalPrinter;
import jpos.JposException;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;

/**
 * Opens the test jpos.xml entries on a free loopback port and keeps what the stand-in printer
 * prints.
 */
public abstract class PrinterTestSupport {
    /**
     * Chosen once per class load and shared by all tests in the run.
     */
    protected static final int PORT = freePort();

    static {
        // Must be set before the service loader reads the entries, so the test copy of jpos.xml is
        // used.
        System.setProperty("properties.dir", "target/test-classes");
        for (String name : new String[]{"AtolFiscalPrinter", "AtolFiscalPrinterProgramCliche", "AtolCashDrawer"})
            JposServiceLoader.getManager().getEntryRegistry().getJposEntry(name)
                    .modifyPropertyValue("fptrPort", String.valueOf(PORT));
    }

    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private PrintStream originalOut;
    protected FiscalPrinter printer = new FiscalPrinter();

    private static int freePort() {
        // Binding port 0 lets the OS pick a free port. The socket closes on return, releasing it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void capturePaper() {
        originalOut = System.out;
        final PrintStream tee = originalOut;
        // Each byte goes to the buffer under its lock and then to the real stdout. Output stays
        // visible while paper() reads a consistent snapshot.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (paper) {
                    paper.write(b);
                }
                tee.write(b);
            }
        }, true));
    }

    @After
    public void closeAll() throws JposException {
        // Stdout is restored first, so output from closing is not captured.
        System.setOut(originalOut);
        if (printer.getState() != jpos.JposConst.JPOS_S_CLOSED)
            printer.close();
    }

    protected void openPrinter(String logicalName) throws JposException {
        // Open, claim and enable must come in this order before the device accepts commands.
        printer.open(logicalName);
        printer.claim(1000);
        printer.setDeviceEnabled(true);
    }

    /**
     * Lines the stand-in printed since the test began, without the "FPTR| " prefix.
     */
    protected List<String> paper() {
        List<String> lines = new ArrayList<>();
        String text;
        synchronized (paper) {
            text = paper.toString();
        }
        // Splits on LF or CRLF and keeps only prefixed lines. For example "FPTR| TOTAL 10.00"
        // becomes "TOTAL 10.00".
        for (String line : text.split("\\r?\\n"))
            if (line.startsWith("FPTR| "))
                lines.add(line.substring(6));
        return lines;
    }
}
