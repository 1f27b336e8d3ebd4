/*
 * Wraps a single IFptr driver object for printing reports, receipts, text and fiscal properties.
 * The constructor sets logging presets from system properties, then calls create(). Each operation
 * writes input properties with put_ calls and then calls one action method. Every result goes
 * through checkResult, which turns a negative value into a DriverException built from the driver's
 * result code and descriptions. Since all methods share mFptr's properties, the put_ calls must
 * precede their action, and a failing step aborts the rest.
 */
package com.obvonex.drivers.fptr;

import com.obvonex.drivers.DriverException;
import com.obvonex.jpos.Utils;
import com.obvonex.jpos.fiscalprinter.FiscalProperty;
import com.obvonex.jpos.fiscalprinter.FptrConsts;

import java.math.BigDecimal;
import java.util.Calendar;

public class FiscalPrinterImpl implements FptrConsts {

	private IFptr mFptr = null;

	public FiscalPrinterImpl() {
		mFptr = new Fptr();
		// The presets are applied before create(); the log directory falls back to "log/" when
		// log.directory is unset.
		Fptr.presetLogLvl(3);
		String p = System.getProperty("log.directory");
		if (p == null)
			p = "log/";
		Fptr.presetLogPath(p);

		p = System.getProperty("driver.logs.count");
		// A driver.logs.count that isn't an integer is ignored, and no rotation preset is made.
		try {
			if (p != null)
				Fptr.presetLogRotation(Integer.valueOf(p));
		} catch (NumberFormatException e) {
		}

		mFptr.create();
	}

	/**
	 * Releases the driver object when the wrapper is garbage-collected; the JVM runs finalize at
	 * most once and may never run it.
	 */
	@Override
	public void finalize() {
		mFptr.destroy();
	}

	public IFptr getFptr() { return mFptr; }

	/**
	 * Only negative results are errors; zero and positive values pass.
	 */
	public void checkResult(final int aResult) throws DriverException {
		if (aResult < 0)
			throwDriverError();
	}

	public void throwDriverError() throws DriverException {
		int    lErrorCode = mFptr.get_ResultCode();
		String lErrorString = mFptr.get_ResultDescription();
		String lBadParam = "";
		// The bad-parameter description is fetched only for result code -6. Otherwise the
		// exception has no parameter part.
		if (lErrorCode == -6)
			lBadParam = mFptr.get_BadParamDescription();
		// For code -6 with a non-empty parameter description the message becomes "[-6] desc
		// (param)"; any other code, or an empty description, gives "[code] desc".
		if (lBadParam.isEmpty())
			throw new DriverException(lErrorCode, lErrorString);
		else
			throw new DriverException(lErrorCode, lErrorString, lBadParam);
	}

	public void setMode(final int aMode) throws DriverException {
		checkResult(mFptr.put_Mode(aMode));
		checkResult(mFptr.SetMode());
	}

	public void printZReport() throws DriverException {
		setMode(3);
		checkResult(mFptr.put_ReportType(1));
		checkResult(mFptr.Report());
	}

	public void printXReport() throws DriverException {
		setMode(2);
		checkResult(mFptr.put_ReportType(2));
		checkResult(mFptr.Report());
	}

	public void openFiscalCheck(final int aType, final boolean aPrintReceipt) throws DriverException {
		setMode(1);
		checkResult(mFptr.put_Caption(""));
		checkResult(mFptr.put_CheckType(aType));
		checkResult(mFptr.put_PrintCheck(aPrintReceipt));
		checkResult(mFptr.OpenCheck());
	}

	public void cancelCheck(boolean aErrorIfClosed) throws DriverException {
		// Errors -3801 and -16 are swallowed unless aErrorIfClosed is true; every other error is
		// rethrown.
		try {
			checkResult(mFptr.CancelCheck());
		}
		catch(DriverException e) {
			int errCode = e.getErrorCode();
			if( (errCode == -3801) || (errCode == -16)) {
				if( aErrorIfClosed )
					throw e;
			}
			else
				throw e;
		}
	}

