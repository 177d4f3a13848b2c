/*
 * Shows a small Swing window whose button sends the fixed sample receipt to a JavaPOS receipt
 * printer in asynchronous mode, so the print calls return before the paper moves. When the service
 * finishes output it raises an OutputCompleteEvent, and the listener added in jbInit writes that
 * event's output ID into the label. On the first WINDOW_OPENED event the printer is opened,
 * claimed, enabled and switched to async mode. closing() disables, releases and closes it before
 * disposing the frame. Cover and paper are checked before each receipt, and all lines go out
 * inside one print transaction.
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;

/**
 * Frame with one button that prints the sample receipt in asynchronous mode and shows the output ID
 * that the OutputCompleteEvent brings back. The device is set up when the window opens and released
 * when it closes.
 */
public class Step4Frame extends JFrame {
  /**
   * The frame's only printer object. The output-complete listener is added to it in jbInit, before
   * open, so it is in place before any output is queued.
   */
  POSPrinter ptr = new POSPrinter();

  JPanel contentPane;
  JPanel jPanel_Receipt = new JPanel();
  TitledBorder titledBorder1;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JButton jButton_AsyncronousPrint = new JButton();
  JButton jButton_Close = new JButton();
  /**
   * Shows the ID of the latest output request that the service reported complete.
   */
  JLabel jLabel_OutputID = new JLabel();

  //Construct the frame
  public Step4Frame() {
    // Routes window events to processWindowEvent, which opens the printer on WINDOW_OPENED and
    // shuts it down on WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try{
        jbInit();
        // The first setVisible(true) raises WINDOW_OPENED, so constructing the frame also starts
        // the device setup.
        pack();
        setVisible(true);
    }
    catch(Exception e) {
      // A failure while building or showing the frame is only logged.
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception{
    contentPane = (JPanel) this.getContentPane();
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Receipt");
    contentPane.setLayout(gridBagLayout1);
    this.setSize(new Dimension(300, 300));
    this.setTitle("Step 4  Asyncronous Print");
    jPanel_Receipt.setLayout(gridBagLayout2);
    jPanel_Receipt.setBorder(titledBorder1);
    jButton_AsyncronousPrint.setText("Asyncronous Print");
    jButton_AsyncronousPrint.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_AsyncronousPrint_actionPerformed(e);
      }
    });
    jLabel_OutputID.setText("OutputID : ");
    // Each OutputCompleteEvent replaces the label text with the ID of the finished request, so the
    // label holds only the most recent one.
    ptr.addOutputCompleteListener(new OutputCompleteListener() {

      public void outputCompleteOccurred(OutputCompleteEvent e) {
        jLabel_OutputID.setText("OutputID : " + e.getOutputID());
      }
    });
    jButton_Close.setText("Close");
    jButton_Close.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_Close_actionPerformed(e);
      }
    });
    // The bordered panel is padded by 20 pixels each way in row 0, and the Close button sits below
    // it at the right.
    contentPane.add(jPanel_Receipt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 20, 20));
    jPanel_Receipt.add(jButton_AsyncronousPrint, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 130, 0));
    // The label sits under the button in row 1 of the panel, aligned left.
    jPanel_Receipt.add(jLabel_OutputID, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    contentPane.add(jButton_Close,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(15, 0, 0, 0), 0, 0));
  }
  //Overridden to set up the device when the window opens and release it when it closes
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call comes first so that registered WindowListeners still get every event.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closing();
    }else if (e.getID() == WindowEvent.WINDOW_OPENED){
      // open the service instance for POSPrinter device
      try{
          // If the logical name cannot be opened, setup stops here and the button stays enabled; a
          // click then throws from the status calls, and the print handler logs it.
          ptr.open("POSPrinter");
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"This device has not been registered, or cannot use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
      // get exclusive access
      try{
        // Waits up to 1000 milliseconds for exclusive access. On failure only the print button is
        // disabled, and the device stays open until closing().
        ptr.claim(1000);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Fails to get the exclusive access for the device.","",JOptionPane.WARNING_MESSAGE);
        // disable the button for printing
        jButton_AsyncronousPrint.setEnabled(false);
        return;
      }
      // enable the device
      try{
        // Returning on failure means async mode is never set on a device that is not enabled.
        ptr.setDeviceEnabled(true);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Now the device is disable to use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
      // letter quality, and asynchronous output
      try{
            ptr.setRecLetterQuality(true);
            // Both settings share one try. If letter quality is rejected, async mode is never
            // turned on, the receipt prints synchronously, and no output-complete event updates
            // the label.
            ptr.setAsyncMode(true);
          }catch(JposException je){}
    }
  }

  /**
   * With async mode on, the print calls queue their data and return at once. The status checks
   * before them still read the device state directly.
   */
  void jButton_AsyncronousPrint_actionPerformed(ActionEvent e) {
     String ESCAPE     = "\u001b";
     String NEWLINE           = "\n";

    try{
      // An open cover or empty receipt paper ends the click with no message.
      if (ptr.getCoverOpen()) return;
      if (ptr.getRecEmpty()) return;

      // Inside the transaction the lines are buffered, and the closing transactionPrint call hands
      // them to the service as one output request.
      ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);

      // The layout follows the receipt line width. With neither 42 nor 33 characters, only the cut
      // or feed is sent.
      if (ptr.getRecLineChars()==42) {
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|4C" + ESCAPE + "|bC" + "Receipt" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|rA" + ESCAPE + "|bC" + "TEL (123)-456-7890" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|cA" + ESCAPE + "|bC" + "Thank you for coming to our shop!" + NEWLINE + NEWLINE);
        // Item lines are padded for a 42-character line. The fixed amounts add up as
        // 10+20+30+40+50 = 150.00, plus 5% tax of 7.50 gives 157.50, and 200.00 paid leaves 42.50
        // change.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Chicken                             $10.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Hamburger                           $20.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Pizza                               $30.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Lemons                              $40.00" + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Drink                               $50.00" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,"Excluded tax                       $150.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|uC" + "Tax(5%)                              $7.50"+ NEWLINE);
        // Double width takes two columns per character, so this line is shorter in characters than
        // the others.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC"+ ESCAPE +"|2C" +"Total         $157.50" + NEWLINE + NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC" + "Payment                            $200.00"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE +"|bC" + "Change                              $42.50"+ NEWLINE);
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,ESCAPE + "|cA" + ESCAPE + "|4C"  + ESCAPE + "|bC" + "Thank you"+ NEWLINE);
      }
      else if (ptr.getRecLineChars()==33) {
        // Same receipt with less padding for 33 characters, and a title that is double width only.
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
        // Feeds the paper past the cutter and makes a full cut, as 100 asks.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESCAPE + "|100fP");
      }else{
        // With no cutter, five line feeds push the last lines out of the printer.
        ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, NEWLINE + NEWLINE + NEWLINE + NEWLINE + NEWLINE);
      }

      // Ends the transaction, so the buffered lines are queued together for output.
      ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
    }catch(JposException je){
      je.printStackTrace();
      try{
        // In async mode this also drops output that was queued but not yet printed.
        ptr.clearOutput();
      }catch(JposException pe){
        pe.printStackTrace();
      }
    }
  }

  void jButton_Close_actionPerformed(ActionEvent e) {
    closing();
  }

  /**
   * Disable and release share one try, so release is skipped if disabling throws. Close runs in
   * its own try either way, and dispose() always runs, even for a device that was never opened.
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
