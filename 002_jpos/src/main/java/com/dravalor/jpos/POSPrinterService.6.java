package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.POSPrinterService12;
import jpos.services.POSPrinterService13;
import jpos.services.POSPrinterService14;
import jpos.services.POSPrinterService15;
import jpos.services.POSPrinterService16;
import jpos.services.POSPrinterService17;
import jpos.services.POSPrinterService18;

/**
 * JavaPOS POSPrinter service for interface versions 1.2 through 1.8. All printer output goes
 * through jNativeCommonPort. When a transaction ends, transactionPrint sends the byte arrays held
 * in vTransactionVector.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13,POSPrinterService14,POSPrinterService15,POSPrinterService16,POSPrinterService17, POSPrinterService18, POSPrinterConst, JposConst, JposServiceInstance, BaseService {
    
    protected boolean m_bCapStatisticsReporting;
    protected boolean m_bCapUpdateStatistics;
    
    /**
     * Entries buffered for a transaction. transactionPrint casts each one to byte[].
     */
    protected Vector vTransactionVector;
    
    protected JNativeCommonPort jNativeCommonPort;
    protected EventControl eventControl;
    
    protected BMP bitImage;
    protected DRAVALORImage JaiImage;
    protected int nTransactionStatus;
    protected int nTransactionCounter;
    protected int nLF;
    protected int nTransactionStation;
    protected boolean asyncMode;
    
    protected ResourceBundle strResources;
    protected ResourceBundle ptrResources;
    
    /**
     * Common JavaPOS settings of this device
     */
    private JposSettings jposSettings;
    
    private boolean claimed = false;
    private boolean deviceEnabled = false;
    
    private String topLogo;
    private String bottomLogo;
    
    @Override
	public synchronized void printTwoNormal(int station, String data1, String data2)
        throws JposException {
    }
    
    @Override
	public synchronized void rotatePrint(int station, int rotation)
        throws JposException {
    }
    
    @Override
	public synchronized void setBitmap(int bitmapNumber, int station, String filename, int width, int alignment) throws JposException {
        int SetBitmapLength;
        int[] BitmapData = null;
        byte[] SetBitmapHeader;
        byte[] SetBitmapBody;
        byte[] SetBitmapData;
        int[] tempBitmapSize = new int[2];
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        bitImage = new BMP();
        JaiImage = new DRAVALORImage();
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }
        
        // Only stations 1 and 2 are accepted, and each must be present and support bitmaps.
        switch(station) {
            case 1:
                // slip station
                if (!this.getCapSlpPresent()) {
                    throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                }
                
                if (!this.getCapSlpBitmap()) {
                    
                    throw new JposException(JPOS_E_ILLEGAL, "Slip Station Not Support print Bitmap Function");
                }
                
                break;
                
            case 2:
                // receipt station
                if (!this.getCapRecPresent()) {
                    throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("NoStation"));
                }
                
                if (!this.getCapRecBitmap()) {
                    
                    throw new JposException(JPOS_E_ILLEGAL, "Receipt Station Not Support print Bitmap Function");
                }
                
                break;
                
            default:
                throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("BadParameter"));
        }
        
        // Dot printers pass the station checks and then return; nothing is downloaded or cached.
        if(jposSettings.getDeviceClassName().equals("Dot")){
        	return;
        }
        
        if(filename == "" || filename == null) {
            throw new JposException(JPOS_E_ILLEGAL,"Define The Name Of Bitmap File For setBitmap");
        }
        
        switch(alignment) {
            case PTR_BM_RIGHT:
            case PTR_BM_CENTER:
            case PTR_BM_LEFT:
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL,ptrResources.getString("BadParameter"));
        }
        
        //Check Width
        if(width < 256) jposSettings.scaleFlag = false;
        else jposSettings.scaleFlag = true;
        
        if(width == PTR_BM_ASIS)
            width = width;
        else if(width > 0 && width != PTR_BM_ASIS) {
            try{
                convertByMapMode(width,0.125);
            }catch(POSPrinterException e){
                e.getErrorDescription();
            }
        }
        
        try{
            BitmapData = JaiImage.bitmapHandling(filename, width, tempBitmapSize, true);
            // image size in dots -> size in bytes (8 dots per byte), rounded up
            for(int i = 0; i < 2; i++){
                // Example: 100 dots become 13 bytes (12 full bytes plus one partial byte), while
                // 64 dots become exactly 8.
                if(tempBitmapSize[i] % 8 != 0)
                    tempBitmapSize[i] = tempBitmapSize[i] / 8 + 1;
                else
                    tempBitmapSize[i] /= 8;
            }
        } catch(Exception e){
            // image errors are not reported here
        }
        // GS * x y : define downloaded bit image
        SetBitmapHeader = new byte[]{0x1d, 0x2a, (byte)tempBitmapSize[0], (byte)tempBitmapSize[1]};
        // The block sent and cached is the 4-byte GS * header followed by one byte per image
        // value, so its length is the image data length plus 4. Each size goes out as a single
        // byte, so only its low 8 bits reach the printer.
        SetBitmapBody = new byte[BitmapData.length];
        SetBitmapLength = BitmapData.length + 4;
        SetBitmapData = new byte[SetBitmapLength];
        for(int i = 0; i < BitmapData.length; i++){
            SetBitmapBody[i] = (byte)BitmapData[i];
        }
        try{
            System.arraycopy(SetBitmapHeader,0,SetBitmapData,0,4);//prepare the data array
            System.arraycopy(SetBitmapBody,0,SetBitmapData,4,BitmapData.length);//prepare the data array
            // A writeData result of 0 counts as a failure. That and any other exception surface as
            // "setBitmap Write Error" with the cause attached, and no slot is updated.
            if(jNativeCommonPort.writeData(SetBitmapData, SetBitmapBody.length + 4, 10L)==0)
                throw new JposException(JPOS_E_ILLEGAL,"Write Error");
        } catch(Exception e){
            throw new JposException(JPOS_E_ILLEGAL,"setBitmap Write Error",e);
        }
        // Storing a slot sets its control flag to 1 and clears the other slot's flag. The flags
        // therefore record which cached image was sent to the printer last. Numbers other than 1
        // and 2 still download the image but cache nothing.
        switch(bitmapNumber) {
            case 1:
                jposSettings.m_BitmapDataSize[0] = SetBitmapLength;
                jposSettings.m_BitmapData1= new byte[SetBitmapLength];
                System.arraycopy(SetBitmapHeader,0,jposSettings.m_BitmapData1,0,4);//prepare the data array
                System.arraycopy(SetBitmapBody,0,jposSettings.m_BitmapData1,4,BitmapData.length);//prepare the data array
                jposSettings.m_BitmapStation[0] = station;
                jposSettings.m_BitmapAlignment[0] = alignment;
                jposSettings.m_BitmapFilename1 = filename;
                jposSettings.m_BitmapWidth[0] = width;
                jposSettings.m_BitmapCtrl[0] = 1;
                jposSettings.m_BitmapCtrl[1] = 0;
                // Quality is the inverse of scaleFlag, so a width of 256 or more marks the cached
                // image as lower quality.
                if(jposSettings.scaleFlag == true) jposSettings.m_BitmapQuality[0] = false;
                else jposSettings.m_BitmapQuality[0] = true;
                break;
            case 2:
                jposSettings.m_BitmapDataSize[1] = SetBitmapLength;
                jposSettings.m_BitmapData2 = new byte[SetBitmapLength];
                System.arraycopy(SetBitmapHeader,0,jposSettings.m_BitmapData2,0,4);//prepare the data array
                System.arraycopy(SetBitmapBody,0,jposSettings.m_BitmapData2,4,BitmapData.length);//prepare the data array
                jposSettings.m_BitmapStation[1] = station;
                jposSettings.m_BitmapAlignment[1] = alignment;
                jposSettings.m_BitmapFilename2 = filename;
                jposSettings.m_BitmapWidth[1] = width;
                jposSettings.m_BitmapCtrl[1] = 1;
                jposSettings.m_BitmapCtrl[0] = 0;
                if(jposSettings.scaleFlag == true) jposSettings.m_BitmapQuality[1] = false;
                else jposSettings.m_BitmapQuality[1] = true;
                break;
        }
        return ;
        
    }
    
    @Override
	public synchronized void setLogo(int location, String data)
        throws JposException {
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        // Logos are only stored here; nothing is sent to the printer. Any location other than top
        // or bottom is rejected.
        switch(location) {
            
            case PTR_L_TOP:
                topLogo = data;
                break;
            case PTR_L_BOTTOM:
                bottomLogo = data;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
    }
    
    @Override
	public synchronized void transactionPrint(int station, int control)
        throws JposException {
        byte[] temp = new byte[1];
        temp[0] = 0;
        byte[] MarkForSetBmpData;
        byte[] Memory2;
        byte[] StrSetBitmap;
        byte[] data = new byte[16];
        int SetbmpDataWidth = 0;
        int nRemoveDataLength = 0;
        boolean failed = false;
        
        if (!claimed) {
            
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        
        if (!deviceEnabled) {
            
            throw new JposException(JPOS_E_DISABLED);
        }
        
        if (control != PTR_TP_TRANSACTION && control != PTR_TP_NORMAL) {
            
            throw new JposException(JPOS_E_ILLEGAL);
        }
        
        // Requesting the mode already in effect is refused, so two transaction starts or two
        // normal calls in a row throw.
        if (this.nTransactionStatus == control) {
            
            throw new JposException(4,"Transaction Status Is Already In Same Condition," + "In transactionPrint()");
        }
        
        // Entering a transaction only resets the counters and records the station. Nothing is sent
        // until the matching normal call.
        if (control == PTR_TP_TRANSACTION) {
            
            this.nTransactionStatus = control;
            this.nTransactionStation = station;
            this.nTransactionCounter = 0;
            this.nLF = 0;
        }
        else {  // control == PTR_TP_NORMAL
            
            // The status switches back to normal before the empty check. Leaving a transaction
            // with nothing buffered still ends transaction mode, but throws.
            this.nTransactionStatus = control;
            
            if (vTransactionVector.isEmpty()) {
                
                throw new JposException(4, "Transaction Data is Empty");
            }
            
            // Dot printers get 16 zero bytes ahead of the buffered data. A failed write aborts
            // with the buffer intact.
            if(jposSettings.getDeviceClassName().equals("Dot")){
                failed = false;
                try{
                    if(jNativeCommonPort.writeData(data, data.length, 10L) == 0) {
                        failed = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    }
                    if (failed) return;
                }catch(JNativeSharedPortException e){
                    throw new JposException(JPOS_E_ILLEGAL);
                }
            }else{
                // If any of the low four status bits is set, the flush stops before a single byte
                // is sent, and the buffered data is kept.
                if((jposSettings.PrinterStatus & 0xf) > 0){
                    failed = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (failed) return;
                
                // USB and socket ports get a single zero byte first. A failed write aborts only
                // when the status bits report a fault, and port exceptions from this write are
                // ignored.
                if(jposSettings.getPortName().equals("USB") || jposSettings.getPortName().startsWith("SOCKET")){
                    try{
                        if(jNativeCommonPort.writeData(temp, 1, 10L) == 0) {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        }
                    }catch(JNativeSharedPortException e){
                        temp = temp;
                    }
                }
            }
            
            int bitmapIndex;
            for(int k = 0; k < vTransactionVector.size(); k++) {
                
                // A port exception while sending a bitmap entry skips just that entry.
                try{
                    
                    // write the content of vTransactionVector into printer
                    byte[] tempData = (byte[])vTransactionVector.get(k);
                    String transactionString = new String(tempData);
                    if(transactionString.indexOf(jposSettings.SetBitmapStr1) != -1 || transactionString.indexOf(jposSettings.SetBitmapStr2) != -1) {
                        // bitmap operation
                        
                        if(jposSettings.m_BitmapFilename1 != null) {
                            
                            // A flag of 0 means slot 1's image was not the last one downloaded, so
                            // it is sent again before the marker is expanded. The flag is set only
                            // when that write succeeds.
                            if(jposSettings.m_BitmapCtrl[0] == 0 ) {
                                if(jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10L) != 0)
                                    jposSettings.m_BitmapCtrl[0] = 1;
                                
                            }
                            
                            // The entry is rebuilt with its 4-byte marker replaced by 3 alignment
                            // bytes and a 6-byte image command, so the result is 5 bytes longer
                            // than the entry. Example: a 20-byte entry with the marker at offset 5
                            // becomes 25 bytes: 5 bytes of text, 3 alignment bytes, 6 command
                            // bytes and the 11 bytes that followed the marker. Sizes come from the
                            // String length while the copies use getBytes(), so the two agree only
                            // when every character encodes to one byte.
                            MarkForSetBmpData = new byte[(transactionString.length()+ 3 +1 + 1)];
                            bitmapIndex = transactionString.indexOf(jposSettings.SetBitmapStr1);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes();
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,MarkForSetBmpData,0,bitmapIndex);  // copy the text before the bitmap marker
                            
                            // adjust the alignment
                            switch(jposSettings.m_BitmapAlignment[0]){
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                            }
                            // m_BitmapWidth[0] holds the width passed to setBitmap. Only 1, 2 and
                            // 3 pick a doubled or quadruple command; every other width uses the
                            // normal one.
                            switch(jposSettings.m_BitmapWidth[0]){
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                            }
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,MarkForSetBmpData,bitmapIndex + 9,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(MarkForSetBmpData);
                            if(jNativeCommonPort.writeData(MarkForSetBmpData, MarkForSetBmpData.length, 10L) == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                            
                            
                        }else{
                            // With no image cached in slot 1, the 4-byte marker is cut out and the
                            // remaining text is sent. The output is 4 bytes shorter than the
                            // entry.
                            Memory2 = new byte[transactionString.length() - 4];
                            bitmapIndex = transactionString.indexOf(jposSettings.SetBitmapStr1);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes();
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,Memory2,0,bitmapIndex);
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,Memory2,bitmapIndex,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(Memory2);
                            
                            if(jNativeCommonPort.writeData(Memory2, Memory2.length, 10L) == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                            
                        }
                    }else{	// no bitmap operation
	        	// A failed plain-text write never ends the loop: exceptions here are printed and
	        	// the next entry is sent.
	        	try{
	        		if(jNativeCommonPort.writeData(tempData, tempData.length, 10L) == 0) {
	        			if ((jposSettings.PrinterStatus & 0xf) > 0) {
	        				failed = true;
	        				throw new JposException(JPOS_E_ILLEGAL);
	        			}
	        			if (failed) return;
	        		}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
		
		}
            } catch(JNativeSharedPortException e){
            }
        }

        // Only the thermal path waits for printing to finish. If the wait fails, the exception is
        // raised before the buffer and counter are cleared, so the data is still held.
        if (jposSettings.getDeviceClassName().equals("Thermal"))
            // when use Thermal printer
            try {
                if(!jNativeCommonPort.WaitForCompletePrinting(100000L)) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                
                vTransactionVector.removeAllElements();
                nTransactionCounter = 0;
                
                // An output-complete event is queued only in async mode, under a freshly
                // incremented output ID.
                if (asyncMode && this.nTransactionStatus != PTR_TP_TRANSACTION) { //set outputcompleteevent queue
                    
                    this.jposSettings.incrementOutputID();
                    this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                }
                
            } catch (JNativeSharedPortException ex) {
                throw new JposException(JPOS_E_ILLEGAL);
            }
        else {
            // other printers: remove the data without waiting
            vTransactionVector.removeAllElements();
            // Other printer classes clear the buffer straight after sending, without confirming
            // that printing finished.
            nTransactionCounter = 0;
            if (asyncMode && this.nTransactionStatus != PTR_TP_TRANSACTION)
	    { //set outputcompleteevent queue
                this.jposSettings.incrementOutputID();
                this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
            }
            
        }
        // The station is reset once the buffer has been flushed.
        this.nTransactionStatus = control;
        this.nTransactionStation = 0;
        }
    }
    
    /**
     * Flushes the buffered entries with the same marker expansion as transactionPrint, but ignores
     * write results and port exceptions. The buffer is cleared and an output-complete event queued
     * only when the printing wait returns true, whatever asyncMode is.
     */
    public synchronized void printTransactionData() throws POSPrinterException {
        
        byte[] bytRet;
        byte[] Memory2;
        byte[] MarkForSetBmpData;
        byte[] StrSetBitmap;
        int bitmapIndex;
        int SetbmpDataWidth = 0;
        int nRemoveDataLength = 0;
        
        if(!vTransactionVector.isEmpty()) {
            
            for(int k = 0; k < vTransactionVector.size(); k++) {
                String transactionString;
                // print data in vTransactionVector on the printer
                try {
                    transactionString = vTransactionVector.elementAt(k).toString();
                    if(transactionString.indexOf(jposSettings.SetBitmapStr1) != -1 || transactionString.indexOf(jposSettings.SetBitmapStr2) != -1) {
                        if(jposSettings.m_BitmapFilename1 != null) {
                            if(jposSettings.m_BitmapCtrl[0] == 0) {
                                if(jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10L) != 0)
                                    jposSettings.m_BitmapCtrl[0] = 1;
                                
                            }
                            
                            MarkForSetBmpData = new byte[(transactionString.length()+ 3 +1 + 1)];
                            bitmapIndex = transactionString.indexOf(jposSettings.SetBitmapStr1);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes();
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,MarkForSetBmpData,0,bitmapIndex);  // copy the text before the bitmap marker
                            
                            // adjust the alignment
                            switch(jposSettings.m_BitmapAlignment[0]){
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign,0,MarkForSetBmpData,bitmapIndex,3);
                                    break;
                            }
                            switch(jposSettings.m_BitmapWidth[0]){
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData,0,MarkForSetBmpData,bitmapIndex + 3,6);
                                    break;
                            }
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,MarkForSetBmpData,bitmapIndex + 9,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(MarkForSetBmpData);
                            jNativeCommonPort.writeData(MarkForSetBmpData, MarkForSetBmpData.length, 10L);
                            
                            
                        }else{
                            Memory2 = new byte[transactionString.length() - 4];
                            bitmapIndex = transactionString.indexOf(jposSettings.SetBitmapStr1);
                            nRemoveDataLength = bitmapIndex + 4;
                            StrSetBitmap = transactionString.getBytes();
                            SetbmpDataWidth = StrSetBitmap.length;
                            System.arraycopy(StrSetBitmap,0,Memory2,0,bitmapIndex);
                            System.arraycopy(StrSetBitmap,nRemoveDataLength,Memory2,bitmapIndex,SetbmpDataWidth - nRemoveDataLength);
                            
                            transactionString = new String(Memory2);
                            jNativeCommonPort.writeData(Memory2, Memory2.length, 10L);
                        }
                    }else{
                        bytRet = transactionString.getBytes();
                        jNativeCommonPort.writeData(bytRet, bytRet.length, 10L);
                    }
                } catch(JNativeSharedPortException e){
                }
            }
            try {
                if(jNativeCommonPort.WaitForCompletePrinting(100000L)) { //BLOCKING
                    
                    vTransactionVector.removeAllElements();
                    nTransactionCounter = 0;
                    this.jposSettings.incrementOutputID();
                    this.eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                    
                }
            } catch (JNativeSharedPortException ex) { }
        }
        
    }
    
    @Override
	public synchronized void validateData(int station, String data)
        throws JposException {
    }
    
    @Override
	public boolean getCapStatisticsReporting()
        throws JposException { return m_bCapStatisticsReporting; }
    @Override
	public boolean getCapUpdateStatistics()
        throws JposException { return m_bCapUpdateStatistics; }
    @Override
	public synchronized void retrieveStatistics(String[] pStatistics)
        throws JposException {
        
        // The device must be claimed and enabled. A null first entry is rejected, and no
        // statistics are read.
        if (!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED,strResources.getString("NotClaimed"));
        if (!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED,strResources.getString("NotEnabled"));
        // Error processing
        if ( pStatistics[0]== null)
            throw new JposException(JPOS_E_ILLEGAL);
        
    }
    
    @Override
	public synchronized void updateStatistics(String pStatistics)
        throws JposException {
        
        // The device must be claimed and enabled. A null argument is rejected, and no statistics
        // are changed.
        if (!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED,strResources.getString("NotClaimed"));
        if (!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED,strResources.getString("NotEnabled"));
        // Error processing
        if ( pStatistics == null)
            throw new JposException(JPOS_E_ILLEGAL);
        
    }
    
}
