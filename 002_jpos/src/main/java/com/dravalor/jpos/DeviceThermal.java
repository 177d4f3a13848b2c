/*
 * Configures a second receipt printer model in the same way, assigning capability flags and
 * defaults to inherited DeviceClass fields. Unlike the dot model, it enables bar codes, accepts
 * code page 949, and starts at 42 characters over 512 dots. Its setRecLineChars stores any value
 * and recomputes the line width from it.
 */
package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;

public class DeviceThermal extends DeviceClass {
	public DeviceThermal(boolean roll, boolean slip) {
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
		capRecBarCode = true;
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
		characterSetCP = "Cp" + characterSet;
		// Must list the same numbers as the case labels in setCharacterSet, including 949, which
		// the dot model lacks.
		characterSetList = "437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,949,998,999,1001,1250,1251,1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848";

		// Receipt Printer Default values
		recLineChars = 42;
		recLineCharsList = "33,40,42,56";
		recLineHeight = 24;
		recLineSpacing = 30;
		recLineWidth = 512;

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
		case 949:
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
			this.characterSet = characterSet;
			characterSetCP = "Cp" + characterSet;
			break;
		default:
			// An unlisted code page throws before either field is assigned, so characterSet and
			// characterSetCP stay consistent with each other.
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
	}

	protected void setRecLineChars(int recLineChars) throws JposException {
		// The value is not checked against recLineCharsList, and the width is derived at 12 dots
		// per character. So 56 gives 672 and 42 gives 504, not the 512 set in the constructor;
		// zero or negative input yields a zero or negative width.
		this.recLineChars = recLineChars;
		this.recLineWidth = recLineChars * 12;
	}

	protected void setRecLineSpacing(int recLineSpacing) throws JposException {
		this.recLineSpacing = recLineSpacing;
	}
}
