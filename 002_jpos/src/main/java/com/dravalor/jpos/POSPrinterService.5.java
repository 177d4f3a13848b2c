package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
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
 * JavaPOS POSPrinter service covering the 1.2 to 1.8 service interfaces. It writes receipt data
 * through jNativeCommonPort, or queues it while a transaction is open.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterConst, JposConst, JposServiceInstance, BaseService {
	protected EventControl eventControl;

	protected JNativeCommonPort jNativeCommonPort;

	/**
	 * Holds byte arrays in the order they are queued while nTransactionStatus is 11. Each entry is
	 * either setup bytes, text or a command.
	 */
	protected Vector vTransactionVector;

	protected int inputDatasize;
	protected byte[] parseOutput;

	private JposSettings jposSettings;
	private DeviceClass deviceClass = null;
	private boolean claimed;
	private boolean deviceEnabled;
	protected int nTransactionStatus;
	protected boolean asyncMode;

	protected ParseData parseData;

	/**
	 * Prints data after a line setup built from RecLineChars, MapMode and the stored line spacing.
	 * The device must be claimed and enabled. Text with escapes is split into text, setup and
	 * command pieces. Text with a bitmap tag is sent with the tag replaced.
	 */
	public synchronized void printNormal(int station, String data)
			throws JposException {
		// Line setup: ESC E 0, ESC - 0, ESC ! n, GS B 0 / ESC r 0, ESC a 0 (ESC 3 n follows at offset 15)
		byte[] recLineChars42 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x46, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars56 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x47, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars33 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x46, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30 };
		byte[] recLineChars40 = { 0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21,
				0x47, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30 };

		// GS ! n character sizes for the |2C, |3C and |4C escapes
		byte[] bitmapSetSize2Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x10 };
		byte[] bitmapSetSize3Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x01 };
		byte[] bitmapSetSize4Cmd = { 0x1B, 0x21, 0x47, 0x1D, 0x21, 0x11 };

		// 18 bytes: the 15-byte line setup followed by the 3-byte ESC 3 n written at offset 15.
		byte[] recLineHex = new byte[18];
		byte[] bitmapSize2Cmd = new byte[6];
		byte[] bitmapSize3Cmd = new byte[6];
		byte[] bitmapSize4Cmd = new byte[6];

		String buffer1;

		byte[] buffer_byte;

		double recLineSpacingData = 1;

		int nRet = 0;

		// 1. Device available validation
		if (!claimed) {
			JposException je = new JposException(JPOS_E_NOTCLAIMED);
			throw je;
		} else if (!deviceEnabled) {
			JposException je = new JposException(JPOS_E_DISABLED);
			throw je;
		}

		// LineSize 세팅
		switch (getRecLineChars()) {
		case 33:
			System.arraycopy(recLineChars33, 0, recLineHex, 0,
					recLineChars33.length);
			break;

		case 40:
			System.arraycopy(recLineChars40, 0, recLineHex, 0,
					recLineChars40.length);
			break;

		case 42:
			System.arraycopy(recLineChars42, 0, recLineHex, 0,
					recLineChars42.length);
			break;

		case 56:
			System.arraycopy(recLineChars56, 0, recLineHex, 0,
					recLineChars56.length);
			break;

		// Other line widths leave bytes 0 to 14 at zero. The full 18 bytes, including those zeros,
		// are still sent or queued.
		default:
			break;
		}

		// Set LineSpacing
		if (getMapMode() == 1) {
			recLineSpacingData = deviceClass.recLineSpacing;
		} else if (getMapMode() == 2) {
			// For example, 1440 twips = 1 inch = 25.4 mm, which is about 180.1 units of 0.141 mm.
			recLineSpacingData = deviceClass.recLineSpacing / 1440.0 * 25.4 / 0.141;
		} else if (getMapMode() == 3) {
			recLineSpacingData = deviceClass.recLineSpacing * 0.0254 / 0.141;
		} else if (getMapMode() == 4) {
			recLineSpacingData = deviceClass.recLineSpacing * 0.01 / 0.141;
		}

		// Thermal ignores MapMode and doubles the raw value, so 30 becomes 60. Other classes round
		// x / 3.333 and add 16. For example, 30 dots gives 9 + 16 = 25, and 1440 twips (about
		// 180.1 units) gives 54 + 16 = 70.
		if (jposSettings.getDeviceClassName().equals("Thermal"))
			recLineSpacingData = deviceClass.recLineSpacing * 2;
		else
			recLineSpacingData = (long) ((recLineSpacingData) / 3.333 + 0.5) + 16;

		// The ESC 3 operand must fit in one byte. Non-thermal results are at least 16 for
		// non-negative input, so only a thermal spacing of 0 reaches the raise to 1.
		if (recLineSpacingData > 0xFF)
			recLineSpacingData = 0xFF;
		else if (recLineSpacingData == 0)
			recLineSpacingData = 1;

		byte[] byteLineSpc = { 0x1B, 0x33 , (byte)recLineSpacingData };

		// This must come after the width switch, which only fills bytes 0 to 14.
		System.arraycopy(byteLineSpc, 0, recLineHex, 15, byteLineSpc.length);

		// 2. inputDatasize 설정 for output data
		inputDatasize = data.length();

		parseOutput = new byte[data.length()];

		byte[] buffer_en;
		try {
			// Character set 998 always encodes as Cp1252. Any other value uses the device code
			// page. An unsupported code page ends the call with JPOS_E_NOSERVICE.
			if (deviceClass.getCharacterSet() == 998)
				buffer_en = data.getBytes("Cp1252");
			else
				buffer_en = data.getBytes(deviceClass.getCP());

		} catch (Exception e) {
			JposException je = new JposException(JPOS_E_NOSERVICE,
					"Can not instantiate device class.", e);
			throw je;
		}

		// Text containing either bitmap tag takes the image path below. Only text without tags is
		// checked for escapes.
		if (data.indexOf(jposSettings.SetBitmapStr1) == -1
				&& data.indexOf(jposSettings.SetBitmapStr2) == -1) {
			if (data.indexOf(jposSettings.EscCommandStr) != -1) {
				// The flag is kept across all escapes of this call
				boolean bIsDoubleHeight = false;

				boolean bLoop = true;

				int nOrigin = 0;

				// 11 is the JavaPOS PTR_TP_TRANSACTION value. Output is only appended to
				// vTransactionVector, nothing is written to the port, and the output ID is not
				// changed.
				if (nTransactionStatus == 11) {
					byte[] recLineBytes;
					try {
						// The setup bytes are queued once before any text and again after every
						// line feed, so each new line starts with the same width and spacing.
						buffer1 = new String(recLineHex);

						if (deviceClass.getCharacterSet() == 998)
							recLineBytes = buffer1.getBytes("Cp1252");
						else
							recLineBytes = buffer1.getBytes(deviceClass
									.getCP());

						vTransactionVector.add(recLineBytes);

					} catch (Exception e) {
						JposException je = new JposException(
								JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

					int index = data.indexOf(jposSettings.EscCommandStr);

					// An escape at position 0 means there is no leading text. index is never -1
					// here because data was checked to contain the escape.
					if (index != 0) {
						try {
							int i = 0;
							int nPos = 0;
							String temp1;

							String temp = data.substring(nOrigin, index);

							int nTemp = temp.length();

							// Each chunk ends with and includes its line feed. For example,
							// "ab\ncd" gives "ab\n", then the setup, then "cd".
							for (i = 0; i < nTemp; i++) {
								switch (0xFF & temp.charAt(i)) {
								// Line feed: the line setup is repeated after each line
								case 0x0A:

									temp1 = temp.substring(nPos, i + 1);

									if (deviceClass.getCharacterSet() == 998)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									vTransactionVector.add(buffer_byte);
									vTransactionVector.add(recLineBytes);

									nPos = i + 1;

									break;

								}
							}

							// After the loop i equals nTemp, so this takes the tail that has no
							// line feed. No setup follows it.
							if (nPos != nTemp) {
								temp1 = temp.substring(nPos, i);

								if (deviceClass.getCharacterSet() == 998)
									buffer_byte = temp1.getBytes("Cp1252");
								else
									buffer_byte = temp1.getBytes(deviceClass
											.getCP());

								vTransactionVector.add(buffer_byte);

							}

						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;

						}
					}

					// The search restarts one char after the current escape so the same escape is
					// not found again.
					int nSearch = index + 1;

					// commandStr is allocated once per call and not cleared between escapes. All 5
					// bytes are converted and sent after each escape that goes through parseData.
					byte[] commandStr = new byte[5];

					while (bLoop) {

						int nextIndex = data.indexOf(jposSettings.EscCommandStr,
								nSearch);

						// The last escape's trailing text runs to the end of data, and this pass
						// ends the loop.
						if (nextIndex == -1) {
							bLoop = false;

							nextIndex = data.length();
						}

						// Parser state is reset for each escape. bIsDoubleHeight is not reset and
						// carries over to later escapes.
						int state = 0;
						byte escCommand = 0;
						byte nFlag1 = 0;
						byte nFlag2 = 0;

						int nNumber = 0;
						int parin = 0;
						int nCommand = 0;

						// Parsing starts two chars after the escape character, past the '|' tested
						// next. If data ends right after an escape character, charAt(index + 1)
						// throws.
						int locBuffer = index + 2;

						if ((0xFF & data.charAt(index + 1)) == '|') {

							// Only at 56 chars per line are the nC size escapes turned into
							// commands here. At other widths they go to parseData like any other
							// escape.
							if (getRecLineChars() == 56) {
								boolean modeEscCommand = false;

								// Escape grammar, read up to the first upper-case letter. '!' sets
								// double height, digits build nNumber and set parin, and the first
								// lower-case letter goes to nFlag1. Any later lower-case letter
								// overwrites nFlag2, and other characters are skipped. If no
								// upper-case letter comes before the end of data, charAt throws
								// StringIndexOutOfBoundsException, which no catch here wraps.
								while (state != 3) {
									byte ch = (byte) data.charAt(locBuffer);
									locBuffer++;

									if (ch == '!') {
										bIsDoubleHeight = true;
										continue;
									}

									// number for height or width
									if (ch >= '0' && ch <= '9') {
										parin = 1;

										nNumber = 10 * nNumber + (ch - '0');

										// A number followed directly by 'C' is a size escape,
										// checked after every digit. "|2C" sends GS ! 0x10, "|3C"
										// sends GS ! 0x01 and "|4C" sends GS ! 0x11. "|12C" only
										// matches at nNumber 12, reaches default and sends
										// nothing.
										if ((0xFF & data.charAt(locBuffer)) == 'C') {

											switch (nNumber) {

											case 2:
												try {
													System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

													buffer1 = new String(bitmapSize2Cmd);

													if (deviceClass.getCharacterSet() == 998)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											case 3:
												try {
													System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

													buffer1 = new String(bitmapSize3Cmd);

													if (deviceClass.getCharacterSet() == 998)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											case 4:
												try {
													System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

													buffer1 = new String(bitmapSize4Cmd);

													if (deviceClass.getCharacterSet() == 998)
														buffer_byte = buffer1.getBytes("Cp1252");
													else
														buffer_byte = buffer1.getBytes(deviceClass.getCP());

													vTransactionVector.add(buffer_byte);

												} catch (Exception e) {
													JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
													throw je;
												}

												break;

											default:

												break;
											}

											// Set for every nC escape, even an unmatched size, so
											// parseData never sees that escape in 56-char mode.
											modeEscCommand = true;
										}
										continue;
									}

									// lower char
									if (ch >= 'a' && ch <= 'z') {
										if (state == 0) {
											nFlag1 = ch;
											state = 1;
										} else {
											nFlag2 = ch;
											state = 2;
										}
										continue;
									}

									// upper char ends the escape
									if (ch >= 'A' && ch <= 'Z') {
										escCommand = ch;
										state = 3;
									}
								}

								if (!modeEscCommand) {
									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

							} else {

								while (state != 3) {
									byte ch = (byte) data.charAt(locBuffer);
									locBuffer++;

									if (ch == '!') {
										bIsDoubleHeight = true;
										continue;
									}

									// number for height or width
									if (ch >= '0' && ch <= '9') {
										parin = 1;
										nNumber = 10 * nNumber + (ch - '0');
										continue;
									}

									// lower char
									if (ch >= 'a' && ch <= 'z') {
										if (state == 0) {
											nFlag1 = ch;
											state = 1;
										} else {
											nFlag2 = ch;
											state = 2;
										}
										continue;
									}

									// upper char ends the escape
									if (ch >= 'A' && ch <= 'Z') {
										escCommand = ch;
										state = 3;
									}
								}

								parseData.CheckCommandAndGetPrinterCommand(
										escCommand, nFlag1, nFlag2, parin,
										bIsDoubleHeight, commandStr, nCommand,
										parin, nNumber);

								try {

									buffer1 = new String(commandStr);

									if (deviceClass.getCharacterSet() == 998)
										buffer_byte = buffer1.getBytes("Cp1252");
									else
										buffer_byte = buffer1.getBytes(deviceClass.getCP());

									vTransactionVector.add(buffer_byte);
								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;
								}

							}

							// The text between the end of this escape and the next escape is sent
							// the same way, with the setup after each line feed. It is skipped
							// when empty.
							if (locBuffer != nextIndex) {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									String temp = data.substring(locBuffer,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											vTransactionVector.add(buffer_byte);

											vTransactionVector.add(recLineBytes);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}
							}

						}

						else {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								// When the escape character is not followed by '|', the escape
								// character and everything up to the next escape are sent as plain
								// text.
								String temp = data.substring(index, nextIndex);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										vTransactionVector.add(buffer_byte);
										vTransactionVector.add(recLineBytes);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == 998)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									vTransactionVector.add(buffer_byte);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}

						}

						// The next escape becomes the current one. Its trailing text ends where
						// the one after it starts.
						index = nextIndex;
						nSearch = index + 1;

					} // while문 끝

				} // transaction의 종료부분

				else {
					// The setup bytes are encoded once and reused after every line feed written
					// below.
					byte[] recLineBytes;
					try {
						buffer1 = new String(recLineHex);

						if (deviceClass.getCharacterSet() == 998)
							recLineBytes = buffer1.getBytes("Cp1252");
						else
							recLineBytes = buffer1.getBytes(deviceClass.getCP());
					} catch (Exception e) {
						JposException je = new JposException(
								JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

					if (asyncMode) {

						// Any bit set in the low 4 bits of PrinterStatus rejects the call with
						// JPOS_E_ILLEGAL before anything is written.
						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet != 0) {
							return;
						}

						try {
							// The setup goes out first so the first line is printed with it.
							jNativeCommonPort.writeData(recLineHex,
									recLineHex.length, 10L);
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

						int index = data.indexOf(jposSettings.EscCommandStr);

						if (index != 0) {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								String temp = data.substring(nOrigin, index);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == 998)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}
						}

						int nSearch = index + 1;

						byte[] commandStr = new byte[5];

						while (bLoop) {

							int nextIndex = data.indexOf(jposSettings.EscCommandStr,
									nSearch);

							if (nextIndex == -1) {
								bLoop = false;

								nextIndex = data.length();
							}

							int state = 0;
							byte escCommand = 0;
							byte nFlag1 = 0;
							byte nFlag2 = 0;

							int nNumber = 0;
							int parin = 0;
							int nCommand = 0;

							int locBuffer = index + 2;

							if ((0xFF & data.charAt(index + 1)) == '|') {

								if (getRecLineChars() == 56) {
									boolean modeEscCommand = false;

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number of height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;

											nNumber = 10 * nNumber + (ch - '0');

											if ((0xFF & data.charAt(locBuffer)) == 'C') {

												switch (nNumber) {

												case 2:
													try {
														System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

														buffer1 = new String(bitmapSize2Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 3:
													try {
														System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

														buffer1 = new String(bitmapSize3Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 4:
													try {
														System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

														buffer1 = new String(bitmapSize4Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												default:

													break;
												}

												modeEscCommand = true;
											}
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									if (!modeEscCommand) {
										parseData.CheckCommandAndGetPrinterCommand(
												escCommand, nFlag1, nFlag2, parin,
												bIsDoubleHeight, commandStr,
												nCommand, parin, nNumber);

										try {

											buffer1 = new String(commandStr);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = buffer1.getBytes("Cp1252");
											else
												buffer_byte = buffer1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
										} catch (Exception e) {
											JposException je = new JposException(
													JPOS_E_NOSERVICE,
													"Can not instantiate device class.",
													e);
											throw je;
										}

									}

								} else {

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number for height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;
											nNumber = 10 * nNumber + (ch - '0');
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

								if (locBuffer != nextIndex) {

									try {
										int i = 0;
										int nPos = 0;
										String temp1;

										String temp = data.substring(locBuffer,
												nextIndex);

										int nTemp = temp.length();

										for (i = 0; i < nTemp; i++) {
											switch (0xFF & temp.charAt(i)) {
											case 0x0A:

												temp1 = temp.substring(nPos, i + 1);

												if (deviceClass.getCharacterSet() == 998)
													buffer_byte = temp1.getBytes("Cp1252");
												else
													buffer_byte = temp1.getBytes(deviceClass.getCP());

												jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

												jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

												nPos = i + 1;

												break;

											}
										}

										if (nPos != nTemp) {
											temp1 = temp.substring(nPos, i);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										}

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;

									}
								}

							}

							else {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									// In this branch the text starts two chars after the escape
									// character, so those two chars are not sent.
									String temp = data.substring(locBuffer,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

											jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}

							}

							index = nextIndex;
							nSearch = index + 1;

						} // while문 끝

						// The output ID is incremented and queued once per call, only after every
						// piece has been written. A failure before this point leaves the ID
						// unchanged.
						try {
							jposSettings.incrementOutputID();
							eventControl
									.setOutputCompleteEventQueue(jposSettings.getOutputID());
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

					}

					else {

						// Same steps as the asyncMode branch above: status check, setup, leading
						// text, escapes, then one output ID and event.
						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet != 0) {
							return;
						}

						try {
							jNativeCommonPort.writeData(recLineHex,
														recLineHex.length, 10L);
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

						int index = data.indexOf(jposSettings.EscCommandStr);

						if (index != 0) {

							try {
								int i = 0;
								int nPos = 0;
								String temp1;

								String temp = data.substring(nOrigin, index);

								int nTemp = temp.length();

								for (i = 0; i < nTemp; i++) {
									switch (0xFF & temp.charAt(i)) {
									case 0x0A:

										temp1 = temp.substring(nPos, i + 1);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

										nPos = i + 1;

										break;

									}
								}

								if (nPos != nTemp) {
									temp1 = temp.substring(nPos, i);

									if (deviceClass.getCharacterSet() == 998)
										buffer_byte = temp1.getBytes("Cp1252");
									else
										buffer_byte = temp1.getBytes(deviceClass
												.getCP());

									jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

								}

							} catch (Exception e) {
								JposException je = new JposException(
										JPOS_E_NOSERVICE,
										"Can not instantiate device class.", e);
								throw je;

							}
						}

						int nSearch = index + 1;

						byte[] commandStr = new byte[5];

						while (bLoop) {

							int nextIndex = data.indexOf(jposSettings.EscCommandStr,
									nSearch);

							if (nextIndex == -1) {
								bLoop = false;

								nextIndex = data.length();
							}

							int state = 0;
							byte escCommand = 0;
							byte nFlag1 = 0;
							byte nFlag2 = 0;

							int nNumber = 0;
							int parin = 0;
							int nCommand = 0;

							int locBuffer = index + 2;

							if ((0xFF & data.charAt(index + 1)) == '|') {

								if (getRecLineChars() == 56) {
									boolean modeEscCommand = false;

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number of height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;

											nNumber = 10 * nNumber + (ch - '0');

											if ((0xFF & data.charAt(locBuffer)) == 'C') {

												switch (nNumber) {

												case 2:
													try {
														System.arraycopy(bitmapSetSize2Cmd, 0, bitmapSize2Cmd, 0, bitmapSetSize2Cmd.length);

														buffer1 = new String(bitmapSize2Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 3:
													try {
														System.arraycopy(bitmapSetSize3Cmd, 0, bitmapSize3Cmd, 0, bitmapSetSize3Cmd.length);

														buffer1 = new String(bitmapSize3Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												case 4:
													try {
														System.arraycopy(bitmapSetSize4Cmd, 0, bitmapSize4Cmd, 0, bitmapSetSize4Cmd.length);

														buffer1 = new String(bitmapSize4Cmd);

														if (deviceClass.getCharacterSet() == 998)
															buffer_byte = buffer1.getBytes("Cp1252");
														else
															buffer_byte = buffer1.getBytes(deviceClass.getCP());

														jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

													} catch (Exception e) {
														JposException je = new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
														throw je;
													}

													break;

												default:

													break;
												}

												modeEscCommand = true;
											}
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									if (!modeEscCommand) {
										parseData.CheckCommandAndGetPrinterCommand(
												escCommand, nFlag1, nFlag2, parin,
												bIsDoubleHeight, commandStr,
												nCommand, parin, nNumber);

										try {

											buffer1 = new String(commandStr);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = buffer1.getBytes("Cp1252");
											else
												buffer_byte = buffer1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										} catch (Exception e) {
											JposException je = new JposException(
													JPOS_E_NOSERVICE,
													"Can not instantiate device class.",
													e);
											throw je;
										}

									}

								} else {

									while (state != 3) {
										byte ch = (byte) data.charAt(locBuffer);
										locBuffer++;

										if (ch == '!') {
											bIsDoubleHeight = true;
											continue;
										}

										// number for height or width
										if (ch >= '0' && ch <= '9') {
											parin = 1;
											nNumber = 10 * nNumber + (ch - '0');
											continue;
										}

										// lower char
										if (ch >= 'a' && ch <= 'z') {
											if (state == 0) {
												nFlag1 = ch;
												state = 1;
											} else {
												nFlag2 = ch;
												state = 2;
											}
											continue;
										}

										// upper char ends the escape
										if (ch >= 'A' && ch <= 'Z') {
											escCommand = ch;
											state = 3;
										}
									}

									parseData.CheckCommandAndGetPrinterCommand(
											escCommand, nFlag1, nFlag2, parin,
											bIsDoubleHeight, commandStr,
											nCommand, parin, nNumber);

									try {

										buffer1 = new String(commandStr);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = buffer1.getBytes("Cp1252");
										else
											buffer_byte = buffer1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);
									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;
									}

								}

								if (locBuffer != nextIndex) {

									try {
										int i = 0;
										int nPos = 0;
										String temp1;

										String temp = data.substring(locBuffer,
												nextIndex);

										int nTemp = temp.length();

										for (i = 0; i < nTemp; i++) {
											switch (0xFF & temp.charAt(i)) {
											case 0x0A:

												temp1 = temp.substring(nPos, i + 1);

												if (deviceClass.getCharacterSet() == 998)
													buffer_byte = temp1.getBytes("Cp1252");
												else
													buffer_byte = temp1.getBytes(deviceClass.getCP());

												jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

												jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

												nPos = i + 1;

												break;

											}
										}

										if (nPos != nTemp) {
											temp1 = temp.substring(nPos, i);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

										}

									} catch (Exception e) {
										JposException je = new JposException(
												JPOS_E_NOSERVICE,
												"Can not instantiate device class.",
												e);
										throw je;

									}
								}

							}

							else {

								try {
									int i = 0;
									int nPos = 0;
									String temp1;

									// Same as the transaction path: the text is sent starting at
									// the escape character itself.
									String temp = data.substring(index,
											nextIndex);

									int nTemp = temp.length();

									for (i = 0; i < nTemp; i++) {
										switch (0xFF & temp.charAt(i)) {
										case 0x0A:

											temp1 = temp.substring(nPos, i + 1);

											if (deviceClass.getCharacterSet() == 998)
												buffer_byte = temp1.getBytes("Cp1252");
											else
												buffer_byte = temp1.getBytes(deviceClass.getCP());

											jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

											jNativeCommonPort.writeData(recLineBytes, recLineBytes.length, 10L);

											nPos = i + 1;

											break;

										}
									}

									if (nPos != nTemp) {
										temp1 = temp.substring(nPos, i);

										if (deviceClass.getCharacterSet() == 998)
											buffer_byte = temp1.getBytes("Cp1252");
										else
											buffer_byte = temp1.getBytes(deviceClass.getCP());

										jNativeCommonPort.writeData(buffer_byte, buffer_byte.length, 10L);

									}

								} catch (Exception e) {
									JposException je = new JposException(
											JPOS_E_NOSERVICE,
											"Can not instantiate device class.",
											e);
									throw je;

								}

							}

							index = nextIndex;
							nSearch = index + 1;

						} // while문 끝

						try {
							jposSettings.incrementOutputID();
							eventControl
									.setOutputCompleteEventQueue(jposSettings.getOutputID());
						} catch (Exception e) {
							JposException je = new JposException(
									JPOS_E_NOSERVICE,
									"Can not instantiate device class.", e);
							throw je;
						}

					}

				}

			}

			else if (nTransactionStatus == 11) {

				// Without escapes a transaction gets two entries, the setup bytes and then the
				// whole encoded text.
				try {
					buffer1 = new String(recLineHex);

					if (deviceClass.getCharacterSet() == 998)
						buffer_byte = buffer1.getBytes("Cp1252");
					else
						buffer_byte = buffer1.getBytes(deviceClass.getCP());

					vTransactionVector.add(buffer_byte);
					vTransactionVector.add(buffer_en);
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else if (asyncMode) {

				if ((jposSettings.PrinterStatus & 0x0F) > 0) {
					JposException je = new JposException(JPOS_E_ILLEGAL);
					throw je;
				}

				if (nRet != 0) {
					return;
				}

				// The setup is sent, then the whole text. The output ID changes only after both
				// writes return.
				try {
					jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L);
					jNativeCommonPort.writeData(buffer_en, buffer_en.length, 10L);
					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else {

				if ((jposSettings.PrinterStatus & 0x0F) > 0) {
					JposException je = new JposException(JPOS_E_ILLEGAL);
					throw je;
				}

				if (nRet != 0) {
					return;
				}

				try {
					jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L);
					jNativeCommonPort.writeData(buffer_en, buffer_en.length, 10L);
					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			}

		}

		else { // 이미지가 있을 때

			// In a transaction the raw text is queued with its tag still in it. The tag is only
			// replaced when printing directly.
			if (nTransactionStatus == 11) {

				try {
					buffer1 = new String(recLineHex);

					if (deviceClass.getCharacterSet() == 998)
						buffer_byte = buffer1.getBytes("Cp1252");
					else
						buffer_byte = buffer1.getBytes(deviceClass.getCP());

					vTransactionVector.add(buffer_byte);
					vTransactionVector.add(buffer_en);
				} catch (Exception e) {
					JposException je = new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
					throw je;
				}

			} else {
				if (asyncMode) {
					// Every JposException thrown inside this try is caught below and rethrown as
					// JPOS_E_NOSERVICE with the first one as its cause. That includes the
					// JPOS_E_ILLEGAL for printer status and the ones for a zero return from
					// writeData, so callers see NOSERVICE for all of them.
					try {

						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet == 0) {

							// On this path a writeData return of 0 counts as a failed write. The
							// text paths ignore the return value.
							if (jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L) == 0) {
								JposException je = new JposException(JPOS_E_ILLEGAL);
								throw je;
							}

							if (jposSettings.m_BitmapFilename1 != null) {
								// The stored logo is downloaded once, until the flag is reset
								if (jposSettings.m_BitmapCtrl[0] == 0
										&& jNativeCommonPort.writeData(jposSettings.m_BitmapData1,
												jposSettings.m_BitmapDataSize[0], 10L) != 0) {
									// The flag is set only when the download write returns
									// nonzero, so a download that returns 0 is tried again on the
									// next call.
									jposSettings.m_BitmapCtrl[0] = 1;
								}

								// The 4-char logo tag becomes alignment (3 bytes) and print command (6 bytes)
								byte[] logoData = new byte[data.length() + 5];
								// The tag is 4 chars and is replaced by 9 bytes, so the output is
								// 5 bytes longer than data. For example, "AB" + tag + "CD" (8
								// chars) gives 13 bytes: 2 text, 3 alignment, 6 print command, 2
								// text.
								int nBitmapPos = data.indexOf(jposSettings.SetBitmapStr1);
								int nAfterTag = nBitmapPos + 4;
								// The offsets and lengths assume getBytes() yields exactly one
								// byte per char of data. This uses the platform default charset,
								// not the device code page used by the text paths.
								byte[] dataBytes = data.getBytes();
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);

								// -1, -2 and -3 are the JavaPOS PTR_BM_LEFT, PTR_BM_CENTER and
								// PTR_BM_RIGHT values. Any other value leaves the 3 alignment
								// bytes at zero.
								switch (jposSettings.m_BitmapAlignment[0]) {
								case -3:
									System.arraycopy(jposSettings.RightAlign, 0, logoData, nBitmapPos, 3);
									break;
								case -2:
									System.arraycopy(jposSettings.CenterAlign, 0, logoData, nBitmapPos, 3);
									break;
								case -1:
									System.arraycopy(jposSettings.LeftAlign, 0, logoData, nBitmapPos, 3);
									break;
								default:
									break;
								}

								// Values 0 to 3 pick the normal, double width, double height or
								// quad print command. Any other value falls back to the same
								// command as 0.
								switch (jposSettings.m_BitmapWidth[0]) {
								case 0:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 1:
									System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 2:
									System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 3:
									System.arraycopy(jposSettings.SetBitmapDataQuad, 0, logoData, nBitmapPos + 3, 6);
									break;
								default:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								}

								// The text after the tag is copied in behind the 9 inserted bytes.
								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos + 9, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							} else {
								// No logo stored: the tag is dropped
								byte[] logoData = new byte[data.length() - 4];
								// Without a stored logo the tag is simply cut out, so "AB" + tag +
								// "CD" becomes the 4 bytes "ABCD".
								int nBitmapPos = data.indexOf(jposSettings.SetBitmapStr1);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = data.getBytes();
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);
								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							}

							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}

					} catch (Exception e) {
						JposException je = new JposException(JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

				} else {

					// As in the asyncMode branch, every JposException raised in this try reaches
					// the caller as JPOS_E_NOSERVICE, with the original as its cause.
					try {

						if ((jposSettings.PrinterStatus & 0x0F) > 0) {
							JposException je = new JposException(JPOS_E_ILLEGAL);
							throw je;
						}

						if (nRet == 0) {

							if (jNativeCommonPort.writeData(recLineHex, recLineHex.length, 10L) == 0) {
								JposException je = new JposException(JPOS_E_ILLEGAL);
								throw je;
							}

							if (jposSettings.m_BitmapFilename1 != null) {
								// The stored logo is downloaded once, until the flag is reset
								if (jposSettings.m_BitmapCtrl[0] == 0
										&& jNativeCommonPort.writeData(jposSettings.m_BitmapData1,
												jposSettings.m_BitmapDataSize[0], 10L) != 0) {
									jposSettings.m_BitmapCtrl[0] = 1;
								}

								// The 4-char logo tag becomes alignment (3 bytes) and print command (6 bytes)
								byte[] logoData = new byte[data.length() + 5];
								int nBitmapPos = data.indexOf(jposSettings.SetBitmapStr1);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = data.getBytes();
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);

								switch (jposSettings.m_BitmapAlignment[0]) {
								case -3:
									System.arraycopy(jposSettings.RightAlign, 0, logoData, nBitmapPos, 3);
									break;
								case -2:
									System.arraycopy(jposSettings.CenterAlign, 0, logoData, nBitmapPos, 3);
									break;
								case -1:
									System.arraycopy(jposSettings.LeftAlign, 0, logoData, nBitmapPos, 3);
									break;
								default:
									break;
								}

								switch (jposSettings.m_BitmapWidth[0]) {
								case 0:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 1:
									System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 2:
									System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, logoData, nBitmapPos + 3, 6);
									break;
								case 3:
									System.arraycopy(jposSettings.SetBitmapDataQuad, 0, logoData, nBitmapPos + 3, 6);
									break;
								default:
									System.arraycopy(jposSettings.SetBitmapData, 0, logoData, nBitmapPos + 3, 6);
									break;
								}

								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos + 9, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							} else {
								// No logo stored: the tag is dropped
								byte[] logoData = new byte[data.length() - 4];
								int nBitmapPos = data.indexOf(jposSettings.SetBitmapStr1);
								int nAfterTag = nBitmapPos + 4;
								byte[] dataBytes = data.getBytes();
								int nLength = dataBytes.length;

								System.arraycopy(dataBytes, 0, logoData, 0, nBitmapPos);
								System.arraycopy(dataBytes, nAfterTag, logoData, nBitmapPos, nLength - nAfterTag);

								if (jNativeCommonPort.writeData(logoData, logoData.length, 10L) == 0) {
									JposException je = new JposException(JPOS_E_ILLEGAL);
									throw je;
								}
							}

							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}

					} catch (Exception e) {
						JposException je = new JposException(JPOS_E_NOSERVICE,
								"Can not instantiate device class.", e);
						throw je;
					}

				}

			}

		}

	}

}
