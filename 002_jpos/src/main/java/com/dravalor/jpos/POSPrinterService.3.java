package com.dravalor.jpos;

import com.dravalor.jpos.JNativePort.JNativeCommonPort;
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
 * JavaPOS receipt and slip printer service implementing the POSPrinter service interfaces from 1.2
 * through 1.8. printBarCode either writes printer command bytes straight to the native port or,
 * inside a transaction, queues them in vTransactionVector.
 */
public class POSPrinterService
	implements POSPrinterService12,
	POSPrinterService13,
	POSPrinterService14,
	POSPrinterService15,
	POSPrinterService16,
	POSPrinterService17,
	POSPrinterService18,
	POSPrinterConst,
	JposConst,
	JposServiceInstance,
	BaseService
{
	protected ByteBuffer byteBuffer;

	/**
	 * Byte count passed to the last data write; it is set from a String length, so it counts
	 * characters.
	 */
	protected int inputDatasize;
	/**
	 * Byte arrays queued while nTransactionStatus is PTR_TP_TRANSACTION, kept in the order they
	 * must reach the printer.
	 */
	protected Vector vTransactionVector;
	protected JNativeCommonPort jNativeCommonPort;
	protected EventControl eventControl;

	protected int nTransactionStatus;
	protected boolean asyncMode;

	protected ResourceBundle ptrResources;

	private DeviceClass deviceClass = null;

	private JposSettings jposSettings;
	/**
	 * claimed and deviceEnabled gate every print call; claim is checked first, so an unclaimed
	 * device reports NOTCLAIMED even when also disabled.
	 */
	private boolean claimed;
	private boolean deviceEnabled;

	/**
	 * Builds and sends one barcode. Symbologies 201 to 203 go through the multi-part command path;
	 * all others go through the header-plus-data path below. Throws JPOS_E_ILLEGAL for a bad
	 * station, symbology, alignment, text position or data length. Any failure while writing or
	 * queuing reaches the caller as JPOS_E_NOSERVICE, with the original exception as the cause.
	 */
	@Override
	public synchronized void printBarCode(int station, String data, int symbology, int barHeight,
			int barWidth, int alignment, int textPosition) throws JposException
	{
		int height = 0;
		int width = 0;
		int align = 0;
		int hri_position = 0;
		int bctype = 0;
		int data_unit = 0;
		int export_ptr = 0;
		int x = 0;
		int errflag = 0;
		long nWidth = 0;
		long nHeight = 0;
		int startpos = 2;
		int retflag = 0;
		int cbadProcessed = 0;
		Object ret = null;
		Object ret2 = null;
		long fw = 0;
		long fh = -1;

		if (!claimed)
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		}

		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED);
		}

		// Only receipt and slip are accepted, and each needs both the station and its barcode
		// capability present.
		switch (station)
		{
		case POSPrinterConst.PTR_S_RECEIPT:
			if (getCapRecPresent() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			if (getCapRecBarCode() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			break;
		case POSPrinterConst.PTR_S_SLIP:
			if (getCapSlpPresent() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			if (getCapSlpBarCode() == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		// This compares the raw barWidth, in the caller's map mode units, against recLineWidth
		// before any unit conversion.
		if (barWidth > deviceClass.recLineWidth)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		switch (symbology)
		{
		case POSPrinterConst.PTR_BCS_UPCA:
			bctype = 65;
			break;

		case POSPrinterConst.PTR_BCS_UPCE:
			bctype = 66;
			break;

		case POSPrinterConst.PTR_BCS_JAN8:
			bctype = 68;
			break;

		case POSPrinterConst.PTR_BCS_EAN13:
			bctype = 67;
			break;

		// accepted without a printer barcode type; bctype stays 0
		case 105:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 501:
			break;

		case POSPrinterConst.PTR_BCS_ITF:
			bctype = 70;
			break;

		case POSPrinterConst.PTR_BCS_Codabar:
			bctype = 71;
			break;

		case POSPrinterConst.PTR_BCS_Code39:
			bctype = 69;
			break;

		case POSPrinterConst.PTR_BCS_Code93:
			bctype = 72;
			break;

		case POSPrinterConst.PTR_BCS_Code128:
			bctype = 73;
			cbadProcessed = 0;
			break;

		// With none of the three Code128 set markers in the data, the data is treated as pure
		// digits for code set C packing (bctype 74). Otherwise it is sent like plain Code128.
		case 123:
			if ((data.indexOf(jposSettings.Code128A, 0) == -1) && (data.indexOf(jposSettings.Code128B, 0) == -1) && (data.indexOf(jposSettings.Code128C, 0) == -1))
			{
				bctype = 74;
				cbadProcessed = 1;
			}
			else
			{
				bctype = 73;
				cbadProcessed = 0;
			}
			break;

		case 131:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
		}
		case 132:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
		}
		// bctype 80 to 82 select the multi-part command path below instead of the single header.
		case 201:
			bctype = 80;
			break;

		case 202:
			bctype = 81;
			break;

		case 203:
			bctype = 82;
			break;

		default:
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
		}

		// Converts barWidth to dots, taking one dot as 0.141 mm. For example, 1440 twips or 1000
		// English units become 180, and 1000 metric units become 71. fw drives only the module
		// width choice on the header path.
		if (getMapMode() == POSPrinterConst.PTR_MM_DOTS)
		{
			fw = barWidth;
		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS)
		{
			fw = (long) ((barWidth / 1440.0 * 25.4) / 0.141 + 0.5);

		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH)
		{
			fw = (long) ((barWidth * 0.0254) / 0.141 + 0.5);
		}
		else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC)
		{
			fw = (long) ((barWidth * 0.01) / 0.141 + 0.5);
		}

		// Multi-part path: positioning, settings, then a header whose length covers the data that
		// follows it.
		if ((79 < bctype) && (bctype < 83))
		{
			// These arrays are new on every call, so queuing them by reference in
			// vTransactionVector is not affected by later calls.
			byte[] FM_POSITION_ESC = { (byte) 0x1b, (byte) 0x61, (byte) 0x00 };
			byte[] GS1DATA_BAR_cmd0 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x41, (byte) 0x01 };
			byte[] GS1DATA_BAR_cmd1 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x43, (byte) 0x02 };
			byte[] GS1DATA_BAR_cmd2 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x44, (byte) 0x02 };
			byte[] GS1DATA_BAR_cmd3 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x50, (byte) 0x30 };
			byte[] GS1DATA_BAR_cmd4 = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x51, (byte) 0x30 };

			// textPosition is not used on this path; only alignment is mapped.
			switch (alignment)
			{
			case POSPrinterConst.PTR_BC_LEFT:
				align = 48;
				break;
			case POSPrinterConst.PTR_BC_CENTER:
				align = 49;
				break;
			case POSPrinterConst.PTR_BC_RIGHT:
				align = 50;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			switch (bctype)
			{
			case 80:
			{
				// Length of the data plus the three bytes that follow the length field in its
				// header. For example, 20 characters give 23, written as low byte 23 and high byte
				// 0. 300 characters give 303, written as 47 and 1.
				long cmd1Len = data.length() + 3;
				long cmd2Len = 27;
				FM_POSITION_ESC[0] = 0x1b;
				FM_POSITION_ESC[1] = 0x61;
				FM_POSITION_ESC[2] = (byte) align;

				GS1DATA_BAR_cmd0[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd0[1] = (byte) 0x28;
				GS1DATA_BAR_cmd0[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd0[3] = (byte) 0x03;
				GS1DATA_BAR_cmd0[4] = (byte) 0x00;
				GS1DATA_BAR_cmd0[5] = (byte) 0x30;
				GS1DATA_BAR_cmd0[6] = (byte) 0x41;
				// barHeight is sent as a single raw byte, so values above 255 wrap.
				GS1DATA_BAR_cmd0[7] = (byte) barHeight;

				GS1DATA_BAR_cmd1[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd1[1] = (byte) 0x28;
				GS1DATA_BAR_cmd1[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd1[3] = (byte) 0x03;
				GS1DATA_BAR_cmd1[4] = (byte) 0x00;
				GS1DATA_BAR_cmd1[5] = (byte) 0x30;
				GS1DATA_BAR_cmd1[6] = (byte) 0x43;
				// barWidth is sent unconverted here, not fw.
				GS1DATA_BAR_cmd1[7] = (byte) barWidth;

				GS1DATA_BAR_cmd2[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd2[1] = (byte) 0x28;
				GS1DATA_BAR_cmd2[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd2[3] = (byte) 0x03;
				GS1DATA_BAR_cmd2[4] = (byte) 0x00;
				GS1DATA_BAR_cmd2[5] = (byte) 0x30;
				GS1DATA_BAR_cmd2[6] = (byte) 0x44;
				GS1DATA_BAR_cmd2[7] = (byte) 0x02;

				GS1DATA_BAR_cmd3[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd3[1] = (byte) 0x28;
				GS1DATA_BAR_cmd3[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd3[3] = (byte) (cmd1Len % 0x100);
				GS1DATA_BAR_cmd3[4] = (byte) (cmd1Len / 0x100);
				GS1DATA_BAR_cmd3[5] = (byte) 0x30;
				GS1DATA_BAR_cmd3[6] = (byte) 0x50;
				GS1DATA_BAR_cmd3[7] = (byte) 0x30;

				GS1DATA_BAR_cmd4[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd4[1] = (byte) 0x28;
				GS1DATA_BAR_cmd4[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd4[3] = (byte) 0x03;
				GS1DATA_BAR_cmd4[4] = (byte) 0x00;
				GS1DATA_BAR_cmd4[5] = (byte) 0x30;
				GS1DATA_BAR_cmd4[6] = (byte) 0x51;
				GS1DATA_BAR_cmd4[7] = (byte) 0x30;

				String tmp = data;

				// Outside a transaction the commands are written now; inside one they are only
				// queued.
				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					// The async and sync branches carry identical steps, so a change to one must
					// be made in the other.
					if (asyncMode)
					{
						try
						{
							// Any of the low four PrinterStatus bits set stops the write before
							// anything is sent.
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}

							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);
							byte[] data1 = GS1DATA_BAR_cmd3;
							int data_size = 8;

							// A zero return from writeData counts as a failed write.
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd2, 8, 10);
							byte[] data1 = GS1DATA_BAR_cmd3;
							int data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					// transaction mode
					try
					{
						// Queued in the same order as the direct writes. No output ID is issued
						// for queued data.
						vTransactionVector.add(FM_POSITION_ESC);
						vTransactionVector.add(GS1DATA_BAR_cmd0);
						vTransactionVector.add(GS1DATA_BAR_cmd1);
						vTransactionVector.add(GS1DATA_BAR_cmd2);
						vTransactionVector.add(GS1DATA_BAR_cmd3);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}

				// The data must be written right after the length header, because that header's
				// length counts it.
				inputDatasize = tmp.length();

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							// The ASCII character set encodes as Cp1252; any other set uses the
							// device code page.
							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd4;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								// The output ID advances and an OutputComplete event is queued
								// only after the final write succeeds.
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd4;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					try
					{
						byte[] data1 = new byte[tmp.length()];
						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							data1 = tmp.getBytes("Cp1252");
						}
						else
						{
							data1 = tmp.getBytes(deviceClass.getCP());
						}
						vTransactionVector.add(data1);
						vTransactionVector.add(GS1DATA_BAR_cmd4);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
			break;

			case 82:
			{
				// Here the length header is cmd2, and cmd3 is the closing command sent after the
				// data.
				long cmd1Len = data.length() + 3;
				long cmd2Len = 27;
				byteBuffer = new ByteBuffer(27);
				FM_POSITION_ESC[0] = 0x1b;
				FM_POSITION_ESC[1] = 0x61;
				FM_POSITION_ESC[2] = (byte) align;

				GS1DATA_BAR_cmd0[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd0[1] = (byte) 0x28;
				GS1DATA_BAR_cmd0[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd0[3] = (byte) 0x03;
				GS1DATA_BAR_cmd0[4] = (byte) 0x00;
				GS1DATA_BAR_cmd0[5] = (byte) 0x31;
				GS1DATA_BAR_cmd0[6] = (byte) 0x45;
				// barHeight is offset by 0x30 on this path, so barHeight 2 is sent as 0x32.
				GS1DATA_BAR_cmd0[7] = (byte) (barHeight + 0x30);

				GS1DATA_BAR_cmd1[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd1[1] = (byte) 0x28;
				GS1DATA_BAR_cmd1[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd1[3] = (byte) 0x03;
				GS1DATA_BAR_cmd1[4] = (byte) 0x00;
				GS1DATA_BAR_cmd1[5] = (byte) 0x31;
				GS1DATA_BAR_cmd1[6] = (byte) 0x43;
				GS1DATA_BAR_cmd1[7] = (byte) barWidth;

				GS1DATA_BAR_cmd2[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd2[1] = (byte) 0x28;
				GS1DATA_BAR_cmd2[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd2[3] = (byte) (cmd1Len % 0x100);
				GS1DATA_BAR_cmd2[4] = (byte) (cmd1Len / 0x100);
				GS1DATA_BAR_cmd2[5] = (byte) 0x31;
				GS1DATA_BAR_cmd2[6] = (byte) 0x50;
				GS1DATA_BAR_cmd2[7] = (byte) 0x30;

				GS1DATA_BAR_cmd3[0] = (byte) 0x1d;
				GS1DATA_BAR_cmd3[1] = (byte) 0x28;
				GS1DATA_BAR_cmd3[2] = (byte) 0x6b;
				GS1DATA_BAR_cmd3[3] = (byte) 0x03;
				GS1DATA_BAR_cmd3[4] = (byte) 0x00;
				GS1DATA_BAR_cmd3[5] = (byte) 0x31;
				GS1DATA_BAR_cmd3[6] = (byte) 0x51;
				GS1DATA_BAR_cmd3[7] = (byte) 0x30;

				String tmp = data;

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							byte[] data1 = GS1DATA_BAR_cmd2;
							int data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							jNativeCommonPort.writeData(FM_POSITION_ESC, 3, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd0, 8, 10);
							jNativeCommonPort.writeData(GS1DATA_BAR_cmd1, 8, 10);
							byte[] data1 = GS1DATA_BAR_cmd2;
							int data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					// transaction mode
					try
					{
						vTransactionVector.add(FM_POSITION_ESC);
						vTransactionVector.add(GS1DATA_BAR_cmd0);
						vTransactionVector.add(GS1DATA_BAR_cmd1);
						vTransactionVector.add(GS1DATA_BAR_cmd2);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}

				inputDatasize = tmp.length();

				if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
				{
					if (asyncMode)
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd3;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					else
					{
						try
						{
							if ((jposSettings.PrinterStatus & 0x0f) > 0)
							{
								errflag = 1;
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							if (errflag == 1)
								return;

							byte[] tmpByteData;

							if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
							{
								tmpByteData = tmp.getBytes("Cp1252");
							}
							else
							{
								tmpByteData = tmp.getBytes(deviceClass.getCP());
							}
							byte[] data1 = tmpByteData;
							int data_size = inputDatasize;
							jNativeCommonPort.writeData(data1, data_size, 10);
							data1 = GS1DATA_BAR_cmd3;
							data_size = 8;
							int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
							if (ret_val == 0)
							{
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							else
							{
								jposSettings.incrementOutputID();
								eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
							}
						}
						catch (Exception e)
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				}
				else
				{
					try
					{
						byte[] data1 = new byte[tmp.length()];
						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							data1 = tmp.getBytes("Cp1252");
						}
						else
						{
							data1 = tmp.getBytes(deviceClass.getCP());
						}
						vTransactionVector.add(data1);
						vTransactionVector.add(GS1DATA_BAR_cmd3);
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
				break;

			default:
				break;
			}

		}
		else
		{
			// Header path: choose a module width from fw, then send the width, height, text
			// position, alignment and print commands followed by the data.
			if (bctype == 65)
			{
				// UPC-A data must be 11 or 12 characters.
				if ((data.length() > 12) || (data.length() < 11))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);
				// Fixed fw bands pick the module width. For example, fw 180 gives 2, fw 300 gives
				// 3 and fw 500 gives 5.
				if (fw < 285)
				{
					width = 2;
				}
				else if (fw < 380)
				{
					width = 3;
				}
				else if (fw < 475)
				{
					width = 4;
				}
				else
				{
					width = 5;
				}

			}
			else if (bctype == 66)
			{
				// UPC-E data must start with "0" and be 11 or 12 characters.
				if (!data.startsWith("0"))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if ((data.length() > 12) || (data.length() < 11))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if (fw <= 66)
				{
					width = 2;
				}
				else if (fw <= 154)
				{
					width = 3;
				}
				else if (fw <= 205)
				{
					width = 4;
				}
				else if (fw <= 256)
				{
					width = 5;
				}
				else
				{
					width = 6;
				}

			}
			else if (bctype == 67)
			{
				// EAN-13 data must be 12 or 13 characters.
				if ((data.length() > 13) || (data.length() < 12))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if (fw < 285)
				{
					width = 2;
				}
				else if (fw < 380)
				{
					width = 3;
				}
				else if (fw < 475)
				{
					width = 4;
				}
				else
				{
					width = 5;
				}

			}
			else if (bctype == 68)
			{
				// JAN-8 data must be 7 or 8 characters.
				if ((data.length() > 8) || (data.length() < 7))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				if (fw < 201)
				{
					width = 2;
				}
				else if (fw < 268)
				{
					width = 3;
				}
				else if (fw < 335)
				{
					width = 4;
				}
				else if (fw < 402)
				{
					width = 5;
				}
				else
				{
					width = 6;
				}

			}
			else if (bctype == 69)
			{
				if (data.length() > 15)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				// Tries module widths 2 to 6 and keeps the one whose estimated size, nic times a
				// per-width factor, fits in fw with the least space left over; 2 is used when none
				// fits. For example, with "12345" nic is 7 and at fw 500 the sizes are 211, 326,
				// 448 and 597, so width 4 is chosen.
				int nic = data.length() + 2;
				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((nic * 102.4) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 102.4)) + 0.5))
						{
							npw = fw - ((int) ((nic * 102.4) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((int) ((nic * 85.333) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 85.333)) + 0.5))
						{
							npw = fw - ((int) ((nic * 85.333) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((nic * 64) <= fw))
					{
						if (npw > (fw - (nic * 64)))
						{
							npw = fw - (nic * 64);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 46.545) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 46.545)) + 0.5))
						{
							npw = fw - ((int) ((nic * 46.545) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 30.118) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 30.118)) + 0.5))
						{
							npw = fw - ((int) ((nic * 30.118) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}
			}
			else if (bctype == 70)
			{

				// ITF data must have an even length of at most 28.
				if ((data.length() > 28) || ((data.length() % 2) != 0))
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				int nic = data.length();
				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((nic * 64) <= fw))
					{
						if (npw > (fw - (nic * 64)))
						{
							npw = fw - (nic * 64);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((int) ((nic * 51.2) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 51.2)) + 0.5))
						{
							npw = fw - ((int) ((nic * 51.2) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((int) ((nic * 36.571) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 36.571)) + 0.5))
						{
							npw = fw - ((int) ((nic * 36.571) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 28.444) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 28.444)) + 0.5))
						{
							npw = fw - ((int) ((nic * 28.444) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 18.286) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 18.286)) + 0.5))
						{
							npw = fw - ((int) ((nic * 18.286) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}
			}
			else if (bctype == 71)
			{
				// Codabar data is limited to 22 characters.
				if (data.length() > 22)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				int nic = data.length();
				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((nic * 73.143) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 73.143)) + 0.5))
						{
							npw = fw - ((int) ((nic * 73.143) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((int) ((nic * 56.889) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 56.889)) + 0.5))
						{
							npw = fw - ((int) ((nic * 56.889) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((int) ((nic * 46.545) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 46.545)) + 0.5))
						{
							npw = fw - ((int) ((nic * 46.545) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 36.571) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 36.571)) + 0.5))
						{
							npw = fw - ((int) ((nic * 36.571) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 23.273) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 23.273)) + 0.5))
						{
							npw = fw - ((int) ((nic * 23.273) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 72)
			{
				// Code93 data is limited to 22 characters, and its size estimate counts two
				// characters more than the data.
				if (data.length() > 22)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				int nic = data.length() + 2;
				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((int) ((nic * 85.333) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 85.333)) + 0.5))
						{
							npw = fw - ((int) ((nic * 85.333) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((nic * 64) <= fw))
					{
						if (npw > (fw - (nic * 64)))
						{
							npw = fw - (nic * 64);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((int) ((nic * 46.545) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 46.545)) + 0.5))
						{
							npw = fw - ((int) ((nic * 46.545) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 34.133) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 34.133)) + 0.5))
						{
							npw = fw - ((int) ((nic * 34.133) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 21.333) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 21.333)) + 0.5))
						{
							npw = fw - ((int) ((nic * 21.333) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 73)
			{
				// "{A" is put in front when the Code128A marker is absent. in counts that prefix
				// once, plus each Code128A or Code128B occurrence, and the search skips two
				// characters past each hit.
				int in = 0;
				int pos = 0;
				if (data.indexOf(jposSettings.Code128A, 0) == -1)
				{
					data = "{A" + data;
					in++;
				}
				pos = 0;
				while (pos < data.length())
				{
					pos = data.indexOf(jposSettings.Code128A, pos);
					if (pos == -1)
						break;
					pos += 2;
					in++;
				}
				pos = 0;
				while (pos < data.length())
				{
					pos = data.indexOf(jposSettings.Code128B, pos);
					if (pos == -1)
						break;
					pos += 2;
					in++;
				}

				// The data length minus the marker count may be at most 19.
				if ((data.length() - in) > 19)
					throw new JposException(JposConst.JPOS_E_ILLEGAL);

				int nic = data.length();
				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((nic * 128) <= fw))
					{
						if (npw > (fw - (nic * 128)))
						{
							npw = fw - (nic * 128);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((int) ((nic * 85.333) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 85.333)) + 0.5))
						{
							npw = fw - ((int) ((nic * 85.333) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((nic * 64) <= fw))
					{
						if (npw > (fw - (nic * 64)))
						{
							npw = fw - (nic * 64);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 42.667) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 42.667)) + 0.5))
						{
							npw = fw - ((int) ((nic * 42.667) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 25.6) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 25.6)) + 0.5))
						{
							npw = fw - ((int) ((nic * 25.6) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}

			}
			else if (bctype == 74)
			{
				int tmp = 0;
				int in = 0;
				// "{C" is put in front when the Code128C marker is absent.
				if (data.indexOf(jposSettings.Code128C, 0) == -1)
				{
					data = "{C" + data;
					tmp++;
					in++;
				}
				// Counts packed symbols. For example, "123456" becomes "{C123456", so 8 / 2 - 1 =
				// 3.
				int nic = (data.length() / 2) - 1;

				long npw = 9999;
				for (int i = 2; i <= 6; i++)
				{
					if ((i == 6) && ((nic * 128) <= fw))
					{
						if (npw > (fw - (nic * 128)))
						{
							npw = fw - (nic * 128);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 5) && ((int) ((nic * 85.333) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 85.333)) + 0.5))
						{
							npw = fw - ((int) ((nic * 85.333) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 4) && ((nic * 64) <= fw))
					{
						if (npw > (fw - (nic * 64)))
						{
							npw = fw - (nic * 64);
							x = i;
							retflag = 1;
						}
					}
					if ((i == 3) && ((int) ((nic * 42.667) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 42.667)) + 0.5))
						{
							npw = fw - ((int) ((nic * 42.667) + 0.5));
							x = i;
							retflag = 1;
						}
					}
					if ((i == 2) && ((int) ((nic * 25.6) + 0.5) <= fw))
					{
						if (npw > (int) ((fw - (nic * 25.6)) + 0.5))
						{
							npw = fw - ((int) ((nic * 25.6) + 0.5));
							x = i;
							retflag = 1;
						}
					}
				}
				if (retflag == 1)
				{
					width = x;
				}
				else
				{
					width = 2;
				}

			}

			if (getMapMode() == POSPrinterConst.PTR_MM_DOTS)
			{
				// One dot is added after conversion. For example, barHeight 100 in dots gives 101,
				// and 1000 metric units give 72.
				nHeight = barHeight + 1;

			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS)
			{
				nHeight = (long) ((barHeight / 1440.0 * 25.4) / 0.141 + 0.5) + 1;
			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH)
			{
				nHeight = (long) ((barHeight * 0.0254) / 0.141 + 0.5) + 1;
			}
			else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC)
			{
				nHeight = (long) ((barHeight * 0.01) / 0.141 + 0.5) + 1;

			}

			// Height goes out as one byte, so it is capped at 255.
			if (nHeight > 255)
				nHeight = 255;

			height = (int) nHeight;

			switch (alignment)
			{
			case POSPrinterConst.PTR_BC_LEFT:
				align = 48;
				break;
			case POSPrinterConst.PTR_BC_CENTER:
				align = 49;
				break;
			case POSPrinterConst.PTR_BC_RIGHT:
				align = 50;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			switch (textPosition)
			{
			case POSPrinterConst.PTR_BC_TEXT_BELOW:
				hri_position = 50;
				break;
			case POSPrinterConst.PTR_BC_TEXT_ABOVE:
				hri_position = 49;
				break;
			case POSPrinterConst.PTR_BC_TEXT_NONE:
				hri_position = 48;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			if (data_unit < 0)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
			}

			// Sized for the header: four 3-byte settings plus the 4-byte print command give 16
			// bytes.
			byteBuffer = new ByteBuffer(16);

			byte[] sel = { (byte) 0x1D, (byte) 0x77, (byte) width };
			byteBuffer.addData(sel);

			byte[] sel2 = { (byte) 0x1D, (byte) 0x68, (byte) height };
			byteBuffer.addData(sel2);

			byte[] sel3 = { (byte) 0x1D, (byte) 0x48, (byte) hri_position };
			byteBuffer.addData(sel3);

			byte[] sel4 = { (byte) 0x1B, (byte) 0x61, (byte) align };
			byteBuffer.addData(sel4);

			// Packed code set C data is sent as type 73. Its length is the two mark bytes plus one
			// byte per digit pair, so "{C123456" gives 8 / 2 + 1 = 5.
			if ((bctype == 74) && (cbadProcessed == 1))
			{
				byte[] sel5 = { (byte) 0x1D, (byte) 0x6B, (byte) 73, (byte) ((data.length() / 2) + 1) };
				byteBuffer.addData(sel5);
			}
			else
			{
				byte[] sel5 = { (byte) 0x1D, (byte) 0x6B, (byte) bctype, (byte) data.length() };
				byteBuffer.addData(sel5);
			}

			byte trans[] = new byte[16];

			byte[] fb = byteBuffer.getData();
			String temp = "";
			// The header bytes are carried as characters so header and data go out in one encoded
			// write; a zero byte becomes the character '0'.
			for (int i = 0; i < fb.length; i++)
			{
				if ((char) (fb[i]) == 0x00)
					temp += '0';
				else
					temp += (char) fb[i];
			}
			if ((bctype == 74) && (cbadProcessed == 1))
			{
				int t2 = 0;
				byte obType = (byte) (bctype - 1);
				byte[] tmpByteData = null;
				try
				{
					byte[] data2 = new byte[data.length()];

					if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
					{
						tmpByteData = data.getBytes("Cp1252");
					}
					else
					{
						tmpByteData = data.getBytes(deviceClass.getCP());
					}
				}
				catch (Exception e)
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
				// code set marks are copied as they are, digit pairs are packed into one byte
				int sp = 0;
				// Apart from marks starting with '{', the data must be an even number of digit
				// characters. An odd count indexes past the end of the array.
				while (sp < tmpByteData.length)
				{
					if (tmpByteData[sp] == 0x7b)
					{
						String tt = temp + (char) tmpByteData[sp];
						temp = tt + (char) tmpByteData[sp + 1];
					}
					else
					{
						// For example, "12" is packed as (1 * 10) + 2 = 12.
						int dd = ((tmpByteData[sp] - 0x30) * 10) + (tmpByteData[sp + 1] - 0x30);
						temp += (char) dd;
					}
					sp += 2;
				}
			}
			else
			{
				temp += data;
			}
			// From here on, data holds the header plus the payload, and the whole string is
			// encoded and written at once.
			data = temp;

			// The write size is the character count, which equals the encoded size only when each
			// character encodes to one byte.
			inputDatasize = temp.length();

			if (nTransactionStatus != POSPrinterConst.PTR_TP_TRANSACTION)
			{
				if (asyncMode)
				{
					try
					{
						if ((jposSettings.PrinterStatus & 0x0f) > 0)
						{
							errflag = 1;
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						if (errflag == 1)
							return;

						byte[] tmpByteData;

						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							tmpByteData = data.getBytes("Cp1252");
						}
						else
						{
							tmpByteData = data.getBytes(deviceClass.getCP());
						}
						byte[] data1 = tmpByteData;
						int data_size = inputDatasize;
						int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
						if (ret_val == 0)
						{
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						else
						{
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
				else
				{
					try
					{
						if ((jposSettings.PrinterStatus & 0x0f) > 0)
						{
							errflag = 1;
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						if (errflag == 1)
							return;

						byte[] tmpByteData;

						if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
						{
							tmpByteData = data.getBytes("Cp1252");
						}
						else
						{
							tmpByteData = data.getBytes(deviceClass.getCP());
						}
						byte[] data1 = tmpByteData;
						int data_size = inputDatasize;
						int ret_val = jNativeCommonPort.writeData(data1, data_size, 10);
						if (ret_val == 0)
						{
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						else
						{
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
					catch (Exception e)
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
			else
			{
				try
				{

					// In a transaction the header and data are queued as a single array.
					byte[] data1 = new byte[data.length()];
					if (deviceClass.getCharacterSet() == POSPrinterService.PTR_CS_ASCII)
					{
						data1 = data.getBytes("Cp1252");
					}
					else
					{
						data1 = data.getBytes(deviceClass.getCP());
					}
					vTransactionVector.add(data1);
				}
				catch (Exception e)
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			}

		}
	}
}
