import jpos.CashDrawer;
import jpos.FiscalPrinter;

/**
 * A POS application's part: prints one sale receipt on AtolFiscalPrinter, then opens the cash
 * drawer through AtolCashDrawer. Both logical names come from jpos.xml in this folder.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        FiscalPrinter printer = new FiscalPrinter();
        printer.open("AtolFiscalPrinter");
        printer.claim(1000);
        printer.setDeviceEnabled(true);

        printer.setFiscalReceiptType(3); // sale receipt
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Milk 1 l", 15000, 2000, 1, 7500, "st");
        printer.printRecItem("Bread", 4500, 0, 2, 0, "");
        printer.printRecSubtotal(19500);
        printer.printRecTotal(19500, 20000, "Cash");
        printer.endFiscalReceipt(false);
        System.out.println("Printer state: " + printer.getPrinterState());

        CashDrawer drawer = new CashDrawer();
        drawer.open("AtolCashDrawer");
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
        drawer.openDrawer();
        System.out.println("Drawer opened: " + drawer.getDrawerOpened());
        drawer.waitForDrawerClose(10000, 0, 0, 0);
        System.out.println("Drawer opened: " + drawer.getDrawerOpened());
        drawer.close();

        printer.close();
    }
}
