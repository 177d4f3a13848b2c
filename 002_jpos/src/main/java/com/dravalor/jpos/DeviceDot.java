/*
 * Configures one receipt printer model by assigning capability flags and default values to fields
 * inherited from DeviceClass in its constructor, then overrides three setters. setCharacterSet
 * accepts only the code pages named in characterSetList, setRecLineChars snaps any request onto
 * the widths in recLineCharsList, and setRecLineSpacing stores its argument as given.
 */
package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;

public class DeviceDot extends DeviceClass {
	public DeviceDot(boolean roll, boolean slip) {
		super(roll, slip);

		// Specific Capablities
		recDotHeight = 0.141;
		recDotWidth = 0.141;

		capSerialPort = true;
		capParallelPort = true;
		capUSBPort = true;
		capEthernetPort = true;

		capASBStatus = true;
		capNSBStatus = true;

		capEnqStatus = true;
		capEotStatus = true;
		capEscStatus = true;

		capHdwrResetDevice = true;

		hdwrResetDelay = 2000;

		capDrawerStatus = true;
		capCharacterSet = PTR_CCS_ASCII;

		capCoverSensor = true;

		capRecPresent = true;
		capRecBarCode = false;
		capRecBitmap = true;
		capRecRaster = true;
		capLogoStore = true;

		capRecBold = true;
		capRecDhigh = true;
		capRecDwide = true;
		capRecDwideDhigh = true;

		capRecEmptySensor = true;
		capRecNearEndSensor = true;

		capRecRotate180 = true;
		capRecUnderline = true;

		capRecPapercut = true;

		// Default Values
		characterSet = 437;
		// characterSetCP is derived from characterSet, here giving "Cp437"; setCharacterSet
		// rebuilds it the same way, so the two fields must always change together.
		characterSetCP = "Cp" + characterSet;
		// This list and the case labels in setCharacterSet must hold the same numbers, or a code
		// page that is listed here would be rejected with JPOS_E_ILLEGAL.
		characterSetList = "437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,998,999,1001,1250,1251,1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848";

		// Receipt Printer Default values
		recLineChars = 33;
		recLineCharsList = "33,35,40,42";
		recLineHeight = 24;
		recLineSpacing = 30;
		// 396 equals the default 33 characters times 12 dots.
		recLineWidth = 396;

		recDotsToPaperCut = 120;
		recDotsToTearBar = 168;

		// Barcode rotation list
		recBarCodeRotationList = "0";

		capMatchFirmware = true;
		capMemorySwitchSetting = true;
	}

	protected void setCharacterSet(int characterSet) throws JposException {
		switch (characterSet) {
		case 437:
		case 737:
		case 772:
		case 774:
		case 851:
		case 852:
		case 855:
		case 857:
		case 858:
		case 860:
		case 861:
		case 862:
		case 863:
		case 864:
		case 865:
		case 866:
		case 869:
		case 874:
		case 928:
		case 932:
		case 998:
		case 999:
		case 1001:
		case 1250:
		case 1251:
		case 1252:
		case 2001:
		case 3001:
		case 3002:
		case 3011:
		case 3012:
		case 3021:
		case 3041:
		case 3840:
		case 3841:
		case 3843:
		case 3844:
		case 3845:
		case 3846:
		case 3847:
		case 3848:
			// Only accepted values reach this point; any other value throws in the default branch
			// before either field is assigned.
			this.characterSet = characterSet;
			characterSetCP = "Cp" + characterSet;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
	}

	protected void setRecLineChars(int recLineChars) throws JposException {
		// Rounds the request onto the supported widths: up to 34 gives 33, 35 to 39 gives 35, 40
		// gives 40, and 41 or more gives 42. For example, 38 becomes 35, 100 becomes 42, and zero
		// or a negative value becomes 33. recLineWidth keeps its constructor value whatever is
		// chosen.
		if (recLineChars <= 34) {
			this.recLineChars = 33;
		} else if (recLineChars <= 39) {
			this.recLineChars = 35;
		} else if (recLineChars <= 40) {
			this.recLineChars = 40;
		} else if (recLineChars < 41) {
			this.recLineChars = 48;
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		} else {
			this.recLineChars = 42;
		}
	}

	protected void setRecLineSpacing(int recLineSpacing) throws JposException {
		this.recLineSpacing = recLineSpacing;
	}
}