	public void discount(final int aDestination, final double aAmount) throws DriverException {
		// The driver always gets the absolute amount, and the sign picks the action. For example,
		// -5.0 sends 5.0 and calls Charge, while 0 or 5.0 calls Discount.
		checkResult(mFptr.put_Summ(Math.abs(aAmount)));
		checkResult(mFptr.put_DiscountType(aDestination));
		checkResult(mFptr.put_Destination(1));
		if( new BigDecimal(aAmount).compareTo(BigDecimal.ZERO) < 0 )
			checkResult(mFptr.Charge());
		else
			checkResult(mFptr.Discount());
	}

	public void discountCheck(final int aDestination, final double aAmount) throws DriverException {
		checkResult(mFptr.put_Summ(Math.abs(aAmount)));
		checkResult(mFptr.put_DiscountType(aDestination));
		// Same as discount except that the destination is 0 instead of 1.
		checkResult(mFptr.put_Destination(0));
		if( new BigDecimal(aAmount).compareTo(BigDecimal.ZERO) < 0 )
			checkResult(mFptr.Charge());
		else
			checkResult(mFptr.Discount());
	}

	public void payment(final int aType, final double aAmount) throws DriverException {
		checkResult(mFptr.put_Summ(aAmount));
		checkResult(mFptr.put_TypeClose(aType));
		checkResult(mFptr.Payment());
	}

	public void closeDocument() throws DriverException {
		checkResult(mFptr.PrintFooter());
	}

	public void printText(String aCaption, int aWrapMode, int aAlignment, int aFont) throws DriverException {
		printText(aCaption, aWrapMode, aAlignment, aFont, false, false, 0);
	}

	public void printText(String aCaption, int aWrapMode, int aAlignment, int aFont,
						  boolean aDblWidth, boolean aDblHeight, int aBrightness) throws DriverException {
		// ESC and GS control characters are replaced with spaces
		aCaption = aCaption.replace(Character.toString((char) 0x1B), " ");
		aCaption = aCaption.replace(Character.toString((char) 0x1D), " ");

		// Every property this method relies on is written before PrintFormattedText, so values
		// left from an earlier call don't apply.
		checkResult(mFptr.put_TestMode(false));
		checkResult(mFptr.put_Caption(aCaption));
		checkResult(mFptr.put_Alignment(aAlignment));
		checkResult(mFptr.put_TextWrap(aWrapMode));
		checkResult(mFptr.put_PrintPurpose(2));
		checkResult(mFptr.put_ReceiptFont(aFont));
		checkResult(mFptr.put_ReceiptFontHeight(0));
		checkResult(mFptr.put_FontDblHeight(aDblHeight));
		checkResult(mFptr.put_FontDblWidth(aDblWidth));
		checkResult(mFptr.put_ReceiptBrightness(aBrightness));
		checkResult(mFptr.PrintFormattedText());
	}

	public void getRegister(final int aNumber) throws DriverException {
		checkResult(mFptr.put_RegisterNumber(aNumber));
		checkResult(mFptr.GetRegister());
	}


	/**
	 * A failing result throws before the answer buffer is read; the command and answer pass
	 * through Utils.baToString and Utils.stringToBA.
	 */
	public byte[] runCommand(byte[] aCommand) throws DriverException {
		checkResult(mFptr.put_CommandBuffer(Utils.baToString(aCommand)));
		checkResult(mFptr.RunCommand());
		return Utils.stringToBA(mFptr.get_AnswerBuffer());
	}

	public byte[] runFNCommand(byte[] aCommand) throws DriverException {
		checkResult(mFptr.put_CommandBuffer(Utils.baToString(aCommand)));
		checkResult(mFptr.RunFNCommand());
		return Utils.stringToBA(mFptr.get_AnswerBuffer());
	}

