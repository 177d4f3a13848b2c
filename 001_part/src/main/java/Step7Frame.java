/*
 * Opens a JavaPOS receipt printer when the window first opens, prints a sample receipt with PDF417
 * and QR symbols when the button is pressed, and releases the printer when the window closes. On
 * WINDOW_OPENED, processWindowEvent runs open, claim and setDeviceEnabled in that order. On
 * WINDOW_CLOSING it calls closing, which undoes those steps in reverse. The print handler and
 * closing share the one ptr field, and printing relies on that setup having run first. The
 * printer's reported line width picks the receipt layout, and only the 42-column layout prints the
 * 2D symbols.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

/**
 * The frame shows itself from its own constructor, so creating it is enough to display it and to
 * trigger the device setup on WINDOW_OPENED.
 */
public class Step7Frame extends JFrame {

    /**
     * One printer control serves setup, printing and teardown; it is created unopened and becomes
     * usable only after open, claim and setDeviceEnabled succeed.
     */
    POSPrinter ptr = new POSPrinter();

    JPanel contentPane;
    JPanel jPanel_Receipt = new JPanel();
    TitledBorder titledBorder1;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JButton jButton_PrintBarCode = new JButton();
    JButton jButton_Close = new JButton();

    public Step7Frame() {
        // Window events must be enabled so processWindowEvent receives WINDOW_OPENED and
        // WINDOW_CLOSING without any WindowListener being registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
            // jbInit must run before pack so the layout has components to size; setVisible comes
            // last and leads to the WINDOW_OPENED event that starts the device setup.
            pack();
            this.setVisible(true);
        }
        catch(Exception e) {
            // If jbInit throws, pack and setVisible are skipped, so the frame is never shown and
            // the printer is never opened.
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception  {
        contentPane = (JPanel) this.getContentPane();
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Receipt");
        contentPane.setLayout(gridBagLayout1);
        // The pack call in the constructor later resizes the frame to its preferred layout size,
        // so this size does not last.
        this.setSize(new Dimension(300, 300));
        this.setTitle("Step 7  Print 2D-BarCode");
        jPanel_Receipt.setLayout(gridBagLayout2);
        jPanel_Receipt.setBorder(titledBorder1);
        jButton_PrintBarCode.setText("Print 2D-BarCode");
        jButton_PrintBarCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_PrintBarCode_actionPerformed(e);
            }
        });
        jButton_Close.setText("Close");
        jButton_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_Close_actionPerformed(e);
            }
        });
        contentPane.add(jPanel_Receipt,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 20, 20));
        // An ipadx of 130 widens the button beyond its text, and HORIZONTAL fill stretches it
        // across the panel's column.
        jPanel_Receipt.add(jButton_PrintBarCode,       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 130, 0));
        contentPane.add(jButton_Close,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
    }

    protected void processWindowEvent(WindowEvent e) {

        // The superclass call comes first so listener dispatch and the frame's default close
        // operation still happen.
        super.processWindowEvent(e);

        // ****************************************************************
        //                        Window Closing
        // ****************************************************************

        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            // The close box and the Close button both end in closing, so teardown follows one
            // path.
            closing();
        }

        // ****************************************************************
        //                        Window Opening
        // ****************************************************************

        else if(e.getID() == WindowEvent.WINDOW_OPENED) {

            /* *******************   ptr.open("POSPrinter")   ******************* */

            try {
                // The logical name is looked up in the JavaPOS configuration; on failure the later
                // setup steps are skipped and the device stays closed.
                ptr.open("POSPrinter");
            }
            catch (JposException ex) {
                JOptionPane.showMessageDialog(this, "This device has not been registered, or cannot use.", "", JOptionPane.WARNING_MESSAGE);
                return;
            }

            /* *******************   ptr.claim()   ******************* */

            try {
                // Claiming needs a successful open. On failure only the print button is disabled;
                // the device stays open for closing to close.
                ptr.claim(1000);              // wait for 1000 milliseconds
            }
            catch (JposException ex) {
                JOptionPane.showMessageDialog(this, "Fails to get the exclusive access for the device.", "", JOptionPane.WARNING_MESSAGE);
                jButton_PrintBarCode.setEnabled(false);
                return;
            }

            /* *******************   ptr.setDeviceEnabled(true)   ******************* */

            try {
                // On failure the device stays claimed but disabled, and the capability check below
                // is skipped.
                ptr.setDeviceEnabled(true);   // enables the device
            }
            catch (JposException ex) {
                JOptionPane.showMessageDialog(this, "Now the device is disable to use.", "", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Letter quality and the capability check share one try, so an error while setting
            // letter quality skips the check and leaves the button enabled; errors here are
            // ignored.
            try{
                // set character mode to "Letter Quality"
                ptr.setRecLetterQuality(true);

                // CapRecBarCode is false when the receipt station cannot print barcodes, and the
                // button is then disabled.
                if (!ptr.getCapRecBarCode()) {
                    jButton_PrintBarCode.setEnabled(false);
                }
            }
            catch (JposException ex) {
            }
        }
    }

    // ****************************************************************
    //                     Print 2D-BarCode
    // ****************************************************************

    void jButton_PrintBarCode_actionPerformed(ActionEvent e) {

        // ESC starts each JavaPOS escape sequence embedded in the print text, such as esc + "|cA"
        // for centered alignment.
        String esc = "\u001B";              // control character
        String enter = "\n";                // control character
        // This variable is reused for each line. When the cover is open or the receipt paper is
        // out, the handler does nothing and shows no message.
        String Receipt = "";                // print string

        // Prepare for the Receipt

        try {
            // no cover open and paper not empty
            if (!ptr.getCoverOpen() && !ptr.getRecEmpty()) {

                // transaction start
                ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);

                // font size change  : esc|4C
                // alignment         : esc|cA

                if (ptr.getRecLineChars() == 42) {

                    // Inside the transaction, each printNormal call is buffered and goes to the
                    // printer together at PTR_TP_NORMAL. In the title, |bC selects bold.
                    Receipt =  esc + "|cA"  + esc + "|4C" + esc + "|bC" + "Receipt" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|rA" + esc + "|bC" + "TEL (123)-456-7890" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|cA" + esc + "|bC" + "Thank you for coming to our shop!" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    // The item lines are fixed text spaced for this line width, and nothing is
                    // computed. The figures are 10+20+30+40+50 = 150.00, 5% of that is 7.50, the
                    // total is 157.50, and 200.00 paid leaves 42.50 change. Changing an item means
                    // editing each of these lines by hand, in both layouts.
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Chicken                             $10.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hamburger                           $20.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Pizza                               $30.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Lemons                              $40.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Drink                               $50.00" + enter + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Excluded tax                       $150.00" + enter);
                    // |uC underlines this line, setting the tax off from the total below it.
                    Receipt =  esc + "|uC" + "Tax(5%)                              $7.50" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    // |2C doubles the character width, so the total line holds fewer characters to
                    // fit the same paper width.
                    Receipt =  esc + "|bC" + esc + "|2C" + "Total         $157.50" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|bC" + "Payment                            $200.00" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|bC" + "Change                              $42.50" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    // The capability is checked again here, so a printer without barcode support
                    // skips the 2D symbols instead of failing, and the rest of the receipt still
                    // prints.
                    if (ptr.getCapRecBarCode()) {
                        Receipt =  "PDF417 Column=8, Cell Width=2" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        // The fourth and fifth arguments fill printBarCode's height and width
                        // parameters. The label printed above names them column count and cell
                        // width, so 8 and 2 here match "Column=8, Cell Width=2". The symbol is
                        // centered, with its data printed as text below it.
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "Column=8 Width=2", POSPrinterConst.PTR_BCS_PDF417, 8, 2, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);

                        Receipt =  "PDF417 Column=8, Cell Width=3" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "Column=8 Width=3", POSPrinterConst.PTR_BCS_PDF417, 8, 3, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);

                        Receipt =  "PDF417 Column=4, Cell Width=2" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "Column=4 Width=2", POSPrinterConst.PTR_BCS_PDF417, 4, 2, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);

                        Receipt =  "PDF417 Column=4, Cell Width=3" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "Column=4 Width=3", POSPrinterConst.PTR_BCS_PDF417, 4, 3, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);


                        // symbology 203: QR code
                        Receipt =  "QRCODE Cell Width=3" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        // For the QR symbols the height argument is 0 and only the cell width
                        // changes, to 3, 4 and then 5; each symbol is centered.
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "QRCode Test Left Alignment", 203, 0, 3, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);

                        Receipt =  "QRCODE Cell Width=4" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "QRCode Test Center Alignment", 203, 0, 4, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);


                        Receipt =  "QRCODE Cell Width=5" + enter;
                        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                        ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "QRCode Test Right Alignment", 203, 0, 5, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
                    }

                    // |4C enlarges the closing line, matching the title's size in this layout.
                    Receipt =  esc + "|cA"  + esc + "|4C" + esc + "|bC" + "Thank you" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                }
                else if (ptr.getRecLineChars() == 33) {

                    // The 33-column layout repeats the receipt with narrower spacing, uses |2C for
                    // the title and prints no 2D symbols. Any other line width prints no receipt
                    // body, only the cut or line feeds below.
                    Receipt =  esc + "|cA"  + esc + "|2C" + esc + "|bC" + "Receipt" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|rA" + esc + "|bC" + "TEL (123)-456-7890" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|cA" + esc + "|bC" + "Thank you for coming to our shop!" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Chicken                    $10.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hamburger                  $20.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Pizza                      $30.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Lemons                     $40.00" + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Drink                      $50.00" + enter + enter);
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Excluded tax              $150.00" + enter);
                    Receipt  =  esc + "|uC" + "Tax(5%)                     $7.50" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|bC" + esc + "|2C" + "Total    $157.50" + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|bC" + "Payment                   $200.00" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|bC" + "Change                     $42.50" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);

                    Receipt =  esc + "|cA"  + esc + "|4C" + esc + "|bC" + "Thank you" + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                }

                // |100fP asks for a full cut; without a cutter, five line feeds push the printed
                // part past the tear-off point instead.
                if (ptr.getCapRecPapercut()) {
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, esc + "|100fP");   // Full cut
                }
                else {
                    Receipt = enter + enter + enter + enter + enter;
                    ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, Receipt);
                }

                // transaction end
                ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
            }
        }
        catch (JposException ex) {
            // An error leaves the transaction unfinished; clearOutput discards the output still
            // held for it, and a failure there is only printed.
            ex.printStackTrace();
            try {
                ptr.clearOutput();
            }
            catch (JposException ex1) {
                ex1.printStackTrace();
            }
        }
    }


    // ****************************************************************
    //                        Closing Method
    // ****************************************************************

    void jButton_Close_actionPerformed(ActionEvent e) {
        // The Close button and the window's close box share one teardown path.
        closing();
    }

    void closing() {
        try {
            // Teardown runs in the reverse order of setup. A failing disable skips the release,
            // as when the claim failed; close is tried on its own, and the frame is disposed
            // either way.
            ptr.setDeviceEnabled(false);
            ptr.release();
        }
        catch (JposException ex) {
            // no operation
        }
        try {
            ptr.close();
        }
        catch (JposException ex) {
            // no operation
        }
        // dispose frees only this window and does not end the program.
        this.dispose();
    }
}
