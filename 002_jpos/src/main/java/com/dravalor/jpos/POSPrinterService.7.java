package com.dravalor.jpos;

import java.awt.Image;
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
 * JavaPOS POS Printer service covering interface levels 1.2 through 1.8. Only the receipt station
 * is served, and the slip and journal capabilities report none.
 */
public class POSPrinterService implements POSPrinterService12,POSPrinterService13,POSPrinterService14, POSPrinterService15,  POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterConst, JposConst,JposServiceInstance, BaseService 
{
	protected StatusControl statusControl;
	protected CashStatusControl cashStatusControl;
	/**
	 * strResources supplies the claim and enable errors, and ptrResources supplies the parameter
	 * and missing-station errors. Both must be loaded before any call that fails, or looking up
	 * the message throws in place of the JposException.
	 */
	protected ResourceBundle strResources; // resource strings for error codes
	protected ResourceBundle ptrResources; // resource strings for error codes
	/**
	 * Both start null and are dereferenced without checks by the drawer and unit-conversion
	 * helpers, so they must be assigned before those run.
	 */
	private JposSettings jposSettings = null;
	private DeviceClass deviceClass = null;
	private boolean deviceEnabled;

	/**
	 * The checks run in a fixed order, so a device that is neither claimed nor enabled reports
	 * NOTCLAIMED. A null buffer is reported only when both of those hold. Nothing is reset after
	 * the checks pass.
	 */
	public synchronized void resetStatistics(String statisticsBuffer) throws JposException 
	{
		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		if (statisticsBuffer == null)
			throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Indicates if the device driver for the POS Printer can change the mapping
	 * of a character code when transmitted to the POS Printer using the
	 * <code>printNormal</code> or <code>printImmediate</code> polymorphism. For
	 * example, a space character could be translated to a different value than
	 * 0x20 for more accurate printing. Only characters in the range 0x20 to 0x7f
	 * are considered for mapping.
	 */
	public boolean getCapMapCharacterSet() throws JposException {
		return true;
	}

	/**
	 * Indicates if capMapCharacterSet is TRUE. When this property value is TRUE,
	 * character values sent to the <code>printNormal</code> or
	 * <code>printImmediate</code> polymorphism are translated to alternate values
	 * according to the mapping provided by the device service. When this property
	 * value is FALSE, the character value received by the
	 * <code>printNormal(int station, String data)</code> polymorphism and the
	 * character value received by the printImmediate polymorphism is transmitted
	 * to the POS Printer as is.
	 */

	protected boolean bMapCharacterSet;

	public boolean getMapCharacterSet() throws JposException {
		return bMapCharacterSet;
	}

	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
	}