	public Calendar getCalendarFromDriver(boolean aDateEnd) {
		// lTime starts as the current moment, so with aDateEnd the date comes from get_DateEnd but
		// the hour, minute and second come from now.
		java.util.Date lDate = new java.util.Date();
		java.util.Date lTime = lDate;
		if (aDateEnd)
			lDate = mFptr.get_DateEnd();
		else {
			lDate = mFptr.get_Date();
			lTime = mFptr.get_Time();
		}
		Calendar lCal = Calendar.getInstance();
		// Date.getYear counts from 1900, while getMonth is zero-based like Calendar.MONTH, so only
		// the year needs an offset; MILLISECOND keeps the value from getInstance.
		lCal.set(Calendar.YEAR, lDate.getYear() + 1900);
		lCal.set(Calendar.MONTH, lDate.getMonth());
		lCal.set(Calendar.DATE, lDate.getDate());
		lCal.set(Calendar.HOUR_OF_DAY, lTime.getHours());
		lCal.set(Calendar.MINUTE, lTime.getMinutes());
		lCal.set(Calendar.SECOND, lTime.getSeconds());
		return lCal;
	}

	public void setValue(int aPurpose, double aValue) throws DriverException {
		checkResult(mFptr.put_ValuePurpose(aPurpose));
		// If the driver reports the purpose as unsupported, nothing is written and no error is
		// raised.
		if( mFptr.get_ValueIsSupported() ) {
			checkResult(mFptr.put_Value(aValue));
			checkResult(mFptr.SetValue());
		}
	}

	public void setCaption(int aPurpose, String aCaption) throws DriverException {
		checkResult(mFptr.put_CaptionPurpose(aPurpose));
		if( mFptr.get_CaptionIsSupported() ) {
			checkResult(mFptr.put_Caption(aCaption));
			checkResult(mFptr.SetCaption());
		}
	}

	public void addFiscalProperty(int aNumber, int aType, String aValue, boolean aPrint) throws DriverException {
		checkResult(mFptr.put_FiscalPropertyNumber(aNumber));
		checkResult(mFptr.put_FiscalPropertyType(aType));
		checkResult(mFptr.put_FiscalPropertyValue(aValue));
		checkResult(mFptr.put_FiscalPropertyPrint(aPrint));
		// Unlike writeFiscalProperty, the user flag is always false here.
		checkResult(mFptr.put_FiscalPropertyUser(false));
		checkResult(mFptr.AddFiscalProperty());
	}

	public void addFiscalProperty(int aNumber, int aType, String aValue) throws DriverException {
		final boolean aPrint = true; // Печатать
		addFiscalProperty(aNumber, aType, aValue, aPrint);
	}

	public void addFiscalProperty(FiscalProperty aFiscalProperty) throws DriverException {
		// Only number, type and value are taken from the object; print is always true here, and
		// the object's print and user fields are not used.
		addFiscalProperty(aFiscalProperty.number, aFiscalProperty.type, aFiscalProperty.value);
	}

	public void writeFiscalProperty(int aNumber, int aType, String aValue, boolean aPrint, boolean aUser) throws DriverException {
		checkResult(mFptr.put_FiscalPropertyNumber(aNumber));
		checkResult(mFptr.put_FiscalPropertyType(aType));
		checkResult(mFptr.put_FiscalPropertyValue(aValue));
		checkResult(mFptr.put_FiscalPropertyPrint(aPrint));
		checkResult(mFptr.put_FiscalPropertyUser(aUser));
		checkResult(mFptr.WriteFiscalProperty());
	}

	public void writeFiscalProperty(int aNumber, int aType, String aValue) throws DriverException {
		final boolean aPrint = true; // Печатать
		final boolean aUser = false; // Данные доступны пользователю
		writeFiscalProperty(aNumber, aType, aValue, aPrint, aUser);
	}

	public void writeFiscalProperty(FiscalProperty aFiscalProperty) throws DriverException {
		writeFiscalProperty(aFiscalProperty.number, aFiscalProperty.type, aFiscalProperty.value
				, aFiscalProperty.print, aFiscalProperty.user);
	}
}
