package com.dravalor.jpos.printer;

import android.graphics.Bitmap;

import com.dravalor.jpos.command.CPCL;
import com.dravalor.jpos.image.ImageLoader;
import com.dravalor.jpos.image.MobileImageConverter;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.PortMediator;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * CPCL Printer : To use CPCL Printer
 * 
 */
public class CPCLPrinter extends CPCL {
	
	/**
	 * ISO-8859-1 maps every char from 0 to 255 to exactly one byte, so command text keeps the same
	 * length once encoded.
	 */
	private static final String defaultCharset = "ISO-8859-1";
	private String charSet;
	private int statusVal;
	private RequestQueue requestQueue;
	
	public CPCLPrinter(){
		this(defaultCharset);
	}
	
	/**
	 * CPCLPrinter Constructor
	 * 
	 * @param charset
	 *            : Charset Set to create byte array.
	 */
	public CPCLPrinter(String charset) {
		charSet = charset;
		// Without a connection, all instances share the one process-wide queue.
		requestQueue = RequestQueue.getInstance();
	}
	
	private DeviceConnection connection;
	
	public CPCLPrinter(DeviceConnection connection){
		this(defaultCharset, connection);
	}
	public CPCLPrinter(String charset, DeviceConnection connection){
		charSet = charset;
		// The connection must not be null, because its queue is read here.
		requestQueue = connection.getQueue();
		this.connection = connection;
	}
	
	/**
	 * A connection that is neither WiFi nor USB gets -1 and nothing is read. The null case reads
	 * the shared PortMediator stream.
	 */
	private int readByteData(byte[] buffer) throws IOException {
		if(this.connection == null) {
			return PortMediator.getInstance().getIs().read(buffer);
		}		
		if(connection instanceof WiFiPortConnection) {
			return this.connection.getInputStream().read(buffer);
		} else if(connection instanceof USBPortConnection) {
			return ((USBPortConnection)this.connection).readUSB(buffer);
		}
		return -1;
	}
	
	
	/**
	 * Send Print Command to Printer
	 * 
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public void sendPrinter() throws UnsupportedEncodingException {
	}

	@Override
	public void printForm() throws UnsupportedEncodingException {
		super.printForm();
		// The buffer is encoded with charSet and queued before clearing. Clearing first would send
		// an empty form.
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		clearBuffer();
	}

	private int printerCheck(int timeout) {
		Thread tThread = null;
		byte[] status = new byte[1];
		byte[] checkCMD = { 0x1b, 0x66 };

		requestQueue.addRequest(checkCMD);

		try {
			// Waits 100 ms after queuing the query, before reading the reply.
			Thread.sleep(100);

			if(connection == null)
			{
				// The timeout is only enforced on the shared-port path. With a connection, the
				// read below has no watchdog here.
				tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
				tThread.start();	
			}
			// The read count is ignored. If nothing arrives, status[0] stays 0 and statusVal
			// becomes 0.
			readByteData(status);

			if (tThread != null) {
				if (tThread.isAlive())
					tThread.interrupt();
			}

			statusVal = status[0];
			// Masking also drops sign extension. For example, the byte 0xF3 becomes the int -13,
			// and -13 & 0x0F is 3.
			statusVal = (statusVal & 0x0F); // read status (low bits)

			return 0;
		} catch (Exception e) {			
			// On any exception statusVal keeps its previous value.
			return -1;
		}
	}

	public int printerCheck() {
		return printerCheck(5000);
	}
	
	public int status() {
		// Returns the result of the last successful printerCheck, or 0 if none has run.
		return this.statusVal;
	}
	
	/**
	 * Printing a Image File
	 * 
	 * @param filePath
	 *            : filePath
	 * @param printX
	 *            : X position
	 * @param printY
	 *            : Y position
	 * @return 0 on success, -1 if the image could not be loaded
	 * @throws IOException
	 */
	public int printBitmap(String filePath, int printX, int printY)
			throws IOException {
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int img[][] = imageLoader.imageLoad(filePath);
		if (img != null) {
			byte bimg[] = mConverter.convertBitImage(img,
					imageLoader.getThresHoldValue());
			// img is indexed [x][y], so img.length is the dot width and img[0].length the height.
			printGraphicC(mConverter.getByteWidth(img.length), img[0].length,
					printX, printY, bimg);
			return 0;
		} else
			return -1;
	}

	/**
	 * Printing a Bitmap
	 * 
	 * @param bmp
	 *            : Bitmap
	 * @param printX
	 *            : X position
	 * @param printY
	 *            : Y position
	 * @throws IOException
	 */
	public void printBitmap(Bitmap bmp, int printX, int printY)
			throws IOException {
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		// There is no null check here, unlike the file overload.
		int img[][] = imageLoader.getByteArray(bmp);
		byte bimg[] = mConverter.convertBitImage(img,
				imageLoader.getThresHoldValue());
		printGraphic(mConverter.getByteWidth(img.length), img[0].length, printX,
				printY, bimg);
	}

	/**
	 * Send Command to draw Graphic with compression.
	 * 
	 * @param byteWidth
	 *            : byte Width
	 * @param dotHeight
	 *            : dot Height
	 * @param printX
	 *            : X position
	 * @param printY
	 *            : Y position
	 * @param data
	 *            : BitImage Data
	 * @throws UnsupportedEncodingException
	 */
	protected void printGraphicC(int byteWidth, int dotHeight, int printX,
			int printY, byte data[]) throws UnsupportedEncodingException {
		super.printGraphicC(byteWidth, dotHeight, printX, printY);
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		// The raw image bytes are queued as they are, not encoded with charSet, between the header
		// text and the closing CRLF.
		requestQueue.addRequest(data);
		requestQueue.addRequest("\r\n".getBytes());
		clearBuffer();
	}

}