	/**
	 * Indicates which cartridge sensors are available, as a bitwise OR of the
	 * following flags:
	 * <ul>
	 * <li>PTR_CART_REMOVED = Can detect removed
	 * <li>PTR_CART_EMPTY = Can detect empty
	 * <li>PTR_CART_NOT_EMPTY = Can detect not empty
	 * <li>PTR_CART_NOT_READY = Cannot know until use
	 * </ul>
	 * Valid only for printers where capRecPresent is <B>true</B>.
	 */
	public int getCapRecCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the POS Printer supports, as a bitwise
	 * OR of the following flags:
	 */
	public int getCapRecColor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the state of the cartridge sensors. This property will return only
	 * the states supported by the Printer. If it is PTR_CART_NOT_READY and one or
	 * more of the states are not supported, then those states have not been
	 * detected.
	 */
	public int getRecCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the cartridge currently selected for printing.
	 */
	public int getRecCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * PTR_COLOR_PRIMARY is the only accepted value, and accepting it stores nothing.
	 */
	public void setRecCurrentCartridge(int recCurrentCartridge) throws JposException {
		if (recCurrentCartridge != PTR_COLOR_PRIMARY) {
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
	}

	/**
	 * Indicates rotation values supported by the Receipt station in addition to
	 * the normal value.
	 */
	public String getRecBitmapRotationList() throws JposException {
		return " ";
	}

	/**
	 * Indicates if one or more slip stations exists and is currently present.
	 */
	public boolean getCapSlpPresent() throws JposException {
		// With no slip station, the slip setters and getSlpLineChars throw JPOS_E_ILLEGAL with
		// NoStation. The other slip getters return zero, false or an empty string instead of
		// failing.
		return false;
	}

	/**
	 * Indicates if this device can print in any of the allowed character
	 * rotations.
	 */
	public boolean getCapSlpLeft90() throws JposException {
		return false;
	}

	public boolean getCapSlpRight90() throws JposException {
		return false;
	}

	public boolean getCapSlpRotate180() throws JposException {
		return false;
	}

	/**
	 * Indicates whether printing bar codes is supported on the Slip station.
	 */
	public boolean getCapSlpBarCode() throws JposException {
		return false;
	}

	/**
	 * Indicates if bitmaps can be imprinted at the Slip station.
	 */
	public boolean getCapSlpBitmap() throws JposException {
		return false;
	}

	/**
	 * Indicates if device can switch between black and another color to provide
	 * printing in two colors.
	 */
	public boolean getCapSlp2Color() throws JposException {
		return false;
	}

	/**
	 * Indicates if device can print bold characters at the Slip station.
	 */
	public boolean getCapSlpBold() throws JposException {
		return false;
	}

	/**
	 * Indicates if the device can print double-high characters at the Slip
	 * station.
	 */
	public boolean getCapSlpDhigh() throws JposException {
		return false;
	}

	/**
	 * Indicates whether it is possible for the device to print double-wide
	 * characters at the Slip station.
	 */
	public boolean getCapSlpDwide() throws JposException {
		return false;
	}

	/**
	 * Indicates whether it is possible for the device to print double-high,
	 * double-wide characters at the Slip station.
	 */
	public boolean getCapSlpDwideDhigh() throws JposException {
		return false;
	}

	/**
	 * Indicates whether an empty sensor is available for the Slip station. This
	 * property is not valid if capSlpPresent is <B>false</B>.
	 */
	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	/**
	 * Indicates if the printer has both form and slip feeders.
	 */
	public boolean getCapSlpFullslip() throws JposException {
		return false;
	}

	/**
	 * Indicates whether the device can print italic characters at the Slip
	 * station.
	 */
	public boolean getCapSlpItalic() throws JposException {
		return false;
	}

	/**
	 * Indicates whether a near-end sensor is available for the Slip station. This
	 * property is not valid if capSlpPresent is <B>false</B>.
	 */
	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	/**
	 * Indicates if the device can print underlined characters at the Slip station.
	 */
	public boolean getCapSlpUnderline() throws JposException {
		return false;
	}

	/**
	 * Indicates rotation values supported by the Slip station, in addition to the
	 * normal value.
	 */
	public String getSlpBarCodeRotationList() throws JposException {
		return "";
	}

	/**
	 * Indicates if the Slip station is out of paper.
	 */
	public boolean getSlpEmpty() throws JposException {
		return false;
	}

	/**
	 * Indicates if the next line of characters printed at the Slip station should
	 * be high quality. Possible values are <B>true</B> and <B>false</B>. The
	 * default value for this property is <B>false</B>.
	 */
	public boolean getSlpLetterQuality() throws JposException {
		return false;
	}

	/**
	 * Indicates the number of characters per line printed at the Slip station. It
	 * must be one of the values listed in the slpLineCharsList property.
	 */
	public int getSlpLineChars() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the number of characters per line for each of the character sizes
	 * printable at the Slip station. Printing is done in the largest possible
	 * size. The characters per line for each size is separated by commas, and the
	 * characters per line corresponds to the value of character width multiplier
	 * times the value of slpLineChars. If the printer supports ESC | n times lcL
	 * printing (listed under the printMode property), then values separated by
	 * commas must be listed for the number of characters per line corresponding to
	 * n times lcL. For example, if one printer has normal printing along with
	 * double-wide and quadruple-wide printing, it could have a string that appears
	 * as any of the following: 40,20,10 80,40,30 80,40,20 While a printer with
	 * double-wide, quadruple-wide, and quint -wide printing could have: 50,24,20
	 * or 40,20,16 The order that the values is listed corresponds to the sequence
	 * of increasing character widths.
	 */
	public String getSlpLineCharsList() throws JposException {
		return "";
	}

	/**
	 * Indicates the height, in print lines, of the characters printed at the Slip
	 * station. A value of 1 represents standard height. Only the values 1 and 2
	 * are valid.
	 */
	public int getSlpLineHeight() throws JposException {
		return 0;
	}

	/**
	 * Indicates the distance, in micrometers, from one print line to the next for
	 * the Slip station.
	 */
	public int getSlpLineSpacing() throws JposException {
		return 0;
	}

	/**
	 * Indicates the width of the slip print area, in micrometers.
	 * 
	 */
	public int getSlpLineWidth() throws JposException {
		return 0;
	}

	/**
	 * Indicates the number of lines that can be printed before printing stops when
	 * a Slip station near-end sensor is signaled. Valid only for printer that have
	 * both a Slip station and a near-end sensor. Not valid for printers where the
	 * slpEmpty property is TRUE.
	 */
	public int getSlpLinesNearEndToEnd() throws JposException {
		return 0;
	}

	/**
	 * Indicates the maximum number of print lines that can be printed on the page
	 * of the Slip station.
	 */
	public int getSlpMaxLines() throws JposException {
		return 0;
	}

	/**
	 * Indicates if a paper is at the Slip station is in the paper near-end
	 * condition.
	 */
	public boolean getSlpNearEnd() throws JposException {
		return false;
	}

	/**
	 * Indicates the maximum number of print columns based on series of
	 * transmissions in a sideways print environment at the Slip station.
	 */
	public int getSlpSidewaysMaxChars() throws JposException {
		return 0;
	}

	/**
	 * Indicates the maximum number of print lines based on series of transmissions
	 * in a sideways print environment at the Slip station.
	 */
	public int getSlpSidewaysMaxLines() throws JposException {
		return 0;
	}

	/**
	 * Specifies and enables high quality printing of the next line at the Slip
	 * station.
	 */
	public void setSlpLetterQuality(boolean slpLetterQuality) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the number of characters per print line at the Slip station.
	 */
	public void setSlpLineChars(int slpLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the height, in print lines, of the characters printed at the Slip
	 * station.
	 */
	public void setSlpLineHeight(int slpLineHeight) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Sets the line spacing, in micrometers, for the Slip station.
	 */
	public void setSlpLineSpacing(int slpLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public boolean getCapSlpBothSidesPrint() throws JposException {
		return false;
	}

	/**
	 * Indicates which slip cartridge sensors are available, as a bitwise OR of the
	 * following flags:
	 */
	public int getCapSlpCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the slip station supports, as a bitwise
	 * OR of the following flags:
	 */
	public int getCapSlpColor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the state of the ink ribbon.
	 */
	public int getSlpCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the ink ribbon currently selected for printing.
	 */
	public int getSlpCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * Selects the ink ribbon cartridge to be used for printing.
	 */
	public void setSlpCurrentCartridge(int slpCurrentCartridge) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the current print side. This will be PTR_PS_NONE if one of the
	 * following conditions is TRUE:
	 * <ul>
	 * <li>Is not in paper handling mode
	 * <li>A print side has not been specified because of a cancel event during
	 * pcNEED_SLIP state
	 * <li>Both sides are scanned in, but the application did not specify which
	 * side to print to
	 * </ul>
	 */
	public int getSlpPrintSide() throws JposException {
		return 0;
	}

	/**
	 * Indicates rotation values supported by the Slip station, in addition to the
	 * normal value.
	 */
	public String getSlpBitmapRotationList() throws JposException {
		return "";
	}

	/**
	 * Indicates which journal station cartridge sensors are available, as a
	 * bitwise OR of the following flags:
	 */
	public int getCapJrnCartridgeSensor() throws JposException {
		return 0;
	}

	/**
	 * Indicates the type of color printing the journal station supports, as a
	 * bitwise OR of the following flags:
	 */
	public int getCapJrnColor() throws JposException {
		return 0;
	}

	/**
	 * When a sensor state changes, this property indicates the ink ribbon sensor
	 * that caused the pdrCartridgeNotify event.
	 */
	public int getCartridgeNotify() throws JposException {
		return 0;
	}

	/**
	 * Specifies whether the ink cartridge removal sensor (if available) should
	 * been active or inactive.
	 */
	public void setCartridgeNotify(int cartridgeNotify) throws JposException {
		// Rejected for every value, like the journal cartridge setter below.
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Indicates the state of the ink ribbon.
	 */
	public int getJrnCartridgeState() throws JposException {
		return 0;
	}

	/**
	 * Indicates the ink ribbon currently selected for printing.
	 */
	public int getJrnCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * Selects the ink ribbon cartridge to be used for printing.
	 */
	public void setJrnCurrentCartridge(int jrnCurrentCartridge) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	/**
	 * Initiates a print side (page) change from PTR_PS_SLIP to either PTR_PS_BOTH
	 * or PTR_PS_OPPOSITE_SIDE.
	 * 
	 */
	public void changePrintSide(int side) throws JposException {
		// Print side changes need a slip station, so every side value is rejected.
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	}

	/**
	 * Indicates the size and type of mark-sense feedable forms the Receipt station
	 * supports, as a bitwise OR of the following flags:
	 */
	public int getCapRecMarkFeed() throws JposException {
		return 0; // No support
	}

	/**
	 * Feeds a mark-sense form of the specified type to the Receipt station.
	 */
	public synchronized void markFeed(int type) throws JposException {
		// Fails for every type, which matches getCapRecMarkFeed reporting no mark-feed support.
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoMarkFeed"));
	}

	// //// PRIVATE Function

	private int mapModeToDots(int y, double shrink) {
		double dblRet = 0;
		int iRet = 0;
		switch (deviceClass.mapMode) {
		case PTR_MM_TWIPS:
			dblRet = y * 0.017638888888888888; // 25.4 mm / 1440 twips
			iRet = (int) (dblRet / shrink);
			break;
		case PTR_MM_ENGLISH:
			dblRet = y * 0.0254; // 0.001 inch in mm
			iRet = (int) (dblRet / shrink);
			break;
		case PTR_MM_METRIC:
			dblRet = y / 100.0; // 0.01 mm in mm
			iRet = (int) (dblRet / shrink);
			break;
		// In dot map mode, or any mode not listed, y is already in dots and shrink is not applied.
		default:
			iRet = (int) (y);
			break;
		}
		return iRet;
	}

	/**
	 * Reverse of mapModeToDots. The factors below treat y times inch as millimetres and scale that
	 * to map units. Example: 8 times 0.125 is 1 mm, which gives 56 twips (from 56.69), 39
	 * thousandths of an inch or 100 hundredths of a millimetre. Results truncate toward zero.
	 */
	private int dotsToMapMode(int y, double inch) {
		double dblRet = 0;
		int iRet = 0;
		switch (deviceClass.mapMode) {
		// 56.69... is 1440 / 25.4, the number of twips in a millimetre.
		case PTR_MM_TWIPS:
			dblRet = y * inch * 56.69291338582678;
			iRet = (int) (y * inch * 56.69291338582678);
			break;
		// 39.37... is 1000 / 25.4, the number of thousandths of an inch in a millimetre.
		case PTR_MM_ENGLISH:
			dblRet = y * inch * 39.37007874015748;
			iRet = (int) (dblRet);
			break;
		// There are 100 hundredths of a millimetre in a millimetre.
		case PTR_MM_METRIC:
			dblRet = y * inch * 100;
			iRet = (int) (dblRet);
			break;
		default:
			iRet = (int) (y);
			break;
		}
		return iRet;
	}

	/**
	 * Only code page 874 is rewritten. For any other characterSet the same array comes back, not a
	 * copy.
	 */
	protected byte[] characterSetPreprocess(int nSize, byte pData[]) {
		switch (deviceClass.characterSet) {
		case 874:
			return characterSet874Preprocess(pData);
		default:
			return pData;
		}
	}

	protected byte[] characterSet874Preprocess(byte pData[]) {
		byte[] pRet = new byte[2];
		return pRet;
	}

	protected boolean getCapStatus() throws JposException {
		return deviceClass.capDrawerStatus;
	}

	/**
	 * Only a DrawerStatus of 1 counts as open; every other value reports closed.
	 */
	protected synchronized boolean getDrawerOpened() throws JposException {
		boolean result = true;

		if (jposSettings.DrawerStatus == 1)
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * SequenceIndex picks which object records the open request. Sequences 2 and 3 request the
	 * open only when the drawer status they read is 0, while sequences 1 and 4 set it
	 * unconditionally. Any other index does nothing and raises no error. All drawer methods
	 * synchronize on the service, so an open and a close cannot interleave.
	 */
	protected synchronized void openDrawer() throws JposException {
		char[] c = { 0x1b, 'p', '0', 'd', 0xC8 };
		int status = 0;

		switch (jposSettings.SequenceIndex) {
		case 0x01:
			statusControl.setDrawerOpened(true);
			break;
		case 0x02:
			status = cashStatusControl.getDrawerStatus();
			if (status == 0) {
				cashStatusControl.setDrawerOpened(true);
			}
			break;
		case 0x03:
			status = jposSettings.getDrawerStatus();
			if (status == 0) {
				jposSettings.OpenDrawer = true;
			}
			break;
		case 0x04:
			cashStatusControl.setDrawerOpened(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes openDrawer for the same SequenceIndex by clearing the opened flag on the matching
	 * object. The enabled check comes first, so a disabled device leaves drawer state untouched.
	 * Unknown indexes are ignored.
	 */
	protected synchronized void waitForDrawerClose() throws JposException {
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		switch (jposSettings.SequenceIndex) {
		case 0x01:
			statusControl.setDrawerOpened(false);
			break;
		case 0x02:
			cashStatusControl.setDrawerOpened(false);
			break;
		case 0x03:
			jposSettings.OpenDrawer = false;
			break;
		case 0x04:
			cashStatusControl.setDrawerOpened(false);
			break;
		default:
			break;
		}
	}

	private synchronized Image getImageFromFile(String fileName) throws JposException {
		return null;
	}
}
