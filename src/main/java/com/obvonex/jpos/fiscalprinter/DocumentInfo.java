/*
 * Decodes a binary document record into typed fields. The first byte picks the document kind and
 * the second flags a ticket. The rest goes to one of the inner classes, each of which reads a
 * shared 13-byte header of date, number and sign before its own fields at fixed offsets.
 * Multi-byte numbers are little-endian and unsigned. The inner classes are non-static, so they use
 * the enclosing instance's parsing helpers and need an enclosing instance to be built.
 */
package com.obvonex.jpos.fiscalprinter;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class DocumentInfo {

    /**
     * Values matched against the first record byte; any other value leaves document null.
     */
    public static final int REGISTARTION_REPORT = 1;
    public static final int REREGISTARTION_REPORT = 11;
    public static final int RECEIPT = 3;
    public static final int RECEIPT_CORRECTION = 31;
    public static final int OPEN_SHIFT_REPORT = 2;
    public static final int CLOSE_SHIFT_REPORT = 5;
    public static final int CLOSE_ARCHIVE_REPORT = 6;
    public static final int ACCOUNTING_STATE_REPORT = 21;

    public int type;
    public boolean hasTicket;
    public String fnNumber;
    public String serialNumber;
    public String regNumber;
    public DocumentData document;

    /**
     * The common header holds the date at bytes 0 to 4, the number at bytes 5 to 8 and the sign at
     * bytes 9 to 12 of the payload.
     */
    public class DocumentData {
        public Date dateTime;
        public BigInteger number;
        public String sign;

        /**
         * Arrays.copyOfRange pads with zeros past the end, so a payload shorter than 13 bytes (but
         * not empty) yields zero bytes here instead of an exception.
         */
        DocumentData(byte[] data) {
            dateTime = parseDateTime(Arrays.copyOfRange(data, 0, 5));
            number = parseNumber(Arrays.copyOfRange(data, 5, 9));
            sign = parseDocumentSign(Arrays.copyOfRange(data, 9, 13));
        }
    }

    public class RegistrationReport extends DocumentData {
        public String vatin;
        public String rnm;
        public int taxationType;
        public int mode;

        public RegistrationReport(byte[] data) {
            super(data);
            // The field is 12 bytes and the next one 20 bytes, decoded with the platform default
            // charset; padding is kept as is.
            vatin = new String(Arrays.copyOfRange(data, 13, 25));
            rnm = new String(Arrays.copyOfRange(data, 25, 45));
            // The mask yields 0 to 255 instead of a negative int for bytes of 0x80 and above;
            // data[45] throws if the payload is too short.
            taxationType = data[45] & 0xFF;
            mode = data[46] & 0xFF;
        }
    }

    public class ReregistrationReport extends DocumentData {
        public String vatin;
        public String rnm;
        public int taxationType;
        public int mode;
        public int reasonCode;

        public ReregistrationReport(byte[] data) {
            super(data);
            vatin = new String(Arrays.copyOfRange(data, 13, 25));
            rnm = new String(Arrays.copyOfRange(data, 25, 45));
            taxationType = data[45] & 0xFF;
            mode = data[46] & 0xFF;
            reasonCode = data[47] & 0xFF;
        }
    }

    public class Receipt extends DocumentData {
        public int receiptType;
        public BigInteger sum;

        public Receipt(byte[] data) {
            super(data);
            // Read without the 0xFF mask, so a byte of 0x80 or above gives a negative value.
            receiptType = data[13];
            // A 5-byte unsigned little-endian sum.
            sum = parseNumber(Arrays.copyOfRange(data, 14, 19));
        }
    }

    public class ShiftReport extends DocumentData {
        public int shiftNumber;

        public ShiftReport(byte[] data) {
            super(data);
            // Two bytes little-endian, e.g. {0x10,0x01} gives 0x0110 = 272.
            shiftNumber = parseNumber(Arrays.copyOfRange(data, 13, 15)).intValue();
        }
    }

    public class CloseArchiveReport extends DocumentData {
        public String vatin;
        public String rnm;

        public CloseArchiveReport(byte[] data) {
            super(data);
            vatin = new String(Arrays.copyOfRange(data, 13, 25));
            rnm = new String(Arrays.copyOfRange(data, 25, 45));
        }
    }

    public class AccountingStateReport extends DocumentData {
        public BigInteger notSentDocsCount;
        public Date notSentDocsDate;

        public AccountingStateReport(byte[] data) {
            super(data);
            notSentDocsCount = parseNumber(Arrays.copyOfRange(data, 13, 17));
            // Only three date bytes are passed, so parseDateTime sets the time to midnight.
            notSentDocsDate = parseDateTime(Arrays.copyOfRange(data, 17, 20));
        }
    }

    public DocumentInfo(byte[] data, String fn, String serial, String reg) {
        fnNumber = fn;
        serialNumber = serial;
        regNumber = reg;
        // The byte is signed, and the switch leaves document null for any type it does not list.
        type = data[0];
        // Only a value of exactly 1 counts as true.
        hasTicket = (data[1] == 1);
        switch (type) {
            case REGISTARTION_REPORT:
                // Each payload skips the two leading type and ticket bytes.
                document = new RegistrationReport(Arrays.copyOfRange(data, 2, data.length));
                break;
            case REREGISTARTION_REPORT:
                document = new ReregistrationReport(Arrays.copyOfRange(data, 2, data.length));
                break;
            case RECEIPT:
            case RECEIPT_CORRECTION:
                document = new Receipt(Arrays.copyOfRange(data, 2, data.length));
                break;
            case OPEN_SHIFT_REPORT:
            case CLOSE_SHIFT_REPORT:
                document = new ShiftReport(Arrays.copyOfRange(data, 2, data.length));
                break;
            case CLOSE_ARCHIVE_REPORT:
                document = new CloseArchiveReport(Arrays.copyOfRange(data, 2, data.length));
                break;
            case ACCOUNTING_STATE_REPORT:
                document = new AccountingStateReport(Arrays.copyOfRange(data, 2, data.length));
                break;
        }
    }

    /**
     * The year counts from 2000: Date.setYear adds 1900, hence 100 plus the byte. The month is
     * 1-based in the data. For example, {24,3,15,9,30} gives 15 Mar 2024 09:30 local time.
     * Milliseconds carry over from the current time. The day is set to 1 first, so a current day
     * past the end of the parsed month does not roll the month over.
     */
    private Date parseDateTime(byte[] dt) {
        Date dateTime = new Date();
        dateTime.setDate(1);
        dateTime.setYear(100 + dt[0]); // start from 2000
        dateTime.setMonth(dt[1] - 1);
        dateTime.setDate(dt[2]);
        // Shorter arrays, such as the three-byte dates, take the else branch and get midnight.
        if (dt.length >= 5) {
            dateTime.setHours(dt[3]);
            dateTime.setMinutes(dt[4]);
        } else {
            dateTime.setHours(0);
            dateTime.setMinutes(0);
        }
        dateTime.setSeconds(0);
        return dateTime;
    }

    private BigInteger parseNumber(byte[] n) {
        // Reverses in place, which is harmless here because every caller passes a fresh copy,
        // turning little-endian bytes into the big-endian order BigInteger expects.
        ArrayUtils.reverse(n);
        BigInteger number = new BigInteger(n);
        // A set top bit makes the value negative; adding 2^(8·length) restores the unsigned value.
        // For example, {0x01,0,0,0x80} reverses to 0x80000001, which reads as -2147483647, and
        // adding 2^32 gives 2147483649.
        if (number.compareTo(BigInteger.ZERO) < 0)
            number = number.add(BigInteger.ONE.shiftLeft(n.length * 8));
        return number;
    }


    /**
     * The sign is returned as the decimal text of its 4-byte unsigned value.
     */
    private String parseDocumentSign(byte[] n) {
        return parseNumber(n).toString();
    }
}
