/*
 * Records a cash withdrawal. printRecCash calls add into cash, and printRecTotal only moves the
 * state from FPTR_PS_FISCAL_RECEIPT to FPTR_PS_FISCAL_RECEIPT_ENDING. endFiscalReceipt then sends
 * the total with CashOutcome and returns to FPTR_PS_MONITOR.
 */
package com.obvonex.jpos.fiscalprinter.receipts;

import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.Properties;

import java.math.BigDecimal;

import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
import static jpos.FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING;
import static jpos.FiscalPrinterConst.FPTR_PS_MONITOR;

public class CashOutReceipt extends BaseReceipt {

	/**
	 * beginFiscalReceipt does not clear this field, so it starts at zero only on a new instance.
	 */
	private BigDecimal cash = BigDecimal.ZERO;
	private Properties properties;

	@Override
	public int type() {
		return 2;
	}

	public CashOutReceipt(FiscalPrinterImpl fptr, Properties properties) {
		super(properties, fptr);
		this.properties = properties;
    }

    @Override
	public void beginFiscalReceipt(boolean printHeader) throws Exception {
		checkState(FPTR_PS_MONITOR);
		setState(FPTR_PS_FISCAL_RECEIPT);
	}

	@Override
	public void endFiscalReceipt(boolean printHeader) throws Exception {
		// No state check here, so the accumulated sum is sent even if printRecTotal was never
		// called.
		fptr().setMode(1);
		checkResult(fptr().getFptr().put_Summ(cash.doubleValue()));
		checkResult(fptr().getFptr().CashOutcome());
		setState(FPTR_PS_MONITOR);
	}

	@Override
	public void printRecCash(long amount) throws Exception {
        this.cash = this.cash.add(Utils.currencyToBigDecimal(amount, properties.amountDecimalPlaces));
	}

	@Override
	public void printRecTotal(long total, long payment, String description, String preLine, String postLine) throws Exception {
		checkState(FPTR_PS_FISCAL_RECEIPT);
		setState(FPTR_PS_FISCAL_RECEIPT_ENDING);
	}
}
