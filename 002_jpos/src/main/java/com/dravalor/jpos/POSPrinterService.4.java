package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import java.util.ResourceBundle;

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
 * JavaPOS POSPrinter service for versions 1.2 to 1.8. Printing methods require the device to be
 * claimed and enabled, and they write ESC/POS byte sequences through jNativeCommonPort.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13,
		POSPrinterService14, POSPrinterService15, POSPrinterService16,
		POSPrinterService17, POSPrinterService18, POSPrinterConst, JposConst,
		JposServiceInstance,BaseService  {
	
	protected EventControl eventControl;

	protected DRAVALORImage JaiImage;
	protected BMP bitImage;


	protected int inputDatasize;

	protected ResourceBundle ptrResources;
	protected byte[] parseOutput;
	protected ParseData parseData;
	

	protected JNativeCommonPort jNativeCommonPort;
	private JposSettings   jposSettings;
	private DeviceClass deviceClass = null;
	private boolean claimed;
	private boolean deviceEnabled;
	
	private int doWidthCalc(int baseWidth, int align, int desiredWidth) {
		int maxHeight = 1;

		return maxHeight;
	}
	
	/**
	 * Converts a distance in the current map mode to printer dots, where unit is millimetres per
	 * dot. If getMapMode fails, mode 1 (PTR_MM_DOTS) is used and the distance passes through
	 * unchanged.
	 */
	private int convertByMapMode(int aDistance, double unit)
			throws POSPrinterException {
		int logicalDev;
		int distance;
		
		try {
			logicalDev = this.getMapMode();
		} catch (JposException e) {
			logicalDev = 1;
		}

		switch (logicalDev) {
		case POSPrinterConst.PTR_MM_DOTS:
			distance = aDistance;
			break;
		case POSPrinterConst.PTR_MM_TWIPS:
			// One twip is 1/1440 inch, or about 0.0176389 mm. With unit 0.125, 1440 twips gives
			// 25.4 mm and (int) 203.2 = 203 dots.
			distance = (int) (0.017638888888888888 * aDistance / unit);
			break;
		case POSPrinterConst.PTR_MM_ENGLISH:
			distance = (int) (0.0254 * aDistance / unit);
			break;
		case POSPrinterConst.PTR_MM_METRIC:
			distance = (int) (0.01 * aDistance / unit);
			break;
		default:
			throw new POSPrinterException(0);
		}

		return distance;
	}

	/**
	 * Null or empty data is always rejected, and so is any symbology code not listed below.
	 */
	private boolean checkBarCodeDataValidity(String data, int symbology)
			throws POSPrinterException {
		if (data == null || data.length() == 0)
			return false;

		int len = data.length();
		switch (symbology) {
		case 101:
			if (len >= 11 && len <= 12) {
				return isNumeric(data);
			} else {
				return false;
			}
		case 102:
			if (len >= 11 && len <= 12) {
				return isNumeric(data);
			} else {
				return false;
			}
		case 103:
			if (len >= 7 && len <= 8) {
				return isNumeric(data);
			} else {
				return false;
			}
		// The length must be even, up to 254 digits.
		case 104:
			if (len >= 12 && len <= 13) {
				return isNumeric(data);
			} else {
				return false;
			}
		case 105:
			break;
		case 106:
			if (len < 1 || len > 255)
				return false;
			if (len % 2 != 0)
				return false;
			return isNumeric(data);
		// At least 2 characters, all 7-bit ASCII.
		case 110:
			if (len < 2 || len > 0xFF)
				return false;

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 127)
					return false;
			}

			return true;
		case 107:
			if (len < 1 || len > 255)
				return false;

			for (int i = 0; i < len; i++) {
				char ch = data.charAt(i);
				// Besides digits, only $ + - . / : and A to D are allowed.
				if (!Character.isDigit(ch) && ch != 36 && ch != 43 && ch != 45
						&& ch != 46 && ch != 47 && ch != 58 && ch != 'A'
						&& ch != 'B' && ch != 'C' && ch != 'D')
					return false;
			}
			return true;
		case 108:
			if (len < 1 || len > 0xff)
				return false;

			for (int i = 0; i < len; i++) {
				char ch = data.charAt(i);
				if (i == 0 || i == len - 1) {
					// '*' is accepted only as the first or last character.
					if (ch == '*') {
						continue;
					} else if (Character.isDigit(ch) || (ch >= 'A' && ch <= 'Z')) {

					} else if (ch == ' ' | ch == '$' | ch == '%' | ch == '+'
							| ch == '-' | ch == '.' | ch == '/') {

					} else {
						return false;
					}
				} else {
					if (Character.isDigit(ch) || (ch >= 'A' && ch <= 'Z')) {

					} else if (ch == ' ' | ch == '$' | ch == '%' | ch == '+'
							| ch == '-' | ch == '.' | ch == '/') {

					} else {
						return false;
					}
				}
			}
			return true;
		case 109:
			if (len < 1 || len > 255)
				return false;

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 127)
					return false;
			}

			return true;
		// There is no length limit here. Each character only has to fit in one byte.
		case 201:

			for (int i = 0; i < len; i++) {
				char ascii = data.charAt(i);
				if (ascii < 0 || ascii > 0x00ff)
					return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Works on the bytes of the default charset, so only ASCII '0' to '9' pass and any other digit
	 * script is rejected.
	 */
	private boolean isNumeric(String data) {
		byte temp[] = data.getBytes();

		for (int i = 0; i < temp.length; i++) {
			if (48 > temp[i] || temp[i] > 57)
				return false;
		}
		return true;
	}
		
	public synchronized void printBitmap(int station, String fileName,
			int width, int alignment) throws JposException {
		
		byte[] feedBuffer; 
		byte[] buffer;
		int alignType = -1;
		int currHeightLow;
		int tempCount;
		int tempCount2;
		int img_width;
		int img_height;
		int img_heightHigh = 0, img_heightLow = 0;
		int splitCount;
		boolean mode = true;
		int actualWidth;
		int growAlignment = 0;
		int emptyCount = 0;
		int errorCode = 0;
		int widthHIgh;
		int bitmapPrinted = 0;
		String lineFeed = "\n"; 
	
		byte[] DRAVALORWidth;
		byte[] DRAVALORPaperCut;
		int[] widthHeight=new int[2];
		int[] onebuffer = null;


		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		else if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);

		bitImage = new BMP();
        JaiImage = new DRAVALORImage();

		if (fileName == null || fileName.length() == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Define The Name Of Bitmap File For printBitmap");

		// These become the ESC a justification byte: 0x30 for left, 0x31 for centre, 0x32 for
		// right.
		switch (alignment) {
		case POSPrinterConst.PTR_BM_LEFT:
			growAlignment = 0x30;
			break;
		case POSPrinterConst.PTR_BM_RIGHT:
			growAlignment = 0x32;
			break;
		case POSPrinterConst.PTR_BM_CENTER:
			growAlignment = 0x31;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("BadParameter"));
		}
		
		actualWidth = width;

		if (jposSettings.getDeviceClassName().equals("Thermal")) {
			
		    try {
				onebuffer = JaiImage.bitmapBigHandling(fileName,
						width, widthHeight, mode, deviceClass.recLineWidth);
				
	
                // The height bytes come from the pixel height before the loop below turns both
                // values into byte counts.
                currHeightLow = widthHeight[1] % 256;
			    img_heightHigh = (widthHeight[1] / 256);
                img_heightLow = currHeightLow;
                
 				
				for (int i = 0; i < 2; i++) {
					if (widthHeight[i] % 8 != 0) 
						widthHeight[i] = (widthHeight[i] / 8) + 1;
					else
						widthHeight[i] /= 8;
				}

		    }  catch (Exception e) {
		}
		    
			 
		    alignType = growAlignment;
		    byte[] printalign = {0x1b, 0x61, (byte) alignType};
		    // GS v 0 header. xH is fixed at 0, so a row can hold at most 255 bytes. A 384-dot
		    // width gives xL = 48. For a 300-row image, yL = 44 and yH = 1.
		    byte[] bitmap_head = {0x1d, 0x76, 0x30, 0, (byte)widthHeight[0], 0, (byte)img_heightLow, (byte)img_heightHigh};
		    
		    // Bytes per row times pixel rows. For 48 bytes by 300 rows this is 14400, and
		    // onebuffer must hold at least that many entries.
		    int datasize = widthHeight[0] * (img_heightHigh*256 + img_heightLow);
	    	
		    byte[] baab = new byte[datasize];

		    for (int i = 0; i < datasize; i++) {
					baab[i] = (byte)onebuffer[i];
		    }
		   

        
				try {
					// A nonzero low status nibble stops printing. Every failure in this block,
					// including that check, is reported as JPOS_E_NOSERVICE.
					if ((jposSettings.PrinterStatus & 0xf) > 0){
						errorCode = JposConst.JPOS_E_ILLEGAL;
						throw new JposException(errorCode);
					}else {
							if(errorCode == 0) {
								
				    	jNativeCommonPort.writeData(printalign, printalign.length, 10);
				    	jNativeCommonPort.writeData(bitmap_head, bitmap_head.length, 10);
				    	jNativeCommonPort.writeData(baab, (int)(baab.length), 10);
							}
					}
						} catch (Exception e) {
							throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
						}
		    
		    
		    return;
		}
		else {
		    feedBuffer = new byte[1];
		    
		    // Sends the parsed "\n" as the single byte that ends each band below.
		    parseData.parseprocessData(lineFeed, feedBuffer, feedBuffer.length);
		     
		  	try {

		  		onebuffer = bitImage.bitmapHandling(fileName, widthHeight, false);
			    
			    for (int i = 0; i < 2; i++) {
					if (widthHeight[i] % 8 != 0) 
						widthHeight[i] = (widthHeight[i] / 8) + 1;
					else
						widthHeight[i] /= 8;
				   }

		  	} catch (Exception e) {
		  	}
		  	
		    buffer = new byte[onebuffer.length];
		  
		    for (int i = 0; i < onebuffer.length; i++) {
		    	buffer[i] = (byte)onebuffer[i];
		    }

		    img_width = widthHeight[0] * 8;
		    img_height = widthHeight[1] * 8;
		    
			
		    byte[] graphicWidth = new byte[img_width];
		    // at least one band is printed, even for an image shorter than 8 dots
		    if (img_height < 8) {
		    	splitCount = 1;
		    } else {
		    	splitCount = img_height / 8;
		    	emptyCount = img_height % 8;

		    	if (emptyCount != 0) {
		    		splitCount++;
		    	}
		    }
		    
		    if (img_width > 255) {
			    widthHIgh = 1;
			} else {
			    widthHIgh = 0;
			}

		    

		    //ALIGN
			alignType = growAlignment;
		    byte[] DRAVALORAlign =  {0x1b,0x61,(byte)(alignType)};
			// ESC 3 sets line spacing to 16 dots while bands print. The value 24 is sent after the
			// last band.
			byte[] DRAVALORWidth16 = { 0x1b,0x33,0x10};
			byte[] DRAVALORWidth24 = { 0x1b,0x33,0x18};
			DRAVALORWidth = new byte[5];
			DRAVALORWidth[0] = 0x1b;
			DRAVALORWidth[1] = 0x2A;
			DRAVALORWidth[2] = 0x01;
			// ESC * mode 1 column count. The high byte is 0 or 1, so widths up to 511 columns fit.
			// For 384 columns, nL = 0x80 and nH = 1.
			DRAVALORWidth[3] = (byte) (img_width);
			DRAVALORWidth[4] = (byte) (widthHIgh);
			
				
			try {
				
					
					if ((jposSettings.PrinterStatus & 0xf) > 0){
						errorCode = JposConst.JPOS_E_ILLEGAL;
						throw new JposException(errorCode);
					}else {
						if(errorCode == 0) {
					    byte[] basePrint = DRAVALORAlign;
					    jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
					    basePrint = DRAVALORWidth16;
					    jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
					    tempCount = 0;
					    tempCount2 = 0;
					    // Each band copies img_width bytes, one per column of 8 vertical dots. The
					    // buffer must therefore hold splitCount * img_width bytes, or arraycopy
					    // throws.
					    while (tempCount < splitCount) {
							basePrint = DRAVALORWidth;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							System.arraycopy(buffer, tempCount2, graphicWidth, 0, img_width);
										
							basePrint = graphicWidth;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							basePrint = feedBuffer;
							jNativeCommonPort.writeData(basePrint, basePrint.length, 10);
							
							tempCount2 += img_width;
							tempCount++;
					    }
						DRAVALORPaperCut = DRAVALORWidth24;
						jNativeCommonPort.writeData(DRAVALORPaperCut, DRAVALORPaperCut.length, 10);
						}
				}	

			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
			}
			
		    return;
		}
		
	}


	public synchronized void printImmediate(int station, String data)	throws JposException {
		int errorCode = 0;
		int parseCount = 0;
		
		
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		else if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);

		byte[] checkBuff = new byte[10];
		checkBuff[0] = 'a';
		checkBuff[1] = 'b';
		checkBuff[2] = 'c';
		
		// A null data value throws before anything is parsed or sent.
		inputDatasize = data.length();
		parseOutput = new byte[data.length()];
		parseData.parseprocessData(data, parseOutput, inputDatasize);
		for(int i = 0 ; i <parseOutput.length; i++) {
			System.out.print(parseOutput[i]);
		}
		
		try {
			if ((jposSettings.PrinterStatus & 0xf) > 0){
				errorCode = JposConst.JPOS_E_ILLEGAL;
				throw new JposException(errorCode);
			}else {
					if (errorCode == 0) {
			jNativeCommonPort.writeData(parseOutput, parseOutput.length, 10);
			// The output ID is raised only after the write returns, and the queued OutputComplete
			// event carries that new ID.
			jposSettings.incrementOutputID();
			eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					}
			}
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e);
			}

	}
	
}
