/*
 * Prints a barcode with an optional label and trailing text lines. textPos 1 or 3 prints the label
 * before the barcode and 2 or 3 after it, so any other value prints no label. The barcode type
 * decides the control-code flag and the print type. All barcode properties are loaded, then
 * PrintBarcode is retried at smaller scales while the device rejects the scale. Each
 * additional-data string is printed last, one per line.
 */
package com.obvonex.jpos.fiscalprinter.receipts.items;

import com.obvonex.drivers.DriverException;
import com.obvonex.drivers.fptr.Barcode;
import com.obvonex.drivers.fptr.FiscalPrinterImpl;
import com.obvonex.jpos.fiscalprinter.FptrConsts;

public class PrintBarcodeItem implements PrintItem, FptrConsts {
	private Barcode barcode;
	private String label = "";	
	private int textPos = 0;
	
	public PrintBarcodeItem(Barcode barcode, String label, int textPos) {
		this.barcode = barcode;
		this.label = label;
		this.textPos = textPos;
	}

	public void print(FiscalPrinterImpl fptr) throws DriverException {
		if (textPos == 1 || textPos == 3) 
			fptr.printText(label, 2, 1, 0);
		// For example, a barcode scale of 2 becomes 200, which the retry loop may lower by 50 at a
		// time.
		int barcodeScale = barcode.getScale() * 100;		
		String data = barcode.getData();
		// The control-code flag is true only when the data length fits the type: 8 for types 0 and
		// 8, 13 for type 1, 12 for type 2. Type 4 leaves the flag unwritten, and any other type
		// sets it false.
		switch(barcode.getType()) {
		case 0:
			if (data.length() == 8) {
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(true)); 
			} else {
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(false)); 
			}
			break;
		case 1:
			if (data.length() == 13) {
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(true)); 
			} else { 
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(false)); 
			}
			break;
		case 2:
			if (data.length() == 12) {
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(true));
			} else { 
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(false)); 
			}
			break;
		case 4:
			break;
		case 8:
			if (data.length() == 8) {
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(true));
			} else { 
				fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(false)); 
			}
			break;
		default:
			fptr.checkResult(fptr.getFptr().put_BarcodeControlCode(false)); 
			break;				
		}
		
		fptr.checkResult(fptr.getFptr().put_Barcode(data));
		fptr.checkResult(fptr.getFptr().put_BarcodeType(barcode.getType()));
		fptr.checkResult(fptr.getFptr().put_BarcodeEncoding(1));
		fptr.checkResult(fptr.getFptr().put_BarcodeEncodingMode(1));
		fptr.checkResult(fptr.getFptr().put_BarcodeVersion(0));
		fptr.checkResult(fptr.getFptr().put_BarcodeCorrection(0));
		fptr.checkResult(fptr.getFptr().put_Height(barcode.getHeight()));
		if ((barcode.getType() == 5) || (barcode.getType() == 4)) {
			fptr.checkResult(fptr.getFptr().put_BarcodePrintType(2));
		} else {
			fptr.checkResult(fptr.getFptr().put_BarcodePrintType(0));
		}
		fptr.checkResult(fptr.getFptr().put_PrintBarcodeText(false));
		
		fptr.checkResult(fptr.getFptr().put_Scale(barcodeScale));
		fptr.checkResult(fptr.getFptr().put_Alignment(barcode.getAlignment()));
		fptr.checkResult(fptr.getFptr().put_BottomMargin(7));
		fptr.checkResult(fptr.getFptr().put_BarcodeOverlay(barcode.isOverlay()));
		
		// Shrink the scale step by step while the device rejects it
		boolean printOK = false;			
		while (!printOK) {
			// Scale is re-sent on every pass because barcodeScale drops by 50 after each -3931,
			// for example 200, 150, 100. Once no smaller scale is left, -3931 is thrown.
			fptr.getFptr().put_Scale(barcodeScale);
			// Inside the loop the put and print calls skip checkResult; the outcome is read
			// afterwards through get_ResultCode.
			fptr.getFptr().PrintBarcode();
			int result = fptr.getFptr().get_ResultCode();		
			switch(result) {
			case -3931:  
				// Starting at 100, the tries are 100 and then 50; a second -3931 at 50 raises the
				// error rather than trying 0.
				if (barcodeScale <= 50)
					fptr.throwDriverError();
				barcodeScale -= 50;
				break;
			case 0:
				printOK = true;
				break;
			// Any other nonzero result code ends the loop through throwDriverError.
			default:
				fptr.throwDriverError();
				break;				
			}
		}
		if (textPos == 2 || textPos == 3) 
			fptr.printText(label, 2, 1, 0);
		// Newlines are removed so each entry is sent as one printText call.
		for (String s: barcode.getAdditionalData()) {		
			fptr.printText(s.replace("\n", ""), 2, 0, 0);
		}               				
    }	
}
