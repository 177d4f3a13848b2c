package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
import com.dravalor.jpos.JNativePort.JNativeSharedPortException;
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

public class POSPrinterService implements POSPrinterService12,
		POSPrinterService13, POSPrinterService14, POSPrinterService15,
		POSPrinterService16, POSPrinterService17, POSPrinterService18,
		POSPrinterConst, JposConst, JposServiceInstance, BaseService {

	// Commands queued while a transaction is in progress
	protected Vector vTransactionVector;

	protected JNativeCommonPort jNativeCommonPort;

	// Service Control
	protected StatusControl statusControl;
	protected EventControl eventControl;
	
	// Support Join Transaction
	protected int nTransactionStatus;
	
	// Support Async Mode
	protected boolean asyncMode;
	private JposSettings jposSettings;
	private DeviceClass deviceClass = null;
	private boolean claimed;
	private boolean deviceEnabled;

	/** Releases exclusive access to POSPrinter device. */
	public synchronized void release() throws JposException {
		// Only the category stored in the shared settings decides which claimed flag is cleared;
		// any other category clears only the local claimed field.
		if (((String) (jposSettings.getDeviceCatagory()))
				.equals("POSPrinter")) {
			jposSettings.setPRTClaimed(false);
			try {
				// If the port release throws, the printer claimed flag is already false but
				// claimed stays true and no waiting thread is woken.
				jNativeCommonPort.release();
			} catch (JNativeSharedPortException jnativesharedportexception) {
				throw new JposException(104, "Can not open the communications port.",
						jnativesharedportexception);
			}
		}
		if (((String) (jposSettings.getDeviceCatagory()))
				.equals("CashDrawer"))
			jposSettings.setCDSClaimed(false);
		claimed = false;
		// Wakes every thread waiting on this service's monitor once the claim is dropped.
		notifyAll();
	}

	/** Restores default state. */
	protected synchronized void resetState() {
	}

	/** Returns mode for asynchronous output. */
	public synchronized boolean getAsyncMode() throws JposException {
		return asyncMode;
	}

	/** Sets mode for asynchronous output. */
	public synchronized void setAsyncMode(boolean asyncMode)
			throws JposException {
		// The output ID is reset on every call, even when the mode does not change.
		jposSettings.ResetOutputID();
		this.asyncMode = asyncMode;
	}

	public int getCapCharacterSet() throws JposException {
		return deviceClass.getCapCharacterSet();
	}

	public boolean getCapConcurrentJrnRec() throws JposException {
		return deviceClass.capConcurrentJrnRec;
	}

	public boolean getCapConcurrentJrnSlp() throws JposException {
		return deviceClass.capConcurrentJrnSlp;
	}

	public boolean getCapConcurrentRecSlp() throws JposException {
		return deviceClass.capConcurrentRecSlp;
	}

	public boolean getCapCoverSensor() throws JposException {
		return deviceClass.capCoverSensor;
	}

	public boolean getCapJrn2Color() throws JposException {
		return deviceClass.capJrn2Color;
	}

	public boolean getCapJrnBold() throws JposException {
		return deviceClass.capJrnBold;
	}

	public boolean getCapJrnDhigh() throws JposException {
		return deviceClass.capJrnDhigh;
	}

	public boolean getCapJrnDwide() throws JposException {
		return deviceClass.capJrnDwide;
	}

	public boolean getCapJrnDwideDhigh() throws JposException {
		return deviceClass.capJrnDwideDhigh;
	}

	public boolean getCapJrnEmptySensor() throws JposException {
		return deviceClass.capJrnEmptySensor;
	}

	public boolean getCapJrnItalic() throws JposException {
		return deviceClass.capJrnItalic;
	}

	public boolean getCapJrnNearEndSensor() throws JposException {
		return deviceClass.capJrnNearEndSensor;
	}

	public boolean getCapJrnPresent() throws JposException {
		return deviceClass.capJrnPresent;
	}

	public boolean getCapJrnUnderline() throws JposException {
		return deviceClass.capJrnUnderline;
	}

	public boolean getCapRec2Color() throws JposException {
		return deviceClass.capRec2Color;
	}

	public boolean getCapRecBarCode() throws JposException {
		return deviceClass.capRecBarCode;
	}

	public boolean getCapRecBitmap() throws JposException {
		return deviceClass.capRecBitmap;
	}

	public boolean getCapRecBold() throws JposException {
		return deviceClass.capRecBold;
	}

	public boolean getCapRecDhigh() throws JposException {
		return deviceClass.capRecDhigh;
	}

	public boolean getCapRecDwide() throws JposException {
		return deviceClass.capRecDwide;
	}

	public boolean getCapRecDwideDhigh() throws JposException {
		return deviceClass.capRecDwideDhigh;
	}

	public boolean getCapRecEmptySensor() throws JposException {
		return deviceClass.capRecEmptySensor;
	}

	public boolean getCapRecItalic() throws JposException {
		return deviceClass.capRecItalic;
	}

	public boolean getCapRecLeft90() throws JposException {
		return deviceClass.capRecLeft90;
	}

	public boolean getCapRecNearEndSensor() throws JposException {
		return deviceClass.capRecNearEndSensor;
	}

	public boolean getCapRecPapercut() throws JposException {
		return deviceClass.capRecPapercut;
	}

	public boolean getCapRecPresent() throws JposException {
		return deviceClass.capRecPresent;
	}

	public boolean getCapRecRight90() throws JposException {
		return deviceClass.capRecRight90;
	}

	public boolean getCapRecRotate180() throws JposException {
		return deviceClass.capRecRotate180;
	}

	public boolean getCapRecStamp() throws JposException {
		return deviceClass.capRecStamp;
	}

	public boolean getCapRecUnderline() throws JposException {
		return deviceClass.capRecUnderline;
	}

	/**
	 * Always true; commands issued during a transaction are queued in vTransactionVector rather
	 * than sent.
	 */
	public boolean getCapTransaction() throws JposException {
		return true;
	}

	public synchronized int getCharacterSet() throws JposException {
		return deviceClass.getCharacterSet();
	}

	public synchronized void setCharacterSet(int characterSet)
			throws JposException {
		// The checks run in this order, so an unclaimed device reports JPOS_E_NOTCLAIMED even when
		// it is also disabled. The other setters follow the same order.
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		deviceClass.setCharacterSet(characterSet);
	}

	public String getCharacterSetList() throws JposException {
		return deviceClass.getCharacterSetList();
	}

	public synchronized boolean getCoverOpen() throws JposException {
		return statusControl.getCoverOpen();
	}

	public synchronized int getErrorLevel() throws JposException {
		return 1;
	}

	public synchronized int getErrorStation() throws JposException {
		return 1;
	}

	public synchronized String getErrorString() throws JposException {
		return "error";
	}

	public synchronized boolean getFlagWhenIdle() throws JposException {
		return false;
	}

	public synchronized void setFlagWhenIdle(boolean flag) throws JposException {
	}

	public String getFontTypefaceList() throws JposException {
		return deviceClass.fontTypefaceList;
	}

	public synchronized boolean getJrnEmpty() throws JposException {
		return false;
	}

	/** Whether the journal station prints in near letter quality. */
	public synchronized boolean getJrnLetterQuality() throws JposException {
		return deviceClass.jrnLetterQuality;
	}

	/** Whether the journal station prints in near letter quality. */
	public synchronized void setJrnLetterQuality(boolean quality)
			throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		// With no journal station, the value is refused with JPOS_E_ILLEGAL after the claim and
		// enable checks pass.
		if (!deviceClass.capJrnPresent)
			throw new JposException(106);
		deviceClass.jrnLetterQuality = quality;
	}

	/** Number of characters per line on the journal. */
	public synchronized int getJrnLineChars() throws JposException {
		return deviceClass.jrnLineChars;
	}

	/** Number of characters per line on the journal. */
	public synchronized void setJrnLineChars(int chars) throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capJrnPresent)
			throw new JposException(106);
		deviceClass.setJrnLineChars(chars);
	}

	/** Available values for JrnLineChars. */
	public String getJrnLineCharsList() throws JposException {
		return deviceClass.getJrnLineCharsList();
	}

	/** Height of a text line on the journal, in map mode units. */
	public synchronized int getJrnLineHeight() throws JposException {
		return dotsToMapMode(deviceClass.getJrnLineHeight(),
				deviceClass.jrnDotHeight);
	}

	/** Validates the state only; the line height is not changed. */
	public synchronized void setJrnLineHeight(int height) throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capJrnPresent)
			throw new JposException(106);
	}

	/** Spacing between lines on the journal, in map mode units. */
	public synchronized int getJrnLineSpacing() throws JposException {
		return dotsToMapMode(deviceClass.getJrnLineSpacing(),
				deviceClass.jrnDotHeight);
	}

	/** Spacing between lines on the journal, in map mode units. */
	public synchronized void setJrnLineSpacing(int spacing)
			throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capJrnPresent)
			throw new JposException(106);
		// The spacing is stored in dots, and the getter converts it back through jrnDotHeight, so
		// a read may differ from the value set by rounding.
		deviceClass.setJrnLineSpacing(mapModeToDots(spacing,
				deviceClass.jrnDotHeight));
	}

	/** Width of a text line on the journal, in map mode units. */
	public synchronized int getJrnLineWidth() throws JposException {
		// jrnLineWidth is held in dots and scaled by the journal dot width on each read.
		return dotsToMapMode(deviceClass.jrnLineWidth, deviceClass.jrnDotWidth);
	}

	public synchronized boolean getJrnNearEnd() throws JposException {
		return false;
	}

	/** Basic unit of measure for all the positioning properties. */
	public synchronized int getMapMode() throws JposException {
		return deviceClass.mapMode;
	}

	/** Basic unit of measure for all the positioning properties. */
	public synchronized void setMapMode(int mode) throws JposException {
		double lineSpacingDots = 1.0;
		// Unknown modes are rejected with JPOS_E_ILLEGAL before any field changes, so deviceClass
		// keeps its old mode and dimensions.
		if (mode != POSPrinterConst.PTR_MM_DOTS
				&& mode != POSPrinterConst.PTR_MM_TWIPS
				&& mode != POSPrinterConst.PTR_MM_ENGLISH
				&& mode != POSPrinterConst.PTR_MM_METRIC)
			throw new JposException(106);
		// Convert the receipt line spacing to dots (0.141 mm dot pitch)
		if (mode == POSPrinterConst.PTR_MM_DOTS)
			lineSpacingDots = deviceClass.recLineSpacing;
		else if (mode == POSPrinterConst.PTR_MM_TWIPS)
			lineSpacingDots = deviceClass.recLineSpacing
					/ 1440.0 * 25.4 / 0.141;
		else if (mode == POSPrinterConst.PTR_MM_ENGLISH)
			lineSpacingDots = deviceClass.recLineSpacing * 0.0254
					/ 0.141;
		else if (mode == POSPrinterConst.PTR_MM_METRIC)
			lineSpacingDots = deviceClass.recLineSpacing * 0.01
					/ 0.141;

		// The mode is stored first; the fields below are then written directly in units of the new
		// mode.
		deviceClass.mapMode = mode;
		// Store the line dimensions in the units of the new mode
		if (mode == POSPrinterConst.PTR_MM_DOTS) {
			deviceClass.recLineWidth = 512;
			deviceClass.recLineHeight = 24;
			deviceClass.recLineSpacing = (int) lineSpacingDots;
		} else if (mode == POSPrinterConst.PTR_MM_TWIPS) {
			// A twip is about 7.99 dots' worth, so 512 dots is about 4096 twips and 24 dots about
			// 192.
			deviceClass.recLineWidth = 4096;
			deviceClass.recLineHeight = 192;
			// This reverses the conversion above, with +0.5 rounding to nearest. For example,
			// 180.14 dots gives 1440.5, which truncates to 1440.
			deviceClass.recLineSpacing = (int) (lineSpacingDots * 1440.0
					/ 25.4 * 0.141 + 0.5);
		} else if (mode == POSPrinterConst.PTR_MM_ENGLISH) {
			deviceClass.recLineWidth = 2844;
			deviceClass.recLineHeight = 133;
			deviceClass.recLineSpacing = (int) (lineSpacingDots
					/ 0.0254 * 0.141 + 0.5);
		} else if (mode == POSPrinterConst.PTR_MM_METRIC) {
			deviceClass.recLineWidth = 7224;
			// 24 dots × 0.141 mm = 3.384 mm, or about 338 hundredths of a millimetre.
			deviceClass.recLineHeight = 338;
			deviceClass.recLineSpacing = (int) (lineSpacingDots
					/ 0.01 * 0.141 + 0.5);
		}
	}

	/**
	 * Specifies the available rotation values that can be used with printing
	 * bar codes on the receipt station.
	 * */
	public String getRecBarCodeRotationList() throws JposException {
		return deviceClass.getRecBarCodeRotationList();
	}

	public synchronized boolean getRecEmpty() throws JposException {
		return statusControl.getRecEmpty();
	}

	/** Whether the receipt station prints in near letter quality. */
	public synchronized boolean getRecLetterQuality() throws JposException {
		return deviceClass.recLetterQuality;
	}

	/** Whether the receipt station prints in near letter quality. */
	public synchronized void setRecLetterQuality(boolean quality)
			throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capRecPresent)
			throw new JposException(106);
		deviceClass.recLetterQuality = quality;
	}

	/** Number of characters per line on the receipt. */
	public synchronized int getRecLineChars() throws JposException {
		return deviceClass.getRecLineChars();
	}

	/** Number of characters per line on the receipt. */
	public synchronized void setRecLineChars(int chars) throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		// Unlike the other receipt setters, there is no capRecPresent check here; validation is
		// left to deviceClass.
		deviceClass.setRecLineChars(chars);
	}

	/** Available values for RecLineChars. */
	public String getRecLineCharsList() throws JposException {
		return deviceClass.getRecLineCharsList();
	}

	/** Height of a text line on the receipt, in map mode units. */
	public synchronized int getRecLineHeight() throws JposException {
		return dotsToMapMode(deviceClass.getRecLineHeight(),
				deviceClass.recDotHeight);
	}

	/** Validates the state only; the line height is not changed. */
	public synchronized void setRecLineHeight(int height) throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capRecPresent)
			throw new JposException(106);
	}

	/** Spacing between lines on the receipt, in map mode units. */
	public synchronized int getRecLineSpacing() throws JposException {
		return dotsToMapMode(deviceClass.getRecLineSpacing(),
				deviceClass.recDotHeight);
	}

	/** Spacing between lines on the receipt, in map mode units. */
	public synchronized void setRecLineSpacing(int spacing)
			throws JposException {
		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		if (!deviceClass.capRecPresent)
			throw new JposException(106);
		deviceClass.setRecLineSpacing(mapModeToDots(spacing,
				deviceClass.recDotHeight));
	}

	/**
	 * Number of lines printed from the print station to the cutter, or to the
	 * tear bar when there is no cutter.
	 * */
	public synchronized int getRecLinesToPaperCut() throws JposException {
		if (getCapRecPapercut() == true)
			return deviceClass.getRecLinesToPaperCut();
		else
			return deviceClass.getRecLinesToTearBar();
	}

	/** Width of the print line on the receipt. */
	public synchronized int getRecLineWidth() throws JposException {
		// Returned without conversion because setMapMode already stores recLineWidth in the
		// current mode's units. The journal width is instead kept in dots and converted on read.
		return deviceClass.recLineWidth;
	}

	public synchronized boolean getRecNearEnd() throws JposException {
		return statusControl.getRecNearEnd();
	}

	/**
	 * Number of characters that may be printed per line when the printer is
	 * printing sideways.
	 * */
	public int getRecSidewaysMaxChars() throws JposException {
		return deviceClass.recLineCharsRotate90;
	}

	/**
	 * Maximum number of lines that can be printed vertically on the page when
	 * the printer is printing sideways.
	 * */
	public int getRecSidewaysMaxLines() throws JposException {
		return deviceClass.getRecLinesRotate90();
	}

	public int getRotateSpecial() throws JposException {
		return deviceClass.rotateSpecial;
	}

	/** Changing RotateSpecial is not supported. */
	public void setRotateSpecial(int station) throws JposException {
		throw new JposException(106);
	}

	public synchronized void beginInsertion(int i) throws JposException {
	}

	public synchronized void beginRemoval(int i) throws JposException {
	}

	/**
	 * Sends the paper cut command (ESC m), or queues it while a transaction is
	 * in progress. The percentage argument is ignored.
	 */
	public synchronized void cutPaper(int i) throws JposException {
		byte cut[] = { 0x1b, 0x6d };

		Object tmp = null;

		int ErrorString = 0;

		int j = 0;

		if (!claimed)
			throw new JposException(103);
		if (!deviceEnabled)
			throw new JposException(105);
		// During a transaction the cut command is only queued, so no output ID is assigned and no
		// event is queued here. The two bytes are ASCII, so the String form keeps them unchanged.
		if (nTransactionStatus == PTR_TP_TRANSACTION) {

			tmp = new String(cut);
			vTransactionVector.add(tmp);
		} else {
			if (asyncMode) {
				try {
					// A nonzero value in the low four status bits blocks the cut before anything
					// is written to the port.
					if ((jposSettings.PrinterStatus & 0xf) > 0) {
						ErrorString = 1;
						throw new JposException(106);
					}
					if (j == 0) {
						// A return of 0 from writeData counts as a failed write; 10L is passed as
						// the write timeout argument.
						if (jNativeCommonPort.writeData(cut, cut.length, 10L) == 0)
							throw new JposException(106);
						else {
							// The output ID advances only after a successful write, and that new
							// ID is queued for the output complete event.
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
				} catch (Exception exception) {
					throw new JposException(104,

							"Can not instantiate device class.", exception);
				}
			} else {
				// The synchronous path performs the same steps as the asynchronous one, including
				// queuing an output complete event.
				try {
					if ((jposSettings.PrinterStatus & 0xf) > 0) {
						ErrorString = 1;

						throw new JposException(106);
					}
					if (j == 0) {
						if (jNativeCommonPort.writeData(cut, cut.length, 10L) == 0)
							throw new JposException(106);
						else {
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
				} catch (Exception exception) {
					throw new JposException(104,

							"Can not instantiate device class.", exception);
				}
			}
		}
	}

	public synchronized void endInsertion() throws JposException {
	}

	public synchronized void endRemoval() throws JposException {
	}
}
