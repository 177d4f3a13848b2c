/*
 * Builds the menu window of the sample program: a column of buttons, each of which opens one step
 * frame, and a Close button that ends the program. Each handler only constructs a new step frame
 * and keeps no reference to it, and the menu itself touches no device. Closing the menu, by its
 * button or by the window's close box, calls System.exit, so any step frame still open ends with
 * it.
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
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The frame shows itself from its constructor, so main only has to create it.
 */
public class StepMainFrame extends JFrame {

    JPanel contentPane;
    JPanel jPanel_Receipt = new JPanel();
    TitledBorder titledBorder1;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JButton jButton_PrintNormal = new JButton();
    JButton jButton_PrintBitmap = new JButton();
    JButton jButton_PrintBarCode = new JButton();
    JButton jButton_AsyncronousPrint = new JButton();
    JButton jButton_OpenDrawer = new JButton();
    JButton jButton_PrinterDrawer = new JButton();
    JButton jButton_Printer2DBarcode = new JButton();
    JButton jButton_Close = new JButton();

    public StepMainFrame() {
        // Window events must be enabled so processWindowEvent receives WINDOW_CLOSING without a
        // registered WindowListener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
            // jbInit fills the layout before pack sizes it; if jbInit throws, the menu is never
            // shown.
            pack();
            this.setVisible(true);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructing the frame is the whole startup, because the constructor builds, packs and shows
     * the window.
     */
    public static void main(String[] args) {
        new StepMainFrame();
    }

    private void jbInit() throws Exception  {
        contentPane = (JPanel) this.getContentPane();
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Receipt and Drawer");
        contentPane.setLayout(gridBagLayout1);
        // pack later replaces this size with the layout's preferred size.
        this.setSize(new Dimension(300, 400));
        this.setTitle("JavaPOS Sample Printing");
        jPanel_Receipt.setLayout(gridBagLayout2);
        jPanel_Receipt.setBorder(titledBorder1);
        jButton_PrintNormal.setText("Print Normal");
        // Each anonymous listener only forwards to a named handler method below, so the button
        // wiring stays apart from the action.
        jButton_PrintNormal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_PrintNormal_actionPerformed(e);
            }
        });
        jButton_PrintBitmap.setText("Print Bitmap");
        jButton_PrintBitmap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_PrintBitmap_actionPerformed(e);
            }
        });
        jButton_PrintBarCode.setText("Print BarCode");
        jButton_PrintBarCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_PrintBarCode_actionPerformed(e);
            }
        });
        jButton_AsyncronousPrint.setText("Asyncronous Print");
        jButton_AsyncronousPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_AsyncronousPrint_actionPerformed(e);
            }
        });
        jButton_OpenDrawer.setText("Open Drawer");
        jButton_OpenDrawer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_OpenDrawer_actionPerformed(e);
            }
        });
        jButton_PrinterDrawer.setText("Print and Open Drawer");
        jButton_PrinterDrawer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This listener forwards to jButton_PrinerDrawer_actionPerformed, and the two
                // names must match exactly.
                jButton_PrinerDrawer_actionPerformed(e);
            }
        });
        jButton_Printer2DBarcode.setText("Print 2D-Barcode");
        jButton_Printer2DBarcode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_Printer2DBarcode_actionPerformed(e);
            }
        });
        jButton_Close.setText("Close");
        jButton_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_Close_actionPerformed(e);
            }
        });
        // The panel sits in row 0 of the content pane and fills vertically; the Close button goes
        // in row 1, anchored east.
        contentPane.add(jPanel_Receipt,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(15, 0, 0, 0), 0, 0));
        // The first button's ipadx of 130 sets the column's width, and the other buttons, with
        // HORIZONTAL fill, stretch to that same width.
        jPanel_Receipt.add(jButton_PrintNormal,       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 130, 0));
        jPanel_Receipt.add(jButton_PrintBitmap,            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        jPanel_Receipt.add(jButton_PrintBarCode,           new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        jPanel_Receipt.add(jButton_AsyncronousPrint,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        jPanel_Receipt.add(jButton_OpenDrawer,             new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        jPanel_Receipt.add(jButton_PrinterDrawer,          new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        // Row 6 is the last row; a new step button would go at row 7.
        jPanel_Receipt.add(jButton_Printer2DBarcode,       new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        contentPane.add(jButton_Close,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
    }

    protected void processWindowEvent(WindowEvent e) {

        // The superclass call keeps normal listener dispatch and the default close operation.
        super.processWindowEvent(e);

        // ****************************************************************
        //                        Window Closing
        // ****************************************************************

        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Closing the window ends the whole program, the same as the Close button.
            closing();
        }

        // ****************************************************************
        //                        Window Opening
        // ****************************************************************

        else if(e.getID() == WindowEvent.WINDOW_OPENED) {
        }
    }

    // ****************************************************************
    //                      Print Normal
    // ****************************************************************

    void jButton_PrintNormal_actionPerformed(ActionEvent e) {
        // Each press creates a new, independent frame, so two presses open two windows.
        new Step1Frame();
    }

    // ****************************************************************
    //                      Print Bitmap
    // ****************************************************************

    void jButton_PrintBitmap_actionPerformed(ActionEvent e) {
        new Step2Frame();
    }

    // ****************************************************************
    //                      Print BarCode
    // ****************************************************************

    void jButton_PrintBarCode_actionPerformed(ActionEvent e) {
        new Step3Frame();
    }

    // ****************************************************************
    //                      Asyncronous Print
    // ****************************************************************

    void jButton_AsyncronousPrint_actionPerformed(ActionEvent e) {
        new Step4Frame();
    }


    // ****************************************************************
    //                      Open Drawer
    // ****************************************************************

    void jButton_OpenDrawer_actionPerformed(ActionEvent e) {
        new Step5Frame();
    }

    // ****************************************************************
    //                      Print and Open Drawer
    // ****************************************************************

    void jButton_PrinerDrawer_actionPerformed(ActionEvent e) {
        new Step6Frame();
    }

    // ****************************************************************
    //                      Print 2D Barcode
    // ****************************************************************
    void jButton_Printer2DBarcode_actionPerformed(ActionEvent e) {
        // Each press makes a new Step7Frame, which opens and claims the printer by itself once its
        // window opens.
        new Step7Frame();
    }

    // ****************************************************************
    //                        Closing Method
    // ****************************************************************

    void jButton_Close_actionPerformed(ActionEvent e) {
        closing();
    }

    void closing() {
        // exit(0) ends the JVM at once; any step frame still open goes with it, and that frame's
        // own closing method is not called.
        System.exit(0);
    }

}
