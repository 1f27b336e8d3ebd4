/*
 * Static helpers shared by the device services: printer model names, conversions between integer
 * currency amounts, doubles and BigDecimal, number formatting, and barcode type and VAT id
 * remapping. It also has hex dumps of byte arrays, a CRC-16 checksum and reading a UTF-8 stream to
 * text. The methods keep no state beyond the BD_100 constant.
 */
package com.obvonex.jpos;

import com.obvonex.jpos.fiscalprinter.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public class Utils {
    public static BigDecimal BD_100 = new BigDecimal(100);

    /**
     * A code without a case, for example 0x30, gives "Undefined model".
     */
    public static String modelName(int model) {
        switch (model) {
            case 0x33:
                return "FPrint-11";
            case 0x34:
                return "FPrint-22";
            case 0x35:
                return "FPrint-77";
            case 0x36:
                return "FPrintPay-01";
            case 0x2F:
                return "FPrint-55";
            default:
                return "Undefined model";
        }
    }

    /**
     * amount carries prec decimal places and the result is always rounded half up to two places:
     * 12345 with prec 2 is 123.45, and with prec 3 it is 12.345, which becomes 12.35.
     */
    public static BigDecimal currencyToBigDecimal(long amount, int prec) {
        return new BigDecimal(amount).divide(BigDecimal.TEN.pow(prec), 2, RoundingMode.HALF_UP);
    }

    /**
     * new BigDecimal(d) keeps the exact binary value. For example, 12.34 with prec 2 becomes
     * 1233.99…, rounds half up to 1234 and returns it; 0.125 becomes 12.5 and returns 13.
     */
    public static long doubleToCurrency(double d, int prec) {
        return BigDecimal.TEN.pow(prec).multiply(new BigDecimal(d)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    /**
     * fixedFraction pads with zeros: 2 and true build "0.00", so 1.5 prints "1.50", while false
     * builds "0.##" and prints "1.5". A fractionSize of 0 or less gives "0", so only whole numbers
     * print. The decimal point is always '.', whatever the locale.
     */
    public static DecimalFormat getDecimalFormat(int fractionSize, boolean fixedFraction) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');

        StringBuilder formatBuilder = new StringBuilder();
        formatBuilder.append('0');
        if (fractionSize > 0) {
            formatBuilder.append('.');
            formatBuilder.append(StringUtils.repeat(fixedFraction ? '0' : '#', fractionSize));
        }

        return new DecimalFormat(formatBuilder.toString(), decimalFormatSymbols);
    }

    /**
     * Maps one numbering of barcode types to another through a fixed table; a type without a case,
     * such as 9, maps to 1, the same as type 2.
     */
    public static int barcodeConvert(int type) {
        switch (type) {
            case 0:
                return 2;
            case 1:
                return 8;
            case 2:
                return 1;
            case 3:
                return 0;
            case 4:
                return 3;
            case 5:
                return 7;
            case 6:
                return 9;
            case 7:
                return 10;
            case 8:
                return 11;
            case 10:
                return 5;
            case 21:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Pads with spaces to length characters, so ("A", "B", 5) gives "A   B"; when left and right
     * together already reach length, no spaces are added.
     */
    public static String stretch(String left, String right, int length) {
        return left + StringUtils.repeat(' ', length - left.length() - right.length()) + right;
    }

    /**
     * Upper-case hex pairs separated by spaces, so {0x0A, (byte) 0xFF} gives "0A FF"; a range past
     * the array end gives an empty string.
     */
    public static String baToString(byte[] array, int offset, int length) {
        String s = "";
        if (offset > array.length || length > array.length || (offset + length) > array.length) return s;
        for (int i = offset; i < (offset + length); i++) {
            s += String.format("%02X ", array[i]);
        }
        return s.trim();
    }

    public static String baToString(byte[] array, int length) {
        return baToString(array, 0, length);
    }

    public static String baToString(byte[] array) {
        return baToString(array, 0, array.length);
    }

    /**
     * Reverses baToString: the text is split on single spaces and the first two characters of each
     * part are read as hex digits, so "0A FF" gives {10, -1}.
     */
    public static byte[] stringToBA(String str) {
        String[] parts = str.split(" ");
        if (parts.length == 0) return null;
        byte[] result = new byte[parts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(parts[i].charAt(0), 16) << 4)
                    + Character.digit(parts[i].charAt(1), 16));
        }
        return result;
    }


    /**
     * Puts the character 0x09 before every character, so "AB" becomes four characters long.
     */
    public static String doubleWidthString(String src) {
        String dst = "";
        for (int i = 0; i < src.length(); i++) {
            dst += Character.toString((char) 0x09);
            dst += src.charAt(i);
        }
        return dst;
    }

    /**
     * Checks the configured ids in a fixed order, so when two of them are equal the earlier check
     * wins; an id that matches none is returned unchanged.
     */
    public static int correctVatId(Properties properties, int vatId) {
        if (vatId == properties.vat0) return 1;
        if (vatId == properties.vatNo) return 4;
        if (vatId == properties.vat10) return 2;
        if (vatId == properties.vat18) return 3;
        if (vatId == properties.vat110) return 5;
        if (vatId == properties.vat118) return 6;
        return vatId;
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed most significant bit first, with
     * no final XOR; an empty array returns 0xFFFF, which is -1 as a short.
     */
    public static short crc16ccitt(byte[] bytes) {
        int crc = 0x0000ffff;
        int polynomial = 0x1021;

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // crc is an int and shifts past 16 bits, but only bit 15 is ever tested, so dropping the
        // upper bits here leaves the checksum intact.
        crc &= 0xffff;
        return (short) crc;
    }

    /**
     * Reads to the end of the stream but leaves closing it to the caller; an IOException is
     * rethrown unchecked.
     */
    public static String readStream(InputStream stream) {
        StringBuilder sb = new StringBuilder(512);
        try {
            Reader r = new InputStreamReader(stream, "UTF-8");
            int c = 0;
            while ((c = r.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
