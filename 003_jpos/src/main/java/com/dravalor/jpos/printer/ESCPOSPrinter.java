/*
 * Turns high-level print, barcode, image and status calls into ESC/POS byte sequences and appends
 * them to a RequestQueue, either the shared singleton, the queue of a given DeviceConnection, or
 * the queue of a MultiConnector installed later. Output goes only through requestQueue.addRequest,
 * while status replies are read back through readByteData, which chooses its input stream from the
 * same connection and multi-mode fields. The status queries queue a DLE_EOT request and then block
 * on a one-byte read, and each is skipped with -1 while asbMode is set by asbOn. Code128 data is
 * rewritten by parseCode128, with isCodeC shared between its helper calls.
 */
package com.dravalor.jpos.printer;

import android.graphics.Bitmap;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.image.ImageLoader;
import com.dravalor.jpos.image.MobileImageConverter;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.PortMediator;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;
import com.dravalor.request.android.MultiConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {
	private OLEPOSCommand olepos;
	protected RequestQueue requestQueue;
	protected ESCPOS escpos;
	
	private final byte LF[] = {0x0a};
	
	private int statusVal;
	private String charSet;
	private static final String defaultCharset = "ISO-8859-1";
	
	private DeviceConnection connection;
	private boolean bMulti;
	private MultiConnector multiHandler;
	
	/**
	 * Replaces the queue and rebuilds olepos with the current charSet, so both printNormal and
	 * direct commands go to the multi queue. The bMulti flag only affects reads when no
	 * DeviceConnection was given.
	 */
	public void setMultiHandler(MultiConnector multiHandler) throws IOException {
		requestQueue = multiHandler.getQueue();
		olepos = new OLEPOSCommand(charSet, requestQueue);
		this.multiHandler = multiHandler;
		bMulti = true;
	}
	
	/**
	 * Chooses the reply source: without a connection, the multi handler's stream or the
	 * PortMediator singleton's stream. A WiFi connection uses its stream and a USB one uses
	 * readUSB. Any other connection type returns -1 without reading. Returns the read count from
	 * the chosen source.
	 */
	private int readByteData(byte[] buffer) throws IOException {
		if (connection == null) {
			InputStream is = null;
			if (bMulti) is = multiHandler.getInputStream();
			else is = PortMediator.getInstance().getIs();
			return is.read(buffer);
		}
		else {
			if (connection instanceof WiFiPortConnection) {
				return connection.getInputStream().read(buffer);
			} 
			else if (connection instanceof USBPortConnection) return ((USBPortConnection) connection).readUSB(buffer);
			else return -1;
		}
	}

	public ESCPOSPrinter() {
		this(defaultCharset);
	}
	
	/**
	 * Uses the process-wide RequestQueue singleton, so every instance built this way shares one
	 * queue.
	 */
	public ESCPOSPrinter(String encoding) {
		charSet = encoding;
		escpos = new ESCPOS();
		requestQueue = RequestQueue.getInstance();
		olepos = new OLEPOSCommand(encoding, requestQueue);
	}
	
	public ESCPOSPrinter(DeviceConnection target) {
		this(defaultCharset, target);
	}
	
	/**
	 * Binds queue and reads to the given connection; target must not be null.
	 */
	public ESCPOSPrinter(String encoding, DeviceConnection target) {
		charSet = encoding;
		escpos = new ESCPOS();
		requestQueue = target.getQueue();
		connection = target;
		olepos = new OLEPOSCommand(encoding, requestQueue);
	}

	/** The Function to print a string containing embedded JPOS-style commands.
	 */
	public void printNormal(String toPrint) throws UnsupportedEncodingException {
		olepos.parseJposCMD(toPrint);
	}
	/** The Function to print normal string.
	 */
	public void printString(String strToPrint) throws UnsupportedEncodingException {
		// Sends the text as raw bytes in charSet with no formatting commands and no trailing line
		// feed.
		requestQueue.addRequest(strToPrint.getBytes(charSet));
	}
	
	/**
	 * The function to send byte data
	 * @param dataBuffer raw bytes to send
	 */
	public void sendByte(byte[] dataBuffer) {
		// Uses the same two-argument addRequest form as the status queries rather than the
		// single-argument form used for printing.
		requestQueue.addRequest(dataBuffer, false);
	}
	
	public int receiveByte(byte[] dataBuffer) throws IOException {
		return readByteData(dataBuffer);
	}
	
	/** The Function to print text with escpos standards.
	 */
	public void printText(String strToPrint, int align, int attrib, int size) throws UnsupportedEncodingException {
		requestQueue.addRequest(escpos.ESC_a(align));
		requestQueue.addRequest(escpos.GS_EXCLAMATION(size));
		if ((attrib & 0x01) > 0) {
			requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x01));
		}
		if ((attrib & 0x08) > 0) {
			requestQueue.addRequest(escpos.ESC_E(0x01));
		}
		if ((attrib & 0x100) > 0) {
			requestQueue.addRequest(escpos.ESC_HYPHEN(0x02));
		}
		else if ((attrib & 0x80) > 0) {
			requestQueue.addRequest(escpos.ESC_HYPHEN(0x01));
		}

		requestQueue.addRequest(strToPrint.getBytes(charSet));
		// Resets mode, emphasis, underline and alignment after the text. The size set by
		// GS_EXCLAMATION is not re-sent, so it stays in effect for later output.
		requestQueue.addRequest(escpos.ESC_EXCLAMATION(0));
		requestQueue.addRequest(escpos.ESC_E(0));
		requestQueue.addRequest(escpos.ESC_HYPHEN(0));
		requestQueue.addRequest(escpos.ESC_a(0));
	}

	/** The Function to print bit image.
	 */
	public int printBitmap(String fileName, int align) throws IOException		
	{
		return printBitmap(fileName, align, 0, 0);
	}

	public int printBitmap(String fileName, int align, int width) throws IOException		
	{
		return printBitmap(fileName, align, width, 0);
	}
	
	/**
	 * Returns -1 without queuing anything when the loader yields no pixel array, and 0 once
	 * alignment and the GS_v image are queued. The reserve argument is not read.
	 */
	private int printBitmap(String fileName, int align, int width, int reserve) throws IOException {
		ImageLoader imageLoader = new ImageLoader();
		int[][] img = imageLoader.imageLoad(fileName);
		if (img != null) {		
			MobileImageConverter mConverter;
			mConverter = new MobileImageConverter();
			// Uses the loader's threshold for this image. The xL/xH/yL/yH values passed below are
			// read from the same converter after this conversion.
			byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
			requestQueue.addRequest(escpos.ESC_a(align));			
			requestQueue.addRequest(escpos.GS_v(width, mConverter.getxL(), 
				mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
			return 0;
		} else {
			return -1;
		}

	}

	/**
	 * Same flow as the file-based overload, but the pixels come from an in-memory Bitmap.
	 */
	public int printBitmap(Bitmap bitmap, int align, int width) throws IOException {
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(bitmap);
		if (img != null) {
			byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
			requestQueue.addRequest(escpos.ESC_a(align));
			requestQueue.addRequest(escpos.GS_v(width, mConverter.getxL(), 
					mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
			return 0;
		}
		else return -1;
	}

	/** The Function to Print BarCode .
	 */
	public void printBarCode(String data, int symbology, int height, int width, int align, int textPos) {
		int nBarCodeSymbol;
		byte[] nBarCodeData = null;
		// Unmapped symbology values give 0, which is still sent as the barcode type. Only 0x49
		// (index 111) goes through the Code128 parser. Other data is encoded with the platform
		// default charset, not charSet.
		nBarCodeSymbol = getBarCodeSymbol(symbology);
		if (nBarCodeSymbol == 0x49) {
			nBarCodeData = parseCode128(data);
		}
		else nBarCodeData = data.getBytes();
		requestQueue.addRequest(escpos.ESC_a(align));
		requestQueue.addRequest(escpos.GS_w(width));
		requestQueue.addRequest(escpos.GS_h(height));
		requestQueue.addRequest(escpos.GS_H(textPos));
		// The length passed is that of the converted bytes, which for Code128 can be shorter than
		// data.
		requestQueue.addRequest(escpos.GS_k(nBarCodeSymbol, nBarCodeData.length, nBarCodeData));
		requestQueue.addRequest(escpos.ESC_a(0));
	}

	/**
	 * The Function to Line Feed
	 */
	public void lineFeed(int lines) 
	{
		// Zero or negative counts queue nothing.
		for (int i = 0; i < lines; i++) {
			requestQueue.addRequest(LF); 
		}
	}
	
	/**
	 * Returns -1 in ASB mode or on any exception; otherwise stores the first reply byte in
	 * statusVal and returns 0. If the read returns no data, the byte stays 0.
	 */
	private int printerCheck (int timeOut) {
		Thread tThread = null;
		if (asbMode) return -1;
		byte[] status = new byte[1];
		requestQueue.addRequest(escpos.DLE_EOT(5), false);
		
		try {
			// Gives the printer 200 ms to answer before reading.
			Thread.sleep(200);
			if (connection == null) {
				// A TimeOutChecker thread is started only for the singleton or multi stream path.
				// It is interrupted once the read returns.
				tThread = new Thread(new TimeOutChecker(escpos.DLE_EOT(5), timeOut));
				tThread.start();
			}
			readByteData(status);
			if (tThread != null && tThread.isAlive()) tThread.interrupt();
		} catch (Exception e) {
			return -1;
		}
		
		statusVal = status[0];
		return 0;
	}
	
	public int printerCheck () {
		return printerCheck(5000);
	}
	
	/**
	 * Returns the last byte stored by printerCheck, or 0 if none has succeeded.
	 */
	public int status () {
		return statusVal;
	}

	/**
	 * The Function to print NV Bitmap Index
	 * @param nvImageNumber NV image number
	 */
	public void printNVBitmap(int nvImageNumber) {
		requestQueue.addRequest(escpos.FS_p(nvImageNumber, 0));
	}
	
	/**
	 * The Function to print NV Bitmap Index
	 */
	public void printNVBitmap(int nvImageNumber, int options) {
		requestQueue.addRequest(escpos.FS_p(nvImageNumber, options));
	}

	/**
	 * The Function to Print PDF417
	 * @param data data to be encoded
	 * @param size size of data, 0 to use the string length
	 * @param column number of columns
	 * @param cellwidth cell width
	 * @param alignment alignment
	 */ 
	public void printPDF417(String data, int size, int column, int cellwidth, int alignment) throws UnsupportedEncodingException 
	{
		byte SetColumnCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
			  									   0x00, 0x30, 0x41, (byte) column };
		byte SetCellWidthCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
				  0x00, 0x30, 0x43, (byte) cellwidth };
		byte SetSaveCommand[] = { 0x1D, 0x28, 0x6B, 0x00,
				  0x00, 0x30, 0x50, 0x30};
		byte SetPrintCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
				  0x00, 0x30, 0x51, 0x30};
        int sl, sh;
        
        if (size == 0) {
        	// Adds 3 for the three header bytes that follow the length, then splits into low and
        	// high bytes. For example, 300 data bytes give 303, so sl = 47 and sh = 1.
        	sl = (data.length() + 3) % 256;
        	sh = (data.length() + 3) / 256;
        }
        else {
        	sl = (size + 3) % 256;
        	sh = (size + 3) / 256;        	
        }
        
        // Patches the length into the store command's pL/pH slots, which are zero in the template.
        SetSaveCommand[3] = (byte)sl;
        SetSaveCommand[4] = (byte)sh;
		
		requestQueue.addRequest(escpos.ESC_a(alignment));
		requestQueue.addRequest(SetColumnCommand);
		requestQueue.addRequest(SetCellWidthCommand);
		requestQueue.addRequest(SetSaveCommand);
		// Sends the data in charSet. When size is 0, the header counts characters, which matches
		// the byte count only for single-byte encodings.
		requestQueue.addRequest(data.getBytes(charSet));
		requestQueue.addRequest(SetPrintCommand);
		requestQueue.addRequest(escpos.ESC_a(0));
	}
	
	/**
	 * The Function to Print 2D-Code
	 * @param data data to be encoded
	 * @param size size of data, 0 to use the string length
	 * @param cellsize cell size
	 * @param correction correction level
	 * @param alignment alignment
	 */ 
	public void printQRCode(String data, int size, int cellsize, int correction, int alignment) throws UnsupportedEncodingException 
	{
		// The correction level is added to 0x30, so correction 1 gives 0x31.
		byte CellWidthCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
				  0x00, 0x31, 0x43, (byte) cellsize };
		byte ECCCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
								  0x00, 0x31, 0x45,  (byte) (0x30+correction)};
		byte PrintCommand[] = { 0x1D, 0x28, 0x6B, 0x03,
				  0x00, 0x31, 0x51, 0x30};
		byte DataHeadCommand[] = { 0x1D, 0x28, 0x6B, 0x00,
								  0x00, 0x31, 0x50, 0x30};
		int sl, sh;
		int slen = 0;
		if (size == 0) {
			slen = data.length();
		}
		else {
			slen = size;
		}
		
		// Same +3 header length split as PDF417. For example, 20 characters give 23, so sl = 23
		// and sh = 0.
		sl = (slen + 3) % 256;
		sh = (slen  + 3) / 256;
		
		DataHeadCommand[3] = (byte)sl;
		DataHeadCommand[4] = (byte)sh;
		
		requestQueue.addRequest(escpos.ESC_a(alignment));
		requestQueue.addRequest(CellWidthCommand);
		requestQueue.addRequest(ECCCommand);
		requestQueue.addRequest(DataHeadCommand);
		requestQueue.addRequest(data.getBytes(charSet));
		requestQueue.addRequest(PrintCommand);
		requestQueue.addRequest(escpos.ESC_a(0));
	}
	
	private final int sts_drawer_close = 4;		/* Drawer closed            */
	private final int sts_cover_open   = 4;	/* Cover opened             */
	private final int sts_paper_near   = 12;	/* Paper near end           */
	private final int sts_paper_end    = 96; 	/* Paper end                */
	
	private boolean asbMode;
	public boolean isASBMode () {
		return asbMode;
	}

	/**
	 * Returns -1 if ASB is already on; otherwise queues GS_a(0x0f) and sets the flag that makes
	 * the status queries refuse with -1.
	 */
	public int asbOn()  {
		if (!asbMode) {
			requestQueue.addRequest(escpos.GS_a(0x0f), false);
			asbMode = true;
			return 0;
		}
		else return -1;
	}
	
	/**
	 * Returns -1 if ASB is already off.
	 */
	public int asbOff() {
		if (asbMode) {
			requestQueue.addRequest(escpos.GS_a(0x00), false);
			asbMode = false;
			return 0;
		}
		else return -1;
	}
	
	/**
	 * Maps reply bits into its own result: 0x04 in the first reply gives 0x10, 0x0C in the second
	 * gives 0x04, and 0x60 in the second gives 0x20. For example, a second reply of 0x60 alone
	 * yields 0x20. The reads block until the printer answers.
	 */
	public int printerSts() throws IOException {
		byte status1[] = new byte[1];
		byte status2[] = new byte[1];
		int sts = 0;
		
		if (asbMode) return -1;
		
		requestQueue.addRequest(escpos.DLE_EOT(2), false);		
		readByteData(status1);
		
		requestQueue.addRequest(escpos.DLE_EOT(4), false);		
		readByteData(status2);
		
		if ((status1[0] & sts_cover_open) > 0) sts |= 0x10;
		if ((status2[0] & sts_paper_near) > 0) sts |= 0x04;
		if ((status2[0] & sts_paper_end) > 0) sts |= 0x20;
		return sts;
	}
	
	/**
	 * Returns 1 when bit 0x04 of the reply is set, 0 otherwise, and -1 in ASB mode. Waits 100 ms
	 * before reading.
	 */
	public int drawerSts() throws IOException, InterruptedException {
		byte status[] = new byte[1];
		
		if (asbMode) return -1;
		
		requestQueue.addRequest(escpos.DLE_EOT(1), false);
		Thread.sleep (100);
		readByteData(status);
		
		if ((status[0] & sts_drawer_close) > 0) return 1;
		return 0;
	}
	
	/**
	 * The Function to Open Drawer
	 * @param pin drawer pin selection
	 * @param onTime pulse on time
	 * @param offTime pulse off time
	 */ 
	public void openDrawer(int pin, int onTime, int offTime) 
	{
		requestQueue.addRequest(escpos.ESC_p(pin,onTime,offTime));
	}
	
	/**
	 * The Function to Partial-Cut
	 */ 
	public void cutPaper()
	{
	    byte [] ESC_m = { 0x1b, 0x6d };
		requestQueue.addRequest(ESC_m);
	}
	
	/**
	 * The Function to Flush PrintBuffer
	 */ 
	public void printPageModeData()
	{
		requestQueue.addRequest(new byte[] {0x0c});
	}
	
	/**
	 * The Function to Clear PrintBuffer
	 */
	public void clearPageModeData()
	{
		requestQueue.addRequest(new byte[] {0x18});
	}
	
	/**
	 * The Function to set Pagemode
	 */
	public void setPageMode(boolean enable) {
		if (enable) requestQueue.addRequest(escpos.ESC_L());
		else requestQueue.addRequest(escpos.ESC_S());
	}
	
	/**
	 * The Function to set Print Direction
	 */
	public void setPrintDirection(int dir){
		requestQueue.addRequest(escpos.ESC_T(dir));
	}
		
	/**
	 * The Function to set Print Area
	 */
	private void setPrintingArea(int x,int y,int dx,int dy)
	{
		int xL,xH,yL,yH,dxL,dxH,dyL,dyH;
	
		xL = x % 256;
		xH = x / 256;
		if(xH > 255)
			xH = 255;
	
		yL = y % 256;
		yH = y / 256;
		if(yH > 255)
			yH = 255;
	
		dxL = dx % 256;
		dxH = dx / 256;
		if(dxH > 255)
			dxH = 255;
	
		dyL = dy % 256;
		dyH = dy / 256;
		if(dyH > 255)
			dyH = 255;
		
		requestQueue.addRequest(escpos.ESC_W(xL,xH,yL,yH,dxL,dxH,dyL,dyH));
	}
	
	/**
	 * The Function to set Print Area
	 */
	public void setPrintingArea(int height)
	{
		// Fixes the origin at 0,0 and the width at 512, so callers choose only the height.
		setPrintingArea(0,0,512,height);
	}

	/**
	 * The Function to set Absolute Position
	 */
	public void setAbsoluteVertical(int adv){
	 	 // For example, adv = 300 gives nL = 44 and nH = 1. Values above 65535 clamp the high byte
	 	 // while the low byte still wraps.
	 	 int nL,nH;
	 	 
	 	 nL = adv % 256;
	 	 nH = adv / 256;
		if(nH > 255)
			nH = 255;
		requestQueue.addRequest(escpos.GS_DOLLAR(nL,nH));
	}
	
	/**
	 * The Function to set Relative Position
	 */
	public void setRelativeVertical(int adv){
	 	 int nL,nH;
	 	 
	 	 nL = adv % 256;
	 	 nH = adv / 256;
		if(nH > 255)
			nH = 255;
		requestQueue.addRequest(escpos.GS_BACKSLASH(nL,nH));
	}
	
	/**@deprecated 
	 * The Function to Read Block
	 */
	@Deprecated
	protected int readBlock(byte[] buf) throws IOException, InterruptedException {
		// Always returns -1.
		return -1;
	}
	
	/**
	 * The Function to return ESC/POS Index matching values
	 */
	protected int getBarCodeSymbol(int index) {
		// Indices outside 101–111 leave temp at 0. 103/105 and 104/106 map to the same values.
		int temp = 0x00;

   		switch (index) {
		case 101:
			temp = 0x41;
			break;
		case 102:
			temp = 0x42;
			break;
		case 103:
			temp = 0x44;
			break;
		case 104:
			temp = 0x43;
			break;
		case 105:
			temp = 0x44;
			break;
		case 106:
			temp = 0x43;
			break;
		case 107:
			temp = 0x46;
			break;
		case 108:
			temp = 0x47;
			break;
		case 109:
			temp = 0x45;
			break;
		case 110:
			temp = 0x48;
			break;
		case 111:
			temp = 0x49;	
			break;
		}
		return temp;
	}
	
	
	/**
	 * Set by each InnerParsingToken call from the token's last character, and read by the next
	 * call to decide whether its {C segment is packed.
	 */
	private boolean isCodeC;
	/**
	 * Expects temp to start with "{C" followed by digits. It keeps the two prefix bytes and packs
	 * each digit pair into one byte, with a trailing odd digit on its own. For example, "{C12345"
	 * gives {0x7b, 0x43, 12, 34, 5}. Non-digit text makes Byte.parseByte throw
	 * NumberFormatException.
	 */
	private byte[] convertCodeC(String temp) {
		byte conv[] = null;
		
    	int p = 0, l = 0;
    	boolean odd = false;
    	l = temp.length() - 2;
    	conv = new byte[l / 2 + l % 2 + 2];
    	// The 2-character prefix means an odd total length is the same as an odd digit count.
    	if (temp.length() % 2 > 0) odd = true;
    	l = conv.length;
    	conv[p++] = 0x7b;
    	conv[p++] = 0x43;
    	int j = 2;
    	while (p < l) {
    		if (p == l - 1 && odd) conv[p] = Byte.parseByte(temp.substring(j, j + 1));
    		else conv[p] = Byte.parseByte(temp.substring(j, j + 2));
    		j += 2;
    		p++;
    	}
    	
    	return conv;
	}
	
	/**
	 * Tokens shorter than two characters make substring throw. Tokens not starting with "{C" pass
	 * through as raw bytes.
	 */
	private byte[] InnerParsingToken(String temp) {
		int k = 0;
		byte[] tokenBytes = null;
		
    	String token0 = temp.substring(0, 2);
    	if (!token0.equals("{C")) tokenBytes = temp.getBytes(); 
    	else {
    		// A later "{" marks where packed digits end. The digits before it are converted, and
    		// the rest, such as "{B56", is appended unchanged.
    		k = temp.indexOf("{", 2);
    		if (isCodeC) {
    			if (k > 0) {
	    			byte t2[] = convertCodeC(temp.substring(0, k));
	    			byte t1[] = temp.substring(k, temp.length()).getBytes();
	    			tokenBytes = new byte[t2.length + t1.length];
	    			System.arraycopy(t2, 0, tokenBytes, 0, t2.length);
	    			System.arraycopy(t1, 0, tokenBytes, t2.length, t1.length);
    			}
    			else {
    				tokenBytes = convertCodeC(temp);
    			} 
    		}
    		else tokenBytes = temp.getBytes(); 
    	}
    	
    	// A token ending in "{" turns off packing for the next token.
    	if (temp.charAt(temp.length() - 1) == '{') isCodeC = false;
    	else isCodeC = true;
    	
    	return tokenBytes;
	}
	
	/**
	 * Splits the input at each "{C" after the current start and converts segment by segment. For
	 * example, "{C1234{B56" has no later "{C", so it is one token and becomes {0x7b, 0x43, 12, 34}
	 * followed by the bytes of "{B56".
	 */
	private byte[] parseCode128(String strToken) {
	// Input example: {C12345678{B12345678{C12345678
		isCodeC = true;
		String token0;
		int i = 0, j = 0, k = 0, l;
		String div = "{C";
		// Sized to the input length, which is enough because packing never makes a segment longer
		// than its text.
		byte data[] = new byte [strToken.length()];
		byte t1[], t2[];
		l 	 	= strToken.length();
		while ((k = strToken.indexOf(div, j + 1)) >= 0) {
			// A leading segment before the first "{C" is processed only when the input does not
			// start with "{C".
			if (k > 0) {
				token0 = strToken.substring(j, k);
				t2 = InnerParsingToken(token0);
				System.arraycopy(t2, 0, data, i, t2.length);
				i += t2.length;
			}
			j = k;
		}
		token0 = strToken.substring(j, l);
		t2 = InnerParsingToken(token0);
		System.arraycopy(t2, 0, data, i, t2.length);
		i += t2.length;		
		// Trims the work buffer to the bytes actually written.
		t1 = new byte[i];
		System.arraycopy(data, 0, t1, 0, t1.length);
		
		return t1;		
	}	

}
