/*
 * Registers one sale line with the printer. It prints the pre-line, then loads price, quantity,
 * the tax number mapped by Utils.correctVatId, the net adjustment sum, alignment, text wrap and
 * name into the driver. It then calls Storno for a voided position or Registration otherwise, and
 * prints the post-line. Each driver call's result goes through checkResult, while pre- and
 * post-lines use printLine and so never fail the item.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.Properties;
import com.obvonex.jpos.fiscalprinter.receipts.entities.Discount;
import com.obvonex.jpos.fiscalprinter.receipts.entities.PositionNewOrder;

import java.math.BigDecimal;

import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT;
import static jpos.FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE;

public class PositionPrintItem extends BasePrintItem {
    private final PositionNewOrder position;
    private final Properties properties;

    public PositionPrintItem(Properties properties, PositionNewOrder position) {
        this.position = position;
        this.properties = properties;
    }

    public PositionNewOrder getPosition() {
        return position;
    }

    public void print(FiscalPrinterImpl fptr) throws Exception {
        printLine(fptr, properties, this.position.getPreLine());
        fptr.checkResult(fptr.getFptr().put_Price(this.position.getPrice().doubleValue()));
        fptr.checkResult(fptr.getFptr().put_Quantity(this.position.getQuantity().doubleValue()));
        fptr.checkResult(fptr.getFptr().put_TaxNumber(Utils.correctVatId(properties, this.position.getVat())));

        // A positive sum means a net discount. Amount discounts add their value and surcharges
        // subtract it. Percentage types use price × quantity × value with no division, so value
        // 0.05 on price 10 and quantity 2 adds 1.00. Types outside these four are ignored.
        BigDecimal discountSum = BigDecimal.ZERO;
        for (Discount d : position.getDiscounts()) {
            switch (d.getDiscountType()) {
                case FPTR_AT_AMOUNT_DISCOUNT:
                    discountSum = discountSum.add(d.getDiscount());
                    break;
                case FPTR_AT_AMOUNT_SURCHARGE:
                    discountSum = discountSum.subtract(d.getDiscount());
                    break;
                case FPTR_AT_PERCENTAGE_DISCOUNT:
                    discountSum = discountSum.add(position.getPrice().multiply(position.getQuantity()).multiply(d.getDiscount()));
                    break;
                case FPTR_AT_PERCENTAGE_SURCHARGE:
                    discountSum = discountSum.subtract(position.getPrice().multiply(position.getQuantity()).multiply(d.getDiscount()));
                    break;
            }
        }

        // A negative sum, such as a single amount surcharge of 5, is sent as Summ -5.0. With a
        // zero sum, only Summ 0.0 is written and DiscountType is not set.
        if (discountSum.compareTo(BigDecimal.ZERO) != 0) {
            fptr.checkResult(fptr.getFptr().put_DiscountType(0));
            fptr.checkResult(fptr.getFptr().put_Summ(discountSum.doubleValue()));
        } else {
            fptr.checkResult(fptr.getFptr().put_Summ(0.0));
        }

        fptr.checkResult(fptr.getFptr().put_Alignment(0));
        fptr.checkResult(fptr.getFptr().put_TextWrap(2));
        fptr.checkResult(fptr.getFptr().put_Name(this.position.getName()));
        // A voided position goes through Storno with the same price, quantity, tax and name that
        // Registration would use.
        if (this.position.isVoided()) {
            fptr.checkResult(fptr.getFptr().Storno());
        } else {
            fptr.checkResult(fptr.getFptr().Registration());
        }
        this.printLine(fptr, properties, this.position.getPostLine());
    }
}
