/*
 * Turns a JavaPOS-style print string into the byte stream sent to a printer. parseprocessData
 * walks the string and copies plain characters. It makes CR, LF and CR LF into one LF byte each,
 * and splits each ESC | sequence into lower-case keys, an optional decimal value, an optional '!'
 * and a closing upper-case key. The keys are matched against rows of JPOSEsc, and the matching row
 * index picks the bytes in DeviceEsc plus any value bytes, so the two tables must stay aligned by
 * index. validatePrinterSequence, getActualPrinterCommand and CheckCommandAndGetPrinterCommand run
 * the same lookup and writing for callers that already hold the keys, and each writer returns the
 * next free position in the caller's array.
 */
package com.dravalor.jpos;

import jpos.JposConst;
import jpos.JposException;

/**
 * The only fields are the two lookup tables, and no method here writes to them.
 */
public class ParseData {
	// JPOS escape keys: { upper-case command, first lower-case key,
	// second lower-case key, 1 if a numeric value is given }
	byte[][] JPOSEsc = {
			{ 65, 0, 0, 1 },
			{ 65, 99, 0, 0 },
			{ 65, 114, 0, 0 },
			{ 66, 0, 0, 0 },
			{ 67, 0, 0, 1 },
			{ 67, 98, 0, 0 },
			{ 67, 117, 0, 1 },
			{ 67, 114, 118, 0 },
			{ 70, 0, 0, 1 },
			{ 78, 0, 0, 0 },
			{ 80, 0, 0, 1 },
			{ 80, 102, 0, 1 },
			{ 82, 0, 0, 1 },
			{ 84, 102, 0, 1 },
			{ 67, 105, 0, 0 },
			{ 67, 102, 0, 1 },
			{ 67, 104, 0, 1 },
			{ 67, 118, 0, 1 },
			{ 67, 114, 0, 1 },
			{ 67, 115, 0, 1 },
			{ 67, 116, 98, 0 },
			{ 67, 116, 112, 0 },
			{ 69, 0, 0, 1 },
			{ 70, 114, 0, 1 },
			{ 70, 117, 0, 1 },
			{ 76, 98, 0, 0 },
			{ 76, 116, 0, 0 },
			{ 76, 115, 0, 0 },
			{ 80, 115, 0, 1 },
			{ 80, 0, 0, 0 },
			{ 80, 102, 0, 0 },
			{ 67, 117, 0, 0 },
			{ 66, 0, 0, 1 },
	};
	// Printer command bytes, one entry per JPOSEsc entry at the same index
	byte[][] DeviceEsc = {
			{ 0x1B, 0x61, (byte) '0' },
			{ 0x1B, 0x61, (byte) '1' },
			{ 0x1B, 0x61, (byte) '2' },
			{ 0x1D, 0x2F, (byte) '0' },
			{ 0x1B, 0x21 },
			{ 0x1B, 0x45, (byte) '1' },
			{ 0x1B, 0x2D },
			{ 0x1D, 0x42, (byte) '1' },
			{ 0x1B, 0x4A },
			{ 0x1B, 0x21, (byte) '@' },
			{ 0x1D, 0x56 },
			{ 0x1D, 0x56 },
			{},
			{ 0x1B, 0x4D },
			{}, {},
			{ 0x1B, 0x21, (byte) '`' },
			{ 0x1B, 0x21, (byte) 'P' },
			{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
			{ 0x1D, 0x56, (byte) '1' },
			{ 0x1D, 0x56, (byte) '1' },
			{ 0x1B, 0x2D, (byte) '1' },
			{ 0x1C, 0x70, (byte) 1, (byte) '0' },

	};

	// ==================================================
	// Parse Method
	// ==================================================
	/**
	 * @return the count of bytes written to sendMessage
	 */
	public int parseprocessData(String strMessage, byte[] sendMessage,
			int sendIndex) throws JposException {
		// i walks strMessage, while index counts bytes written from the start of sendMessage and
		// is returned at the end. sendMessage must be long enough, or a write throws
		// ArrayIndexOutOfBoundsException.
		int i = 0, index = 0;

		int size = strMessage.length(); // Set String Message Total Size
		// set by '!' and kept for all following escape sequences
		boolean undersign = false;

		while (i < size) {
			// Only the low 8 bits of each char are kept, so a character above U+00FF is written as
			// its low byte; for example U+0141 becomes 0x41.
			byte chr = (byte) (strMessage.charAt(i) & 0xFF);

			switch (chr) {
			case '\n':
				index = addLF(sendMessage, index);
				i++;
				continue;
			case 0x0D:
				// A CR followed by LF writes nothing, because the LF that follows writes the line
				// feed. A lone CR, including one at the end of the string, writes LF itself, so CR
				// LF, LF and CR each give exactly one 0x0A.
				if (i + 1 >= size || strMessage.charAt(i + 1) != '\n')
					index = addLF(sendMessage, index);
				i++;
				continue;
			case 0x1B:
				// Keys stay 0 when absent, matching the 0 entries in JPOSEsc. dataEscKey records
				// whether any digit was seen, so ESC|0F finds row 8 while ESC|F finds no row.
				byte firstEscKey = 0, secondEscKey = 0, thirdEscKey = 0;
				int valueEscKey = 0;
				boolean dataEscKey = false;
				int position = i + 1+1;
				// An ESC that is not followed by '|', or that ends the string, is copied as a
				// plain byte.
				if (i + 1 >= size || (byte) strMessage.charAt(i + 1) != '|') {
					index = addNormalData(chr, sendMessage, index);
					i++;
					continue;
				}
				int flag = 0;
				// flag counts the lower-case keys seen and becomes 3 once the closing upper-case
				// letter is read. Running off the end of the string, or meeting a character that
				// is not '!', a digit or a letter, leaves thirdEscKey at 0. No row has 0 there, so
				// the lookup below fails and the method throws.
				while (flag != 3) {
					if (position >= size)
						break;
					chr = (byte) strMessage.charAt(position++);

					if (chr == 0x21) { // '!' forces the last command byte to '0'
						undersign = true;
						continue;
					}
					// Digits may appear anywhere before the upper-case key and build a decimal
					// number: ESC|12F gives valueEscKey 12, and ESC|1fP and ESC|f1P read the same.
					if ((chr >= 0x30) && (chr <= 0x39)
							&& (((chr - 0x30) >= 0x0) && ((chr - 0x30) <= 0x9))) { // number
						dataEscKey = true;
						valueEscKey = valueEscKey * 10 + (chr - 0x30);
						continue;
					}
					if ((chr >= 0x61 && chr <= 0x7A)) {
						// The first lower-case letter fills firstEscKey and every later one
						// overwrites secondEscKey, so ESC|abcX keeps 'a' and 'c'.
						if (flag == 0) {
							firstEscKey = chr;
							flag = 1;
						} else {
							secondEscKey = chr;
							flag = 2;
						}
						continue;
					} else if (chr >= 0x41 && chr <= 0x5A) {
						// upper-case letter ends the sequence
						thirdEscKey = chr;
						// i moves past the upper-case letter, so the outer loop resumes right
						// after the sequence.
						i = position;
						flag = 3;
					} else {
						index = addNormalData((byte) 0x1B, sendMessage, index);
						i++;
						break;
					}
				}

				// The digit flag is passed as 0 or 1 to match the last column of JPOSEsc.
				int validValue = validateEscSequence(thirdEscKey, firstEscKey, secondEscKey, dataEscKey ? 1 : 0);
				// Example: ESC|2C gives keys (67, 0, 0, 1), which match row 4. That row writes 1B
				// 21, and value 2 appends 0x60, three bytes in all.
				if (validValue >= 0) {
					index = getActualEscSequence(validValue,
							undersign, sendMessage, index, dataEscKey?1:0, valueEscKey,
							strMessage, i);
					if (validValue == 12)
						i = i + valueEscKey;
				} else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				// Leaves the switch, not the while loop; i already points past the sequence.
				break;
			default:
				index = addNormalData(chr, sendMessage, index);
				i++;
				continue;
			}
		}
		return index;
	}

	// Add Normal Data
	public int addNormalData(byte chr, byte[] sendMessage, int index) {
		// There is no bounds check; the caller's array must have room at index.
		sendMessage[index] = chr;
		return index + 1;
	}

	// Add LF
	public int addLF(byte[] sendMessage, int index) {
		// Every form of line break is written as this one byte.
		sendMessage[index] = 0x0a;
		return index + 1;
	}

	// Returns the JPOSEsc index matching the keys, or -1
	public int validateEscSequence(byte thirdEscKey, byte firstEscKey, byte secondEscKey, int dataEscKey) {
		int i, j, validValue = -1;
		boolean success = false;

		// Linear scan in which the first row whose four entries all equal the arguments wins. No
		// two rows are identical, so the result is unique; for example (66, 0, 0, 0) gives 3 and
		// (66, 0, 0, 1) gives 32.
		for (i = 0, j = JPOSEsc.length; i < j; i++) {
			if (thirdEscKey == JPOSEsc[i][0] && firstEscKey == JPOSEsc[i][1]
					&& secondEscKey == JPOSEsc[i][2] && dataEscKey == JPOSEsc[i][3]) {
				validValue = i;
				success = true;
				break;
			}
		}
		if (success == true)
			return validValue;
		else
			return -1;

	}

	// Get Actual Esc Sequence
	public int getActualEscSequence(int validValue, boolean undersign,
			byte[] message, int index, int dataEscKey, int valueEscKey,
			String strMessage, int i) throws JposException {
		int j;
		// j ends as the length of the DeviceEsc row, so index advances by exactly the bytes
		// copied. Rows 12, 14, 15 and 18 to 28 are empty and copy nothing.
		for (j = 0; j < DeviceEsc[validValue].length; j++) {
			message[j + index] = DeviceEsc[validValue][j];
		}
		index += j;

		// This runs before any value byte is appended, so only the last table byte changes.
		// ESC|!bC gives 1B 45 '0' instead of 1B 45 '1'. An empty row has no byte to change.
		if (undersign == true && j > 0)
			message[index - 1] = '0';

		// Value bytes are added only when digits were given, and only for the rows tested below.
		// Other rows that take digits, such as 0 and 32, ignore the value.
		if (dataEscKey == 1) {

			if (validValue == 4) {
				// Only values 1 to 4 are accepted, mapping in order to 0x40, 0x60, 0x50 and 0x70;
				// ESC|3C therefore ends with 0x50.
				if (valueEscKey == 1)
				{
					message[index++] = 0x40;
				} else if (valueEscKey == 2)
				{
					message[index++] = 0x60;
				} else if (valueEscKey == 3)
				{
					message[index++] = 0x50;
				} else if (valueEscKey == 4)
				{
					message[index++] = 0x70;
				} else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");

			} else if (validValue == 6) {
				// There are three bands: 0 gives '0', 1 to 127 gives '1', and 128 to 255 gives
				// '2'. For example, ESC|200uC yields 1B 2D '2'.
				if (valueEscKey > 0 && valueEscKey <= 127)
					message[index++] = (byte) '1';
				else if (valueEscKey >= 128 && valueEscKey <= 255)
					message[index++] = (byte) '2';
				else if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
			} else if (validValue == 8) {
				// The value itself becomes the appended byte, so ESC|12F writes 1B 4A 0C.
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) valueEscKey;
			} else if (validValue == 10) {
				// Any value from 0 to 255 appends the same '1'; the number is only range-checked.
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) '1';
			} else if (validValue == 11) {
				// A value in range is replaced by the two bytes 'B' and '0'.
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else {
					message[index++] = 'B';
					message[index++] = '0';
				}
			} else if (validValue == 12) {
				// Row 12 matches only when digits were given, so when reached from
				// parseprocessData it always throws here.
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 13) {
				// Zero appends '0' and any positive value appends '1'. A negative value, which
				// digits parsed by parseprocessData cannot produce, appends nothing.
				if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else if (valueEscKey > 0)
					message[index++] = (byte) '1';
			} else if (validValue == 15) {
				// Rows 15, 18, 19, 22, 23, 24 and 28 all require digits in JPOSEsc, so through
				// parseprocessData each of them throws.
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 16) {
				// Rows 16 and 17 only check the range; nothing is appended after their table
				// bytes.
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 17) {
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 18) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 19) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 22) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 23) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 24) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 28) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			}
		}
		return index;
	}

	/**
	 * Same lookup as validateEscSequence: it returns the first matching JPOSEsc index or -1, and
	 * never throws itself.
	 */
	public int validatePrinterSequence(byte thirdEscKey, byte firstEscKey, byte secondEscKey, int dataEscKey)
			throws JposException {
		int i, j, validValue = -1;
		boolean success = false;

		for (i = 0, j = JPOSEsc.length; i < j; i++) {
			if (thirdEscKey == JPOSEsc[i][0] && firstEscKey == JPOSEsc[i][1]
					&& secondEscKey == JPOSEsc[i][2] && dataEscKey == JPOSEsc[i][3]) {
				validValue = i;
				success = true;
				break;
			}
		}
		if (success == true)
			return validValue;
		else
			return -1;

	}

	/**
	 * Same output as getActualEscSequence, with flag in place of the digits flag.
	 */
	public int getActualPrinterCommand(int validValue, boolean undersign,
			byte[] message, int index, int flag, int valueEscKey)
			throws JposException {
		// validValue must be a valid DeviceEsc index, such as a non-negative result of
		// validatePrinterSequence; -1 throws ArrayIndexOutOfBoundsException.
		int j;
		for (j = 0; j < DeviceEsc[validValue].length; j++) {
			message[j + index] = DeviceEsc[validValue][j];
		}
		index += j;

		if (undersign == true && j > 0)
			message[index - 1] = '0';

		// flag, not the row's digit column, decides whether the value is used. With flag 0 every
		// check below is skipped, so even rows 12 and 15 return without throwing.
		if (flag == 1) {

			if (validValue == 4) {
				if (valueEscKey == 1)
				{
					message[index++] = 0x40;
				} else if (valueEscKey == 2)
				{
					message[index++] = 0x60;
				} else if (valueEscKey == 3)
				{
					message[index++] = 0x50;
				} else if (valueEscKey == 4)
				{
					message[index++] = 0x70;
				} else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");

			} else if (validValue == 6) {
				if (valueEscKey > 0 && valueEscKey <= 127)
					message[index++] = (byte) '1';
				else if (valueEscKey >= 128 && valueEscKey <= 255)
					message[index++] = (byte) '2';
				else if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
			} else if (validValue == 8) {
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) valueEscKey;
			} else if (validValue == 10) {
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) '1';
			} else if (validValue == 11) {
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else {
					message[index++] = 'B';
					message[index++] = '0';
				}
			} else if (validValue == 12) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 13) {
				if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else if (valueEscKey > 0)
					message[index++] = (byte) '1';
			} else if (validValue == 15) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 16) {
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 17) {
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 18) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 19) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 22) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 23) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 24) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 28) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			}
		}
		return index;
	}

	/**
	 * Lookup and writing in one call. Unlike validateEscSequence, it throws JPOS_E_NOEXIST when no
	 * row matches instead of returning -1, then writes as getActualPrinterCommand does. dataEscKey
	 * selects the row while flag separately gates the value, so dataEscKey 1 with flag 0 writes
	 * the row bytes and ignores valueEscKey.
	 */
	public int CheckCommandAndGetPrinterCommand(byte thirdEscKey, byte firstEscKey, byte secondEscKey, int dataEscKey,
			boolean undersign, byte[] message, int index, int flag, int valueEscKey)
			throws JposException {
		int i, j, validValue = -1;
		boolean success = false;
		for (i = 0, j = JPOSEsc.length; i < j; i++) {
			if (thirdEscKey == JPOSEsc[i][0] && firstEscKey == JPOSEsc[i][1]
					&& secondEscKey == JPOSEsc[i][2] && dataEscKey == JPOSEsc[i][3]) {
				validValue = i;
				success = true;
				break;
			}
		}
		// Fails before writing anything, so message is untouched when the keys match no row.
		if (success == false)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					" Invalid Escape Sequence");

		// Table bytes are copied first, then the '!' rule and the value are applied, as in the
		// other writers.
		for (j = 0; j < DeviceEsc[validValue].length; j++) {
			message[j + index] = DeviceEsc[validValue][j];
		}
		index += j;

		if (undersign == true && j > 0)
			message[index - 1] = '0';

		if (flag == 1) {

			if (validValue == 4) {
				if (valueEscKey == 1)
				{
					message[index++] = 0x40;
				} else if (valueEscKey == 2)
				{
					message[index++] = 0x60;
				} else if (valueEscKey == 3)
				{
					message[index++] = 0x50;
				} else if (valueEscKey == 4)
				{
					message[index++] = 0x70;
				} else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");

			} else if (validValue == 6) {
				if (valueEscKey > 0 && valueEscKey <= 127)
					message[index++] = (byte) '1';
				else if (valueEscKey >= 128 && valueEscKey <= 255)
					message[index++] = (byte) '2';
				else if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
			} else if (validValue == 8) {
				// A range error here comes after the table bytes are already in message. For
				// example, keys (70, 0, 0, 1) with flag 1 and value 300 write 1B 4A and then
				// throw.
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) valueEscKey;
			} else if (validValue == 10) {
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else
					message[index++] = (byte) '1';
			} else if (validValue == 11) {
				if (valueEscKey < 0 || valueEscKey > 255)
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				else {
					message[index++] = 'B';
					message[index++] = '0';
				}
			} else if (validValue == 12) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 13) {
				if (valueEscKey == 0)
					message[index++] = (byte) '0';
				else if (valueEscKey > 0)
					message[index++] = (byte) '1';
			} else if (validValue == 15) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 16) {
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 17) {
				if (valueEscKey < 0 || valueEscKey > 255) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							" Invalid Escape Sequence");
				}
			} else if (validValue == 18) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 19) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 22) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 23) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 24) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			} else if (validValue == 28) {
				throw new JposException(JposConst.JPOS_E_NOEXIST,
						" Invalid Escape Sequence");
			}
		}
		// The returned index is the next free slot, ready for the caller's next write.
		return index;
	}
}
