/*
 * Collects the parameter letters, command prefixes and numeric levels that ZPL label commands
 * take, so callers pass named constants instead of raw literals. Char constants are single
 * parameter letters, String constants are whole barcode command prefixes, and int constants are
 * plain numbers; nothing here builds or sends a command. Several letters repeat across groups
 * ('N', 'B', 'R'), so a constant's meaning depends on which command receives it.
 */
package com.dravalor.jpos.command;

/**
 * ZPL Constant Interface : to use when using ZPLPrinter Class
 * 
 */
public interface ZPLConst {
	// ^FW command
	public static final char ROTATION_0 = 'N';
	public static final char ROTATION_90 = 'R';
	public static final char ROTATION_180 = 'I';
	public static final char ROTATION_270 = 'B';

	// ^XZ command
	public static final char SENSE_CONTINUOUS = 'N';
	public static final char SENSE_GAP = 'Y';
	public static final char SENSE_WEB = 'W';
	public static final char SENSE_BLACKMARK = 'M';

	// ^A command
	public static final char FONT_A = 'A';
	public static final char FONT_B = 'B';
	public static final char FONT_C = 'C';
	public static final char FONT_D = 'D';
	public static final char FONT_E = 'E';
	public static final char FONT_F = 'F';
	public static final char FONT_G = 'G';
	public static final char FONT_H = 'H';

	// BarCode Command
	public static final String BARCODE_Code11 = "^B1";
	/**
	 * Each value already carries the leading caret, so it is written as the start of a barcode
	 * command; prefixing another caret would form an unknown command.
	 */
	public static final String BARCODE_Interleaved_2OF5 = "^B2";
	public static final String BARCODE_Code39 = "^B3";
	public static final String BARCODE_Code49 = "^B4";
	public static final String BARCODE_PlanetCode = "^B5";
	public static final String BARCODE_PDF417 = "^B7";
	public static final String BARCODE_EAN8 = "^B8";
	public static final String BARCODE_UPCE = "^B9";
	public static final String BARCODE_Code93 = "^BA";
	public static final String BARCODE_CODABLOCK = "^BB";
	public static final String BARCODE_Code128 = "^BC";
	public static final String BARCODE_UPSMAXICODE = "^BD";
	public static final String BARCODE_EAN13 = "^BE";
	public static final String BARCODE_MicroPDF417 = "^BF";
	public static final String BARCODE_Industrial_2OF5 = "^BI";
	public static final String BARCODE_Standard_2OF5 = "^BJ";
	public static final String BARCODE_Codabar = "^BK";
	public static final String BARCODE_LOGMARS = "^BL";
	public static final String BARCODE_MSI = "^BM";
	public static final String BARCODE_Aztec = "^BO";
	public static final String BARCODE_Plessey = "^BP";
	public static final String BARCODE_QRCode = "^BQ";
	public static final String BARCODE_RSS = "^BR";
	public static final String BARCODE_UPCEANEXT = "^BS";
	public static final String BARCODE_TLC39 = "^BT";
	public static final String BARCODE_UPCA = "^BU";
	public static final String BARCODE_DataMatrix = "^BX";
	public static final String BARCODE_POSTNET = "^BZ";

	// QR CODE Error Correction Level
	public static final char QRCODE_ECL_H = 'H';
	/**
	 * Listed from strongest to weakest correction; under the QR standard, H recovers about 30% of
	 * damaged codewords, Q about 25%, M about 15% and L about 7%.
	 */
	public static final char QRCODE_ECL_Q = 'Q';
	public static final char QRCODE_ECL_M = 'M';
	public static final char QRCODE_ECL_L = 'L';

	// Data Matrix Command
	public static final int DM_QUALITY_0 = 0;
	/**
	 * Numeric rather than letters because the Data Matrix quality parameter is a number; 200
	 * selects the ECC 200 scheme.
	 */
	public static final int DM_QUALITY_50 = 50;
	public static final int DM_QUALITY_80 = 80;
	public static final int DM_QUALITY_100 = 100;
	public static final int DM_QUALITY_140 = 140;
	public static final int DM_QUALITY_200 = 200;

	// Diagonal Command Color
	public static final char LINE_COLOR_W = 'W';
	/**
	 * W and B choose a white or black line; R and L below choose the direction a diagonal leans.
	 */
	public static final char LINE_COLOR_B = 'B';
	// Diagonal Command Direction
	public static final char DIAGONAL_R = 'R';
	public static final char DIAGONAL_L = 'L';
}
