/*
 * Stand-in for the ATOL fiscal printer driver (Fptr) and the printer behind it, so that the
 * service runs without the device. It keeps the printer's state in memory and prints every line
 * that would reach paper to standard output, prefixed "FPTR| ". Only the members the project calls
 * are here.
 */
package com.obvonex.drivers.fptr;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Fptr implements IFptr {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private final Map<String, Object> props = new HashMap<>();
	private int resultCode = 0;
	private String resultDescription = "";

	private final Map<Integer, String> captions = new HashMap<>();
	private final Map<Integer, Double> values = new HashMap<>();
	private final Map<String, String> tables = new HashMap<>();
	private final List<Document> archive = new ArrayList<>();
	private final List<File> pictures = new ArrayList<>();

	private long clockOffset = 0;
	private Check check = null;
	private List<String> docLines = null;
	private int session = 0;
	private long sessionOpenedAt = -1;
	private BigDecimal cash = BigDecimal.ZERO;
	private volatile long drawerOpenedAt = -1;

	private static class Check {
		int type;
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal last = BigDecimal.ZERO;
		BigDecimal paid = BigDecimal.ZERO;
		BigDecimal cashPaid = BigDecimal.ZERO;
		int positions = 0;
		boolean printed = true;
		Map<Integer, BigDecimal> taxes = new TreeMap<>();
		Map<Integer, BigDecimal> summTax = new TreeMap<>();
	}

	private static class Document {
		int number;
		int fnType;
		int checkType;
		long time;
		BigDecimal sum;
		int session;
		List<String> lines;
	}

	/**
	 * In this stub the log level, path and rotation presets are all ignored and nothing is logged,
	 * whereas the real driver applies these settings to its own log.
	 */
	public static void presetLogLvl(int level) {
	}

	public static void presetLogPath(String path) {
	}

	public static void presetLogRotation(int count) {
	}

	public int create() {
		return ok();
	}

	public int destroy() {
		return ok();
	}

	// ---------------------------------------------------------------- results

	private int ok() {
		resultCode = 0;
		resultDescription = "";
		return 0;
	}

	private int error(int code, String description) {
		resultCode = code;
		resultDescription = description;
		return code;
	}

	private int noCheck() {
		return error(-16, "No open check");
	}

	public int get_ResultCode() {
		return resultCode;
	}

	public String get_ResultDescription() {
		return resultDescription;
	}

	/**
	 * This stub always reports parameter 0 with an empty description, while the real driver names
	 * the parameter that made the last call fail.
	 */
	public int get_BadParam() {
		return 0;
	}

	public String get_BadParamDescription() {
		return "";
	}

	// ---------------------------------------------------------------- properties

	private int put(String name, Object value) {
		props.put(name, value);
		return ok();
	}

	private double num(String name) {
		Object value = props.get(name);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private int integer(String name) {
		return (int) num(name);
	}

	private boolean flag(String name) {
		return Boolean.TRUE.equals(props.get(name));
	}

	private String text(String name) {
		Object value = props.get(name);
		return value == null ? "" : value.toString();
	}

	/**
	 * Reads an amount that belongs to one operation and forgets it, so it is not applied again.
	 */
	private BigDecimal take(String name) {
		BigDecimal value = money(num(name));
		props.remove(name);
		return value;
	}

	private static BigDecimal money(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
	}

	private static String format(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public int put_DeviceSettings(String value) { return put("DeviceSettings", value); }
	public int put_DeviceEnabled(boolean value) { return put("DeviceEnabled", value); }
	public int put_Mode(int value) { return put("Mode", value); }
	public int put_Caption(String value) { return put("Caption", value); }
	public int put_CaptionPurpose(int value) { return put("CaptionPurpose", value); }
	public int put_ValuePurpose(int value) { return put("ValuePurpose", value); }
	public int put_Value(double value) { return put("Value", value); }
	public int put_CheckType(int value) { return put("CheckType", value); }
	public int put_PrintCheck(boolean value) { return put("PrintCheck", value); }
	public int put_ReportType(int value) { return put("ReportType", value); }
	public int put_Summ(double value) { return put("Summ", value); }
	public int put_DiscountType(int value) { return put("DiscountType", value); }
	public int put_Destination(int value) { return put("Destination", value); }
	public int put_TypeClose(int value) { return put("TypeClose", value); }
	public int put_TestMode(boolean value) { return put("TestMode", value); }
	public int put_Alignment(int value) { return put("Alignment", value); }
	public int put_TextWrap(int value) { return put("TextWrap", value); }
	public int put_PrintPurpose(int value) { return put("PrintPurpose", value); }
	public int put_ReceiptFont(int value) { return put("ReceiptFont", value); }
	public int put_ReceiptFontHeight(int value) { return put("ReceiptFontHeight", value); }
	public int put_FontDblHeight(boolean value) { return put("FontDblHeight", value); }
	public int put_FontDblWidth(boolean value) { return put("FontDblWidth", value); }
	public int put_ReceiptBrightness(int value) { return put("ReceiptBrightness", value); }
	public int put_RegisterNumber(int value) { return put("RegisterNumber", value); }
	public int put_CommandBuffer(String value) { return put("CommandBuffer", value); }
	public int put_FiscalPropertyNumber(int value) { return put("FiscalPropertyNumber", value); }
	public int put_FiscalPropertyType(int value) { return put("FiscalPropertyType", value); }
	public int put_FiscalPropertyValue(String value) { return put("FiscalPropertyValue", value); }
	public int put_FiscalPropertyPrint(boolean value) { return put("FiscalPropertyPrint", value); }
	public int put_FiscalPropertyUser(boolean value) { return put("FiscalPropertyUser", value); }
	public int put_PositionType(int value) { return put("PositionType", value); }
	public int put_PositionPaymentType(int value) { return put("PositionPaymentType", value); }
	public int put_PositionQuantityType(int value) { return put("PositionQuantityType", value); }
	public int put_PositionSum(double value) { return put("PositionSum", value); }
	public int put_Price(double value) { return put("Price", value); }
	public int put_Quantity(double value) { return put("Quantity", value); }
	public int put_Name(String value) { return put("Name", value); }
	public int put_TaxNumber(int value) { return put("TaxNumber", value); }
	public int put_TaxSum(double value) { return put("TaxSum", value); }
	public int put_Department(int value) { return put("Department", value); }
	public int put_EnableCheckSumm(boolean value) { return put("EnableCheckSumm", value); }
	public int put_Barcode(String value) { return put("Barcode", value); }
	public int put_BarcodeType(int value) { return put("BarcodeType", value); }
	public int put_BarcodeControlCode(boolean value) { return put("BarcodeControlCode", value); }
	public int put_BarcodeEncoding(int value) { return put("BarcodeEncoding", value); }
	public int put_BarcodeEncodingMode(int value) { return put("BarcodeEncodingMode", value); }
	public int put_BarcodeVersion(int value) { return put("BarcodeVersion", value); }
	public int put_BarcodeCorrection(int value) { return put("BarcodeCorrection", value); }
	public int put_BarcodePrintType(int value) { return put("BarcodePrintType", value); }
	public int put_BarcodeOverlay(boolean value) { return put("BarcodeOverlay", value); }
	public int put_PrintBarcodeText(boolean value) { return put("PrintBarcodeText", value); }
	public int put_Height(int value) { return put("Height", value); }
	public int put_Scale(double value) { return put("Scale", value); }
	public int put_BottomMargin(int value) { return put("BottomMargin", value); }
	public int put_Date(Date value) { return put("Date", value); }
	public int put_Time(Date value) { return put("Time", value); }
	public int put_FileName(String value) { return put("FileName", value); }
	public int put_DocNumber(int value) { return put("DocNumber", value); }
	public int put_Table(int value) { return put("Table", value); }
	public int put_Row(int value) { return put("Row", value); }
	public int put_Field(int value) { return put("Field", value); }

	public double get_Summ() { return num("Summ"); }
	public double get_Remainder() { return num("Remainder"); }
	public int get_Count() { return integer("Count"); }
	public int get_DocNumber() { return integer("DocNumber"); }
	public String get_AnswerBuffer() { return text("AnswerBuffer"); }
	public String get_Caption() { return text("Caption"); }
	public double get_Value() { return num("Value"); }
	public int get_PictureNumber() { return integer("PictureNumber"); }

	/**
	 * The stand-in keeps a caption and a value for every purpose.
	 */
	public boolean get_CaptionIsSupported() {
		// Every caption and value purpose is reported as supported in this stub, unlike the real
		// driver, which answers according to what the connected model supports.
		return true;
	}

	public boolean get_ValueIsSupported() {
		return true;
	}

	// ---------------------------------------------------------------- identity and status

	private static String identity(String name, String defaultValue) {
		return System.getProperty("fptr." + name, defaultValue);
	}

	public int get_Model() {
		return Integer.parseInt(identity("model", "53"));
	}

	public String get_SerialNumber() {
		return identity("serialNumber", "00106700000001");
	}

	public String get_FNNumber() {
		return identity("fnNumber", "9999078900000001");
	}

	public String get_RegistrationNumber() {
		return identity("registrationNumber", "0000000001012345");
	}

	public String get_INN() {
		return identity("inn", "7700000000");
	}

	public int get_CharLineLength() {
		return Integer.parseInt(identity("lineLength", "48"));
	}

	/**
	 * This stub queries nothing, so the status getters below return fixed or in-memory values; the
	 * real driver reads the device status here.
	 */
	public int GetCurrentStatus() {
		return ok();
	}

	public int GetCurrentMode() {
		return ok();
	}

	/**
	 * Paper is always present in this stub, where the real driver reports the device's paper
	 * sensor.
	 */
	public boolean get_CheckPaperPresent() {
		return true;
	}

	/**
	 * Running out of paper is never reported in this stub, unlike the real driver, which reflects
	 * the device.
	 */
	public boolean get_OutOfPaper() {
		return false;
	}

	/**
	 * The cover always reads as closed in this stub, where the real driver reports the device's
	 * cover state.
	 */
	public boolean get_CoverOpened() {
		return false;
	}

	public boolean get_SessionOpened() {
		return sessionOpenedAt >= 0;
	}

	public int get_Session() {
		return session;
	}

	public boolean get_SessionExpired() {
		return get_SessionOpened() && now() - sessionOpenedAt > DAY;
	}

	/**
	 * The Mode property is ignored and no mode is entered in this stub, whereas the real driver
	 * switches the device into the requested mode.
	 */
	public int SetMode() {
		return ok();
	}

	// ---------------------------------------------------------------- clock

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	public Date get_Date() {
		return new Date(now());
	}

	public Date get_Time() {
		return new Date(now());
	}

	public Date get_DateEnd() {
		return new Date(now());
	}

	private int moveClock(String name, int... fields) {
		if (!(props.get(name) instanceof Date))
			return error(-6, "No " + name + " set");
		Calendar source = Calendar.getInstance();
		source.setTime((Date) props.get(name));
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(now());
		for (int field : fields)
			target.set(field, source.get(field));
		clockOffset = target.getTimeInMillis() - System.currentTimeMillis();
		return ok();
	}

	public int SetDate() {
		return moveClock("Date", Calendar.YEAR, Calendar.MONTH, Calendar.DATE);
	}

	public int SetTime() {
		return moveClock("Time", Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND);
	}

	// ---------------------------------------------------------------- paper

	private void paper(String line) {
		if (check == null || check.printed)
			System.out.println("FPTR| " + line);
		if (docLines != null)
			docLines.add(line);
	}

	private void printCaptions(boolean footer) {
		int total = (int) values.getOrDefault(66, 0.0).doubleValue();
		int header = Math.min(total, (int) values.getOrDefault(259, 0.0).doubleValue());
		int first = footer ? 69 : 69 + total - header;
		int count = footer ? total - header : header;
		for (int i = first; i < first + count; i++)
			for (String line : captions.getOrDefault(i, "").split("\n", -1))
				paper(line);
	}

	private void endOfDocument() {
		printCaptions(true);
		if (values.getOrDefault(356, 0.0) != 0)
			printCaptions(false);
	}

	public int PrintFormattedText() {
		paper(text("Caption"));
		return ok();
	}

	public int PrintHeader() {
		printCaptions(false);
		return ok();
	}

	public int PrintFooter() {
		endOfDocument();
		return ok();
	}

	public int PartialCut() {
		paper("--- cut ---");
		return ok();
	}

	/**
	 * The paper takes a barcode up to scale 100; one longer than 48 characters never fits.
	 */
	public int PrintBarcode() {
		if (num("Scale") > 100 || text("Barcode").length() > 48)
			return error(-3931, "Barcode does not fit at scale " + num("Scale"));
		paper("[barcode " + integer("BarcodeType") + " scale " + num("Scale") + "] " + text("Barcode"));
		return ok();
	}

	public int AddPictureFromFile() {
		File file = new File(text("FileName"));
		try {
			if (ImageIO.read(file) == null)
				return error(-3, "Not a picture: " + file);
		} catch (Exception e) {
			return error(-3, "Cannot read " + file);
		}
		pictures.add(file);
		props.put("PictureNumber", pictures.size());
		return ok();
	}

	public int PrintDocumentCopy() {
		for (Document document : archive)
			if (document.number == integer("DocNumber")) {
				paper("COPY OF DOCUMENT " + document.number);
				for (String line : document.lines)
					paper(line);
				return ok();
			}
		return error(-3969, "No document " + integer("DocNumber") + " in the archive");
	}

	// ---------------------------------------------------------------- settings

	public int SetCaption() {
		captions.put(integer("CaptionPurpose"), text("Caption"));
		return ok();
	}

	public int GetCaption() {
		props.put("Caption", captions.getOrDefault(integer("CaptionPurpose"), ""));
		return ok();
	}

	public int SetValue() {
		values.put(integer("ValuePurpose"), num("Value"));
		return ok();
	}

	public int GetValue() {
		props.put("Value", values.getOrDefault(integer("ValuePurpose"), 0.0));
		return ok();
	}

	public int SetTableField() {
		tables.put(integer("Table") + "," + integer("Row") + "," + integer("Field"), text("Caption"));
		return ok();
	}

	// ---------------------------------------------------------------- documents

	private int lastNumber() {
		return archive.isEmpty() ? 0 : archive.get(archive.size() - 1).number;
	}

	private void store(int fnType, int checkType, BigDecimal sum) {
		Document document = new Document();
		document.number = lastNumber() + 1;
		document.fnType = fnType;
		document.checkType = checkType;
		document.time = now();
		document.sum = sum;
		document.session = session;
		document.lines = docLines == null ? new ArrayList<String>() : docLines;
		archive.add(document);
		docLines = null;
		paper("DOCUMENT " + document.number);
	}

	private void openSessionIfClosed() {
		if (!get_SessionOpened())
			OpenSession();
	}

	public int OpenSession() {
		if (get_SessionOpened())
			return error(-3822, "Session is already open");
		session++;
		sessionOpenedAt = now();
		docLines = new ArrayList<>();
		paper("SESSION " + session + " OPENED");
		store(2, 0, BigDecimal.ZERO);
		return ok();
	}

	public int OpenCheck() {
		if (check != null)
			return error(-3801, "A check is already open");
		openSessionIfClosed();
		check = new Check();
		check.type = integer("CheckType");
		check.printed = !Boolean.FALSE.equals(props.get("PrintCheck"));
		docLines = new ArrayList<>();
		paper("CHECK TYPE " + check.type);
		return ok();
	}

	public int CancelCheck() {
		if (check == null)
			return noCheck();
		paper("CHECK CANCELLED");
		check = null;
		docLines = null;
		return ok();
	}

	private static BigDecimal rate(int taxNumber) {
		switch (taxNumber) {
			case 2:
			case 5:
				return new BigDecimal(10).divide(new BigDecimal(110), 10, RoundingMode.HALF_UP);
			case 3:
			case 6:
				return new BigDecimal(20).divide(new BigDecimal(120), 10, RoundingMode.HALF_UP);
			default:
				return BigDecimal.ZERO;
		}
	}

	private int position(String kind, int sign) {
		if (check == null)
			return noCheck();
		BigDecimal sum = props.containsKey("PositionSum") ? take("PositionSum")
				: money(num("Price") * num("Quantity"));
		sum = sum.subtract(take("Summ"));
		int taxNumber = integer("TaxNumber");
		BigDecimal taxSum = take("TaxSum");
		BigDecimal tax = taxSum.signum() != 0 ? taxSum : sum.multiply(rate(taxNumber)).setScale(2, RoundingMode.HALF_UP);
		check.taxes.merge(taxNumber, tax.multiply(BigDecimal.valueOf(sign)), BigDecimal::add);
		check.sum = check.sum.add(sum.multiply(BigDecimal.valueOf(sign)));
		check.last = sum;
		check.positions += sign;
		paper(kind + " " + text("Name") + " " + num("Price") + " x " + num("Quantity") + " = " + format(sum)
				+ " tax " + taxNumber);
		return ok();
	}

	public int Registration() {
		return position("SALE", 1);
	}

	public int Return() {
		return position("RETURN", 1);
	}

	public int Correction() {
		props.remove("Summ");
		return position("CORRECTION", 1);
	}

	public int ReturnCorrection() {
		props.remove("Summ");
		return position("RETURN CORRECTION", 1);
	}

	public int Storno() {
		return position("STORNO", -1);
	}

	private int adjust(String kind, int sign) {
		if (check == null)
			return noCheck();
		boolean onPosition = integer("Destination") == 1;
		BigDecimal value = take("Summ");
		if (integer("DiscountType") == 1)
			value = (onPosition ? check.last : check.sum).multiply(value).divide(HUNDRED, 2, RoundingMode.HALF_UP);
		value = value.multiply(BigDecimal.valueOf(sign));
		check.sum = check.sum.add(value);
		if (onPosition)
			check.last = check.last.add(value);
		paper(kind + " " + format(value.abs()));
		return ok();
	}

	public int Discount() {
		return adjust("DISCOUNT", -1);
	}

	public int Charge() {
		return adjust("CHARGE", 1);
	}

	public int ResetChargeDiscount() {
		return ok();
	}

	public int SummTax() {
		if (check == null)
			return noCheck();
		check.summTax.put(integer("TaxNumber"), take("Summ"));
		return ok();
	}

	public int GetTaxSum() {
		if (check == null)
			return noCheck();
		int taxNumber = integer("TaxNumber");
		BigDecimal tax = check.summTax.containsKey(taxNumber) ? check.summTax.get(taxNumber)
				: check.taxes.getOrDefault(taxNumber, BigDecimal.ZERO);
		props.put("Summ", tax.doubleValue());
		return ok();
	}

	public int Payment() {
		if (check == null)
			return noCheck();
		BigDecimal sum = take("Summ");
		check.paid = check.paid.add(sum);
		if (integer("TypeClose") == 0)
			check.cashPaid = check.cashPaid.add(sum);
		paper("PAYMENT " + integer("TypeClose") + " " + format(sum));
		return ok();
	}

	private static boolean cashComesIn(int checkType) {
		return checkType == 1 || checkType == 5 || checkType == 7;
	}

	public int CloseCheck() {
		if (check == null)
			return noCheck();
		if (check.paid.compareTo(check.sum) < 0)
			return error(-3835, "Paid " + format(check.paid) + " of " + format(check.sum));
		BigDecimal change = check.paid.subtract(check.sum);
		BigDecimal cashMoved = check.cashPaid.subtract(change.min(check.cashPaid));
		cash = cashComesIn(check.type) ? cash.add(cashMoved) : cash.subtract(cashMoved);
		paper("TOTAL " + format(check.sum));
		if (change.signum() > 0)
			paper("CHANGE " + format(change));
		store(check.type >= 7 ? 31 : 3, check.type, check.sum);
		endOfDocument();
		check = null;
		return ok();
	}

	private int cashOperation(String kind, int sign) {
		if (check != null)
			return error(-3801, "A check is open");
		openSessionIfClosed();
		BigDecimal sum = take("Summ");
		cash = cash.add(sum.multiply(BigDecimal.valueOf(sign)));
		paper(kind + " " + format(sum));
		endOfDocument();
		return ok();
	}

	public int CashIncome() {
		return cashOperation("CASH IN", 1);
	}

	public int CashOutcome() {
		return cashOperation("CASH OUT", -1);
	}

	public int Report() {
		if (check != null)
			return error(-3801, "A check is open");
		boolean z = integer("ReportType") == 1;
		docLines = new ArrayList<>();
		paper((z ? "Z" : "X") + " REPORT, SESSION " + session);
		paper("CASH " + format(cash));
		if (z && get_SessionOpened()) {
			store(5, 0, cash);
			sessionOpenedAt = -1;
		} else
			docLines = null;
		endOfDocument();
		return ok();
	}

	public int GetRegister() {
		switch (integer("RegisterNumber")) {
			case 10:
				props.put("Summ", cash.doubleValue());
				return ok();
			case 20:
				props.put("Summ", check == null ? 0 : check.sum.doubleValue());
				props.put("Remainder", check == null ? 0 : check.sum.subtract(check.paid).max(BigDecimal.ZERO).doubleValue());
				props.put("Count", check == null ? 0 : check.positions);
				return ok();
			case 51:
				props.put("DocNumber", lastNumber());
				props.put("Count", archive.size());
				return ok();
			default:
				return error(-3, "Unknown register " + integer("RegisterNumber"));
		}
	}

	// ---------------------------------------------------------------- fiscal properties

	private int fiscalProperty(String kind) {
		if (flag("FiscalPropertyPrint"))
			paper(kind + " " + integer("FiscalPropertyNumber") + ": " + text("FiscalPropertyValue")
					+ (flag("FiscalPropertyUser") ? " (user)" : ""));
		return ok();
	}

	public int AddFiscalProperty() {
		return fiscalProperty("POSITION TAG");
	}

	public int WriteFiscalProperty() {
		return fiscalProperty("TAG");
	}

	// ---------------------------------------------------------------- commands

	private byte[] command() {
		String[] parts = text("CommandBuffer").trim().split(" ");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}

	private int answer(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X ", b));
		props.put("AnswerBuffer", sb.toString().trim());
		return ok();
	}

	/**
	 * This stub sends nothing to a device and echoes the command bytes back as the answer, for
	 * example "1A 2B" gives "1A 2B"; the real driver returns the device's reply.
	 */
	public int RunCommand() {
		return answer(command());
	}

	private static void littleEndian(byte[] target, int offset, long value, int length) {
		for (int i = 0; i < length; i++)
			target[offset + i] = (byte) (value >> (8 * i));
	}

	/**
	 * Only FN commands 0x40, 0x41, 0x42 and 0x44 are answered in this stub, from the in-memory
	 * archive and the identity values; any other command fails with "not supported" instead of
	 * reaching the fiscal storage.
	 */
	public int RunFNCommand() {
		byte[] command = command();
		long number = 0;
		for (int i = 4; i >= 1 && command.length > i; i--)
			number = (number << 8) | (command[i] & 0xFF);
		switch (command[0]) {
			case 0x40:
			case 0x41:
				// 0x41, the OFD's ticket: the document's date and time, number and fiscal sign.
				for (Document document : archive)
					if (document.number == number)
						return answer(command[0] == 0x40 ? documentRecord(document)
								: Arrays.copyOfRange(documentRecord(document), 2, 15));
				return error(-3969, "No document " + number + " in the archive");
			case 0x42:
				return answer(new byte[6]);
			case 0x44: {
				String value = number == 1018 ? get_INN() : number == 1037 ? get_RegistrationNumber()
						: number == 1041 ? get_FNNumber() : null;
				if (value == null)
					return error(-3, "No registration attribute " + number);
				byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
				byte[] tlv = new byte[4 + bytes.length];
				littleEndian(tlv, 0, number, 2);
				littleEndian(tlv, 2, bytes.length, 2);
				System.arraycopy(bytes, 0, tlv, 4, bytes.length);
				return answer(tlv);
			}
			default:
				return error(-3, String.format("FN command %02X is not supported", command[0]));
		}
	}

	/**
	 * Type, ticket flag, date and time, number, fiscal sign, then the type's own fields.
	 */
	private static byte[] documentRecord(Document document) {
		byte[] record = new byte[21];
		record[0] = (byte) document.fnType;
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(document.time);
		record[2] = (byte) (time.get(Calendar.YEAR) - 2000);
		record[3] = (byte) (time.get(Calendar.MONTH) + 1);
		record[4] = (byte) time.get(Calendar.DATE);
		record[5] = (byte) time.get(Calendar.HOUR_OF_DAY);
		record[6] = (byte) time.get(Calendar.MINUTE);
		littleEndian(record, 7, document.number, 4);
		littleEndian(record, 11, (document.number * 31L + document.time + document.sum.unscaledValue().longValue()) & 0xFFFFFFFFL, 4);
		if (document.fnType == 3 || document.fnType == 31) {
			record[15] = (byte) document.checkType;
			littleEndian(record, 16, document.sum.movePointRight(2).longValue(), 5);
		} else
			littleEndian(record, 15, document.session, 2);
		return record;
	}

	// ---------------------------------------------------------------- drawer

	public int OpenDrawer() {
		drawerOpenedAt = System.currentTimeMillis();
		System.out.println("FPTR| DRAWER OPENED");
		return ok();
	}

	/**
	 * The cashier closes the drawer two seconds after it opens.
	 */
	public boolean get_DrawerOpened() {
		return drawerOpenedAt >= 0 && System.currentTimeMillis() - drawerOpenedAt < 2000;
	}
}
