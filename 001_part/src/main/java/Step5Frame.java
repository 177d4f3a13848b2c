/*
 * Shows a small Swing window whose one button opens a JavaPOS cash drawer. The first WINDOW_OPENED
 * event opens, claims and enables the drawer, stopping with a warning dialog at the first step
 * that fails. closing(), run from the Close button or the window-closing event, disables, releases
 * and closes the drawer and then disposes the frame.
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

import jpos.CashDrawer;
import jpos.JposException;

/**
 * Frame with one button that opens the cash drawer. The device is set up when the window opens and
 * released when it closes.
 */
public class Step5Frame extends JFrame {
  /**
   * The drawer object lives as long as the frame, and openDrawer works only after the
   * window-opened setup has enabled it.
   */
  CashDrawer drw = new CashDrawer();

  JPanel contentPane;
  JPanel jPanel_Drawer = new JPanel();
  TitledBorder titledBorder1;
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JButton jButton_OpenDrawer = new JButton();
  JButton jButton_Close = new JButton();

  //Construct the frame
  public Step5Frame() {
    // Needed so that processWindowEvent gets the opened and closing events that drive the drawer's
    // setup and shutdown.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try{
        jbInit();
        pack();
        // The first showing raises WINDOW_OPENED, which starts the drawer setup.
        setVisible(true);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception{
    contentPane = (JPanel) this.getContentPane();
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Drawer");
    contentPane.setLayout(gridBagLayout1);
    this.setSize(new Dimension(300, 300));
    this.setTitle("Step 5  Open Drawer");
    jPanel_Drawer.setLayout(gridBagLayout2);
    jPanel_Drawer.setBorder(titledBorder1);
    jButton_OpenDrawer.setText("Open Drawer");
    jButton_OpenDrawer.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_OpenDrawer_actionPerformed(e);
      }
    });
    jButton_Close.setText("Close");
    jButton_Close.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_Close_actionPerformed(e);
      }
    });
    contentPane.add(jPanel_Drawer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 20, 20));
    jPanel_Drawer.add(jButton_OpenDrawer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 130, 0));
    contentPane.add(jButton_Close,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(15, 0, 0, 0), 0, 0));
  }
  //Overridden to set up the device when the window opens and release it when it closes
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call keeps normal window handling and any WindowListeners working.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closing();
    }else if (e.getID() == WindowEvent.WINDOW_OPENED){
      // open the service instance for CashDrawer device
      try{
          // Opens by logical name. If this fails the button stays enabled, and a click only logs
          // the resulting exception.
          drw.open("CashDrawer");
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"This device has not been registered, or cannot use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
      // get exclusive access
      try{
        // Waits up to 1000 milliseconds for exclusive access. On failure only the button is
        // disabled, and the drawer stays open until closing().
        drw.claim(1000);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Fails to get the exclusive access for the device.","",JOptionPane.WARNING_MESSAGE);
        // disable the button for the drawer
        jButton_OpenDrawer.setEnabled(false);
        return;
      }
      // enable the device
      try{
        // If enabling fails the button stays active, and clicks just log exceptions.
        drw.setDeviceEnabled(true);
      }catch(JposException je){
        JOptionPane.showMessageDialog(this,"Now the device is disable to use.","",JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
  }

  void jButton_OpenDrawer_actionPerformed(ActionEvent e) {
    try{
      // Sends the open command. Errors, such as on a drawer that was never enabled, are only
      // printed to the error stream.
      drw.openDrawer();
    }catch(JposException je){
      je.printStackTrace();
    }
  }

  void jButton_Close_actionPerformed(ActionEvent e) {
    closing();
  }

  /**
   * Each try is separate, so close() still runs after a failed disable or release, and dispose()
   * always runs. Ignoring errors here also covers a drawer that was never opened.
   */
  void closing(){
    try{
      // disable the device
      drw.setDeviceEnabled(false);
      // release the device exclusive access
      drw.release();
    }catch(JposException je){
      // quit without shouting
    }
    try{
      // close the device
      drw.close();
    }catch(JposException je){
    }
    dispose();
  }

}
