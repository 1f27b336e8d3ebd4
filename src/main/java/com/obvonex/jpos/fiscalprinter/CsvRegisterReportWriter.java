/*
 * Writes cash and operation register values to a semicolon-separated UTF-8 file, one row per
 * register, with cash rows tagged 0 and operation rows tagged 1.
 */
package com.obvonex.jpos.fiscalprinter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class CsvRegisterReportWriter {
    private static final String SEPARATOR = ";";

    private CsvRegisterReportWriter() {
    }

    public static void execute(Vector<Long> cashRegisters, Vector<Long> operRegisters, String fileName) throws Exception {
        // A null or empty name falls back to ZReport.csv, resolved against the working directory.
        if (fileName == null || fileName.isEmpty())
            fileName = "ZReport.csv";

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"));
        try {
            for (int i = 0; i < cashRegisters.size(); i++) {
                // For example, cash register 2 holding 500 gives the row 0;2;500;; which ends in
                // two empty fields.
                String line = "0" + SEPARATOR + String.valueOf(i) + SEPARATOR + String.valueOf(cashRegisters.get(i)) + SEPARATOR + SEPARATOR;
                writer.write(line);
                writer.newLine();
            }
            // Starts at index 1, so element 0 of the operation registers is never written.
            for (int i = 1; i < operRegisters.size(); i++) {
                String line = "1" + SEPARATOR + String.valueOf(i) + SEPARATOR + String.valueOf(operRegisters.get(i)) + SEPARATOR + SEPARATOR;
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
        } finally {
            // Running in finally closes the file even when a write throws.
            writer.close();
        }
    }
}
