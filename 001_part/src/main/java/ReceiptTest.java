/*
 * Prints one sample receipt from the command line through the JavaPOS POSPrinter service named
 * "POSPrinter" and then ends the JVM. main opens, claims and enables the device, and registers a
 * logo bitmap when the printer supports one. It stops early if the cover is open or the receipt
 * paper is out. All receipt output is buffered between two transactionPrint calls, with a layout
 * chosen by the receipt's characters per line. The finally block disables, releases and closes the
 * device on every path before exiting.
 */
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class ReceiptTest {

    public static void main(String[] args) {
        // ESC (0x1B) starts each JavaPOS print escape sequence; the characters after it, such as
        // "|cA" for centring or "|bC" for bold, set the format of the text that follows.
        String ESCAPE     = "\u001b";
          String NEWLINE           = "\n";

        // One service instance serves the whole run, and the finally block tears down this same
        // object.
        POSPrinter ptr = new POSPrinter();
        // claim waits up to 1000 ms for exclusive access. Any JposException from these setup calls
        // jumps straight to the catch, so nothing is printed.
        try {
            // open the service instance
            ptr.open("POSPrinter");
            // get exclusive access
            ptr.claim(1000);
            // enable device
            ptr.setDeviceEnabled(true);
            // letter quality
            ptr.setRecLetterQuality(true);
            // register a bitmap for the receipt if possible
            if(ptr.getCapRecBitmap()){
                // Registers the file as bitmap number 1 for the receipt station, centred, at half
                // the receipt line width; for example a line width of 576 gives a bitmap 288 wide.
                // The 42-column branch prints it later with the "|1B" escape. Printers without
                // bitmap support skip this.
                ptr.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, "./javapos.bmp", (ptr.getRecLineWidth()/2), POSPrinterConst.PTR_BM_CENTER);
            }
            //
            //  Receipt print
            //
            if (ptr.getCoverOpen()) {
                  // printer cover is open
                  return;
               }

               // Returning here still runs the finally block, so the device is disabled, released
               // and closed and the program exits.
               if (ptr.getRecEmpty()) {
                  // out of paper
                  return;
               }

            // Starts transaction mode: receipt output from here on is buffered and printed only
            // when the PTR_TP_NORMAL call at the end closes the transaction, so the receipt comes
            // out as one unit.
            ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);

            // The layout is chosen by characters per line. The 42- and 33-column widths each have
            // their own hand-padded text, and any other width prints nothing in the transaction
            // except the cut or the feed.
            if (ptr.getRecLineChars() == 42) {
               // print the registered bitmap
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|1B" + NEWLINE);
               // Centred, double-high double-wide ("|4C") bold title; the second newline leaves a
               // blank line under it.
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|4C" + ESCAPE + "|bC" + "Receipt" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|rA" + ESCAPE + "|bC" + "TEL (123)-456-7890" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|bC" + "Thank you for coming to our shop!" + NEWLINE + NEWLINE);
               // Spaces pad each item line so the prices line up at the right edge of a 42-column
               // line.
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Chicken                             $10.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hamburger                           $20.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Pizza                               $30.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Lemons                              $40.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Drink                               $50.00" + NEWLINE + NEWLINE);
               // The amounts are fixed text, but they agree: items 10+20+30+40+50 = 150.00, 5% tax
               // on 150.00 = 7.50, total 157.50, and change 200.00 - 157.50 = 42.50.
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Excluded tax                       $150.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|uC" + "Tax(5%)                              $7.50" + NEWLINE);
               // With double width ("|2C") each character takes two columns, so this line holds
               // far fewer characters than the plain lines.
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + ESCAPE + "|2C" + "Total         $157.50" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + "Payment                            $200.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + "Change                              $42.50" + NEWLINE);
               // print a barcode to the receipt if possible
               if (ptr.getCapRecBarCode()) {
                  // Code 39 barcode of the ten digits, 40 units high and as wide as the receipt
                  // line, centred, with its text printed below.
                  ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "1234567890",
                     POSPrinterConst.PTR_BCS_Code39,
                     40, ptr.getRecLineWidth(),
                     POSPrinterConst.PTR_BM_CENTER,
                     POSPrinterConst.PTR_BC_TEXT_BELOW);
               }
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|4C" + ESCAPE + "|bC" + "Thank you" + NEWLINE);
            } else if (ptr.getRecLineChars() == 33) {
               // print the bitmap to the receipt
               ptr.printBitmap(POSPrinterConst.PTR_S_RECEIPT, "./javapos.bmp",
                 POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
               // The 33-column layout prints the file at its own size (PTR_BM_ASIS) instead of the
               // registered bitmap, and uses a double-wide title in place of "|4C".
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|2C" + ESCAPE + "|bC" + "Receipt" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|rA" + ESCAPE + "|bC" + "TEL (123)-456-7890" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|bC" + "Thank you for coming to our shop!" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Chicken                    $10.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hamburger                  $20.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Pizza                      $30.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Lemons                     $40.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Drink                      $50.00" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Excluded tax              $150.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|uC" + "Tax(5%)                     $7.50" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + ESCAPE + "|2C" + "Total    $157.50" + NEWLINE + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + "Payment                   $200.00" + NEWLINE);
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|bC" + "Change                     $42.50" + NEWLINE);
               // print a barcode to the receipt if possible
               if (ptr.getCapRecBarCode()) {
                  ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "1234567890",
                     POSPrinterConst.PTR_BCS_Code39,
                     40, ptr.getRecLineWidth(),
                     POSPrinterConst.PTR_BM_CENTER,
                     POSPrinterConst.PTR_BC_TEXT_BELOW);
               }
               ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|4C" + ESCAPE + "|bC" + "Thank you" + NEWLINE);
            }
            // cut paper, or feed lines if cutting is not supported
            if(ptr.getCapRecPapercut()){
                // "|100fP" feeds the paper to the cutting position and then cuts it 100 percent, a
                // full cut.
                ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|100fP");
            }else{
                // Without a cutter, five blank lines advance the paper instead.
                ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, NEWLINE + NEWLINE + NEWLINE + NEWLINE + NEWLINE);
            }

            // Ends transaction mode, which sends the buffered receipt to the printer.
            ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);

        }catch(JposException je){
            // A failure is only logged. The return below still runs the finally block.
            je.printStackTrace();
            return;
        }finally{
            // Teardown runs on every path, including the early returns. If disabling throws,
            // release and close are skipped, but the empty catch makes sure System.exit is
            // reached, so the program exits with status 0 whatever happened.
            try{
                ptr.setDeviceEnabled(false);
                ptr.release();
                ptr.close();
            }catch(Exception e){}
            // fall through and quit
            System.exit(0);
        }
    }

}
