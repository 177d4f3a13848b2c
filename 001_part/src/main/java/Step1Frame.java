/*
 * A Swing window that prints a fixed text receipt on a JavaPOS POSPrinter when its button is
 * pressed. The device is opened, claimed and enabled when the window first opens, in
 * processWindowEvent. The print handler relies on that state, held in the shared ptr field. Each
 * print buffers all lines in one print transaction, picks a layout from the receipt's characters
 * per line, then cuts or feeds the paper. Closing the window or pressing Close runs closing(),
 * which undoes the setup and disposes the frame.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

public class Step1Frame extends JFrame {
  /**
   * Created unopened; it becomes usable only after the WINDOW_OPENED steps succeed, and every
   * method in the frame works on this same instance.
   */
  POSPrinter ptr = new POSPrinter();

  JPanel contentPane;
  JPanel jPanel_Receipt = new JPanel();
  TitledBorder titledBorder1;
  /**
   * gridBagLayout1 lays out the content pane, and gridBagLayout2 lays out the titled receipt
   * panel.
   */
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JButton jButton_PrintNormal = new JButton();
  JButton jButton_Close = new JButton();

  //Construct the frame
  public Step1Frame() {
    // Turns on window events so processWindowEvent below receives WINDOW_OPENED and WINDOW_CLOSING
    // without a separate listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try{
        jbInit();
        pack();
        // Showing the frame raises the first WINDOW_OPENED event, which opens the printer, so the
        // device is not touched before this point.
        setVisible(true);
    }
    catch(Exception e) {
      // Layout errors are only printed, and construction goes on without rethrowing.
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception{
    contentPane = (JPanel) this.getContentPane();
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Receipt");
    contentPane.setLayout(gridBagLayout1);
    // The pack() call in the constructor later resizes the frame to its preferred size, replacing
    // this 300x300.
    this.setSize(new Dimension(300, 300));
    this.setTitle("Step 1  Print Normal");
    jPanel_Receipt.setLayout(gridBagLayout2);
    jPanel_Receipt.setBorder(titledBorder1);
    jButton_PrintNormal.setText("Print Normal");
    jButton_PrintNormal.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_PrintNormal_actionPerformed(e);
      }
    });
    jButton_Close.setText("Close");
    jButton_Close.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_Close_actionPerformed(e);
      }
    });
    // The receipt panel sits in row 0 with a 15-pixel top inset and 20 pixels of internal padding
    // in each direction.
    contentPane.add(jPanel_Receipt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 20, 20));
    // ipadx 130 widens the print button 130 pixels beyond its preferred width, and HORIZONTAL fill
    // stretches it across the panel between 10-pixel side insets.
    jPanel_Receipt.add(jButton_PrintNormal, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 130, 0));
    // The Close button sits in row 1 below the panel, anchored to the right edge.
    contentPane.add(jButton_Close,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(15, 0, 0, 0), 0, 0));
  }
  //Overridden to set up the device when the window opens and release it when it closes
  protected void processWindowEvent(WindowEvent e) {
    // Calling super first keeps the normal JFrame handling for every event before the printer work
    // runs.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closing();
    }else if (e.getID() == WindowEvent.WINDOW_OPENED){
      // open the service instance for POSPrinter device
      try{
          // Each setup step returns on failure, so a later step runs only if the ones before it
          // succeeded.
          ptr.open("POSPrinter");
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"This device has not been registered, or cannot use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
      // get exclusive access
      try{
        // Waits up to 1000 ms for exclusive access. This is the only failure that also disables
        // the print button.
        ptr.claim(1000);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Fails to get the exclusive access for the device.","",JOptionPane.WARNING_MESSAGE);
        // disable the button for printing
        jButton_PrintNormal.setEnabled(false);
        return;
      }
      // enable the device
      try{
        ptr.setDeviceEnabled(true);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Now the device is disable to use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
      // letter quality
      try{
            // Letter quality is optional, so a failure here is ignored and printing stays
            // available.
            ptr.setRecLetterQuality(true);
          }catch(JposException je){}
    }
  }

  void jButton_PrintNormal_actionPerformed(ActionEvent e) {
     String ESCAPE     = "\u001b";
     String NEWLINE           = "\n";

    try{
      // If the cover is open or the paper is out, the click ends silently before any transaction
      // starts, so nothing is left buffered.
      if (ptr.getCoverOpen()) return;
      if (ptr.getRecEmpty()) return;

      // Starts transaction mode; the lines below are buffered until the PTR_TP_NORMAL call ends
      // the transaction and prints them as one receipt.
      ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);

      // Only the 42- and 33-column widths have a layout. At any other width the transaction holds
      // just the cut or the feed.
      if (ptr.getRecLineChars()==42) {
        // This frame prints text only, with no bitmap and no barcode, unlike ReceiptTest and
        // Step2Frame.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|4C" + ESCAPE + "|bC" + "Receipt" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|rA" + ESCAPE + "|bC" + "TEL (123)-456-7890" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|bC" + "Thank you for coming to our shop!" + NEWLINE + NEWLINE);
        // Spaces pad each item line so the prices end at the right edge of the 42-column line.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Chicken                             $10.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Hamburger                           $20.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Pizza                               $30.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Lemons                              $40.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Drink                               $50.00" + NEWLINE + NEWLINE);
        // The figures are fixed text but consistent: 10+20+30+40+50 = 150.00, plus 5% tax of 7.50
        // gives 157.50, and 200.00 paid leaves 42.50 change.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Excluded tax                       $150.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|uC" + "Tax(5%)                              $7.50"+ NEWLINE);
        // Double width ("|2C") uses two columns per character, so the total line is padded to only
        // about half the plain width.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC"+ ESCAPE +"|2C" +"Total         $157.50" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC" + "Payment                            $200.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC" + "Change                              $42.50"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|cA" + ESCAPE + "|4C"  + ESCAPE + "|bC" + "Thank you"+ NEWLINE);
      }
      else if (ptr.getRecLineChars()==33) {
        // At 33 columns the title is double-wide ("|2C") rather than the "|4C" used for 42
        // columns.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|2C"  + ESCAPE + "|bC" + "Receipt" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|rA" + ESCAPE + "|bC" + "TEL (123)-456-7890"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|cA"  + ESCAPE + "|bC" + "Thank you for coming to our shop!"+ NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Chicken                    $10.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Hamburger                  $20.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Pizza                      $30.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Lemons                     $40.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Drink                      $50.00"+ NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Excluded tax              $150.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|uC" + "Tax(5%)                     $7.50"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|bC"  + ESCAPE + "|2C" + "Total    $157.50" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|bC" +"Payment                   $200.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|bC" +"Change                     $42.50"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|cA" + ESCAPE + "|4C"  + ESCAPE + "|bC" + "Thank you"+ NEWLINE);
      }
      // cut paper, or feed lines if cutting is not supported
      if(ptr.getCapRecPapercut()){
        // "|100fP" feeds to the cutting position and makes a full (100 percent) cut.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|100fP");
      }else{
        // Without a cutter, five line feeds advance the paper instead.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, NEWLINE + NEWLINE + NEWLINE + NEWLINE + NEWLINE);
      }

      // Ends the transaction, sending everything buffered since the PTR_TP_TRANSACTION call to the
      // printer.
      ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
    }catch(JposException je){
      // On any print error the trace is logged, and clearOutput discards output still buffered for
      // the device; a failure of that call is only logged too.
      je.printStackTrace();
      try{
        ptr.clearOutput();
      }catch(JposException pe){
        pe.printStackTrace();
      }
    }
  }

  void jButton_Close_actionPerformed(ActionEvent e) {
    // The button uses the same teardown as the window-closing event.
    closing();
  }

  /**
   * Shared by the Close button and the window-closing event. A failing disable skips the release,
   * but close and dispose always run, so a device whose claim failed is still closed.
   */
  void closing(){
    try{
      // disable the device
      ptr.setDeviceEnabled(false);
      // release the device exclusive access
      ptr.release();
    }catch(JposException je){
      // quit without shouting
    }
    try{
      // close the device
      ptr.close();
    }catch(JposException je){
    }
    dispose();
  }

}
