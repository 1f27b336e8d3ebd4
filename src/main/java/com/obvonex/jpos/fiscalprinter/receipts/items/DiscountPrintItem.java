/*
 * Prints one adjustment as a single text line: the description on the left and "=" plus the
 * formatted value on the right, laid out by Utils.stretch to the device's current character line
 * length. Amount types format the value as it is. Percentage types first divide it by Utils.BD_100
 * and add a percent sign. Any other type throws JposException with JPOS_E_ILLEGAL and prints
 * nothing. Unlike printLine in the base class, errors from printText are not caught here.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Discount;

import jpos.JposException;

import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE;
import static jpos.JposConst.JPOS_E_ILLEGAL;

public class DiscountPrintItem extends BasePrintItem {
    /**
     * Only the description, type and value of the adjustment are used; its pre- and post-lines are
     * not printed by this item.
     */
    private final Discount discount;
    private Properties properties;

    public DiscountPrintItem(Properties properties, Discount discount) {
        this.properties = properties;
        this.discount = discount;
    }

    public void print(FiscalPrinterImpl fptr) throws Exception {
        String resultAmount;
        switch(discount.getDiscountType()) {
            case FPTR_AT_AMOUNT_DISCOUNT:
                // Discount and surcharge produce the same text with no sign; the direction only
                // matters when a position sums its adjustments.
                resultAmount = "=" + Utils.getDecimalFormat(2, true).format(discount.getDiscount().doubleValue());
                fptr.printText(Utils.stretch(discount.getDescription(), resultAmount, fptr.getFptr().get_CharLineLength()), 2, 0, properties.font);
                break;
            case FPTR_AT_AMOUNT_SURCHARGE:
                resultAmount = "=" + Utils.getDecimalFormat(2, true).format(discount.getDiscount().doubleValue());
                fptr.printText(Utils.stretch(discount.getDescription(), resultAmount, fptr.getFptr().get_CharLineLength()), 2, 0, properties.font);
                break;
            case FPTR_AT_PERCENTAGE_DISCOUNT:
                resultAmount = "=" + Utils.getDecimalFormat(2, true).format(discount.getDiscount().divide(Utils.BD_100).doubleValue()) + "%";
                fptr.printText(Utils.stretch(discount.getDescription(), resultAmount, fptr.getFptr().get_CharLineLength()), 2, 0, properties.font);
                break;
            case FPTR_AT_PERCENTAGE_SURCHARGE:
                resultAmount = "=" + Utils.getDecimalFormat(2, true).format(discount.getDiscount().divide(Utils.BD_100).doubleValue()) + "%";
                fptr.printText(Utils.stretch(discount.getDescription(), resultAmount, fptr.getFptr().get_CharLineLength()), 2, 0, properties.font);
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
    }
}
