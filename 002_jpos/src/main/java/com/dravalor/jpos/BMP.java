package com.dravalor.jpos;

import java.io.FileInputStream;
import java.io.IOException;

public class BMP {
	
	int bitmapfileheaderlen = 14;
	int bitmapinfoheaderlen = 40;
	
	int bitmapfilesize;
	int bitmapwidth;
	int bitmapheight;
	int bitmapimageSize;
	int bitmapfileoffset;
	int bitmapfilePaletSize;

	int index;
	int width = 0; // Width Of Formatted Image
	int byteRequiredInWidth = 0; // RequiredBytes For Printing In Width
	int byteRequiredInHeight = 0; // RequiredBytes For Printing In Height
	int totalsize = 0; // TotalBytes In Formatted Image
	int height = 0; // Height Of Formatted Image
	int noOfPalBytes = 0; // No of pallet bytes

	int[] dData;
	int WHITEPIX = 0, BLACKPIX = 1, RED, GREEN, BLUE;

	byte [] bitmapfileHeader = new byte [bitmapfileheaderlen]; 	//For Loading Header From BitMap												
	byte [] bitmapInfoHeader= new byte[bitmapinfoheaderlen];
	byte[] bitmapfilePalet ;			//Stores Palets Bytes From BitMap
	byte [] bData;				//Stores Actual Image Bytes
	int[] palArray;				//Stores Actual Pallets After Formatting
	int[] lastArray;			//Stores Image Matrix After Formatting
	byte[] palData;	
	
	short bitMapPlane;
	short bitMapBitCount;

	/**
	 * Reads a BMP file, writes its width and height into dim[0] and dim[1], and returns the image
	 * as packed printer bytes. Each byte holds 8 pixels, with 1 meaning black. fh picks the byte
	 * layout. All work is done on a fresh BMP instance, so this object's fields are never changed.
	 */
	public int[] bitmapHandling(String str, int[] dim, boolean fh)
			throws Exception {
		BMP bmp = new BMP();
		FileInputStream fs = new FileInputStream(str);
		// The stream is closed however the reading below ends.
		try {
		
			try {
				fs.read(bmp.bitmapfileHeader, 0, bmp.bitmapfileheaderlen);// Load
																// BitmapFileHeader
				fs.read(bmp.bitmapInfoHeader, 0, bmp.bitmapinfoheaderlen);// Load
																// BitmapinfoHeader
				fs.read(bmp.bitmapfilePalet, 0, bmp.bitmapfileheaderlen);// Load
																// BitmapPalet
			} catch (Exception e) {
			}

			// Only the file size depends on the "BM" signature check. The offset and the info header
			// fields are read either way.
			if (bmp.bitmapfileHeader[0] == 0x42 && bmp.bitmapfileHeader[1] == 0x4D)// Check
																		// For
																		// Valid
																		// Header
				bmp.bitmapfilesize = bmp.constructInt(bmp.bitmapfileHeader, 2);// Retrive
																	// File Size
			bmp.bitmapfileoffset = bmp.constructInt(bmp.bitmapfileHeader, 10);// Retrive
																	// File Offset

			bmp.bitmapwidth = bmp.constructInt(bmp.bitmapInfoHeader, 4);
			dim[0] = bmp.bitmapwidth;

			bmp.bitmapheight = bmp.constructInt(bmp.bitmapInfoHeader, 8);
			dim[1] = bmp.bitmapheight;

			bmp.bitMapPlane = constructShort(bmp.bitmapInfoHeader, 12);
			bmp.bitMapBitCount = constructShort(bmp.bitmapInfoHeader, 14);

			bmp.bitmapimageSize = bmp.constructInt(bmp.bitmapInfoHeader, 20);
			// An uncompressed bitmap may store 0 here; its rows are then width times depth bits,
			// padded to 4 bytes.
			if (bmp.bitmapimageSize == 0)
				bmp.bitmapimageSize = (bmp.bitmapwidth * bmp.bitMapBitCount + 31) / 32 * 4 * bmp.bitmapheight;

			bmp.bitmapfilePaletSize = bmp.constructInt(bmp.bitmapInfoHeader, 32);

			long fileLength = fs.getChannel().size();
			// These checks must run before any array is sized from header values. An offset of at
			// least 54 (14 + 40) keeps the palette length from going negative, and the image size must
			// fit between the offset and the end of the file.
			if (bmp.bitmapwidth <= 0 || bmp.bitmapheight <= 0
					|| bmp.bitmapfileoffset < bmp.bitmapfileheaderlen + bmp.bitmapinfoheaderlen
					|| bmp.bitmapfileoffset > fileLength
					|| bmp.bitmapimageSize < 0
					|| bmp.bitmapimageSize > fileLength - bmp.bitmapfileoffset) {
				throw new IOException("Invalid bitmap header");
			}

			/** to find out the required bytes for printing in width and height* */
			bmp.byteRequiredInWidth = bmp.bitmapimageSize / bmp.bitmapheight;
			// Height is rounded up to whole bytes of 8 rows, e.g. a height of 20 gives 3.
			bmp.byteRequiredInHeight = bmp.bitmapheight / 8;
			if (bmp.bitmapheight % 8 != 0)
				bmp.byteRequiredInHeight += 1;

			System.out.println("bmp.byteRequiredInWidth="
					+ bmp.byteRequiredInWidth + " "
					+ "bmp.byteRequiredInHeight=" + bmp.byteRequiredInHeight);

			/*
			 * *********** Handling Palets
			 * ************************************************ Formatting Pallets
			 * To Black And White From Gray Scale
			 */
		
			bmp.noOfPalBytes = bmp.bitmapfileoffset - (bmp.bitmapfileheaderlen+bmp.bitmapinfoheaderlen);
			// Palette bytes are whatever lies between the headers and the pixel data, e.g. an offset
			// of 62 gives 8 bytes, which is 2 entries.
			bmp.palData = new byte[bmp.noOfPalBytes];
		
			fs.read(bmp.palData, 0, bmp.noOfPalBytes);
		
			bmp.palArray = new int[bmp.noOfPalBytes / 4];

			// Each palette entry is 4 bytes in blue, green, red, reserved order.
			for (int i = 0; i < bmp.noOfPalBytes / 4; i++) {
				bmp.RED = bmp.palData[i * 4 + 2] & 0xFF;
				bmp.GREEN = bmp.palData[i * 4 + 1] & 0xFF;
				bmp.BLUE = bmp.palData[i * 4 + 0] & 0xFF;

				// The weights sum to 100, so 12800 means a weighted average below 128 maps to black.
				// Pure white (255,255,255) gives 25500, which maps to white.
				if ((bmp.RED * 30 + bmp.GREEN * 59 + bmp.BLUE * 11) < 12800)
					bmp.palArray[i] = bmp.BLACKPIX;
				else
					bmp.palArray[i] = bmp.WHITEPIX;

			}

			bmp.totalsize = bmp.byteRequiredInWidth * bmp.byteRequiredInHeight * 8;
			bmp.width = bmp.byteRequiredInWidth * 8;
			bmp.height = bmp.byteRequiredInHeight * 8;

			/*
			 * ********************* Handling Image Data
			 * ******************************* Bitmap Are Stored In Reverse Order
			 * Format Before Format It Retrive To Buffer
			 */
			bmp.bData = new byte[bmp.bitmapheight * bmp.byteRequiredInWidth];
			// dData holds unsigned byte values with rows reordered top-down. BMP stores rows
			// bottom-up.
			bmp.dData = new int[bmp.bitmapheight * bmp.byteRequiredInWidth];
			// The read is capped at the buffer length, so a large image size field cannot overflow
			// bData.
			fs.read(bmp.bData, 0, Math.min(bmp.bitmapimageSize, bmp.bData.length));
		} finally {
			fs.close();
		}

		// Reverse Store Bytes To Properer Format
		bmp.index = 0;
		for (int j = 0; j < bmp.bitmapheight; j++) {
			for (int i = 0; i < bmp.byteRequiredInWidth; i++) {
				// File row j goes to row height-1-j, so dData row 0 is the top of the image.
				bmp.dData[bmp.byteRequiredInWidth * (bmp.bitmapheight - j - 1) + i] = bmp.bData[bmp.index] & 0xFF;
				bmp.index++;
			}
		}

		/*
		 * ************************* Formating Bitmap Image Into Thermal
		 * Printer Format
		 * ********************************************************** To
		 * format an image three steps are involved 1.Check the image pixel is
		 * is black or white 2.Convert 8 bits
		 * image(one byte)into corresponding 8 bits corresponding to 1 byte 3.Now
		 * convert 8 bits into an integer
		 */
		int[] thermalBits = new int[(bmp.byteRequiredInHeight * 8* bmp.byteRequiredInWidth * 8)];
		bmp.lastArray = new int[(bmp.byteRequiredInHeight * bmp.byteRequiredInWidth)];

		bmp.ConvertBMPtoThermal(thermalBits);

		// true gives column-major output (tarnslateBits). false gives 8-row bands scanned left to
		// right (tarnslateBits4Dot).
		if (fh==true)
			bmp.lastArray = bmp.tarnslateBits(bmp.height, bmp.width,thermalBits);
		else
			bmp.lastArray = bmp.tarnslateBits4Dot(bmp.height, bmp.width, thermalBits);	
			
		return bmp.lastArray;
	}

	 // **************************************************************************************************************************
	/*
	 * This Fucntion Identifies Black Or White And Put Into Buffer Before That
	 * ConvertToDecimal Function is used To Fill Extra bits with WHITE
	 * BACKGROUND. The image is stored in reverse format when pass through this
	 * method Always STORE Formated image data Make invert Here
	 */
	public void ConvertBMPtoThermal(int[] thermalBits) {

		int i, j;
		int index = 0;
		short[] powers2 = { 1, 3, 7, 15, 31, 63, 127, 255 };
		int data;
		int temp = 0;

		int nBytesPerRow;
		int nOldNoOfBytesPerRow;
		int nIncreementIndexBy;
		int nNewRow;
		short nScreenDepth;

		nScreenDepth = bitMapBitCount;
		// Row stride is width times bit depth in bytes, rounded up, then padded to a multiple of
		// 4. For example, width 100 at 1 bpp gives 12.5, which becomes 13 and then 16.
		nOldNoOfBytesPerRow = (bitmapwidth * nScreenDepth) / 8;

		if (((bitmapwidth * nScreenDepth) % 8) != 0)
			nOldNoOfBytesPerRow += 1;

		// rows are padded to a multiple of 4 bytes
		if (nOldNoOfBytesPerRow % 4 != 0)
			nOldNoOfBytesPerRow += 4 - nOldNoOfBytesPerRow % 4;

		nBytesPerRow = nOldNoOfBytesPerRow;

		nNewRow = bitmapheight;

		// Depths below 24 are palette indices. Deeper images are thresholded directly from three
		// consecutive bytes with the same 30/59/11 weights.
		if (bitMapBitCount < 24) {
			for (i = 0; i < nNewRow; i++) {

				// Loop To check Number Of Row , In Input Array
				for (j = 0; j < nBytesPerRow; j += nScreenDepth) {

					// Loop To Get Byte Stream From Input Array

					for (int k = 0; k < 8; k++) {

						if((j + (k * nScreenDepth) / 8) < nBytesPerRow) {

							data= dData[i * nBytesPerRow + j+ ((nScreenDepth * k) / 8) % 8];

							// Shifts the k-th pixel of nScreenDepth bits down to the low end, most
							// significant pixel first. For 1 bpp and k = 0, the shift is 7, which
							// takes the top bit.
							temp = (data & 0xFF) >> (8 - (nScreenDepth * (k + 1)) % 8) % 8;

							// powers2[d-1] keeps the low d bits, e.g. mask 1 for 1 bpp and 15 for
							// 4 bpp. The result indexes the black/white palette table.
							thermalBits[index++] = palArray[temp & powers2[nScreenDepth - 1]];
							
						}
					}
				}
			}

		} else {

			for (i = 0; i < nNewRow; i++) {

				for (j = 0; j < nBytesPerRow; j += nScreenDepth) {

					for (int k = 0; k < 8; k++) {

						nIncreementIndexBy = (i * nBytesPerRow + j + ((nScreenDepth * k) / 8)% nScreenDepth);

						if ((nIncreementIndexBy / (i + 1)) >= nBytesPerRow)
							continue;

						// Pixel bytes are stored blue, green, red.
						if (((dData[nIncreementIndexBy] * 11)
								+ (dData[nIncreementIndexBy + 1] * 59) + (dData[nIncreementIndexBy + 2] * 30)) < 12800)

							thermalBits[index++] = BLACKPIX;
						else
							thermalBits[index++] = WHITEPIX;

					}

				}

			}
		}

	}

	/*
	 * This function splits a byte value into 8 bits, each mapped through the
	 * palette
	 */
	 public int [] BytesToBits(int data,int j, int index)
	 {
	 int i=0;
	 int [] eightBits = new int[8];
	
	 while(data!=0 || i!=8)
	 {
	 if(data%2==1){
	 eightBits[7-i]=palArray[1];
	 }
	 else{
	 eightBits[7-i]=palArray[0];
	 }
	
	 data=data/2;
	 i++;
	 }
	 if(i<8){
	 int k=0;
			while(k<7-i){
				eightBits[k]=palArray[0];
				i++;
			}
		}
	
	
		return eightBits;

	}
	

	/*
	 * This function convert 8 bits into corresponding byte and return byte for
	 * bitwise oring adjacent 8*j index is used to verify boundry condition For
	 * Example suppose we get 56 bits(which is divisible by 8) bytes = 7 but we
	 * convert into 7 dwords because 7 cause index out of bounds
	 */
	public int[] tarnslateBits(int height, int width, int[] data) {
		int i, j, k;
		int[] eightBits = new int[8];
		int dec = 0, index = 0;
		// Number of pixel entries per row in thermalBits, e.g. 16 bytes at 1 bpp gives 128.
		int rowIndexBits = (byteRequiredInWidth * 8) / bitMapBitCount;
		
		int newWidth = bitmapwidth / 8;
		if (bitmapwidth % 8 != 0)
			newWidth++;

		int []pureData = new int[(byteRequiredInHeight * newWidth * 8)];
		
		// For each column, 8 vertically adjacent pixels are packed into one byte with the top
		// pixel in bit 7. Output runs column by column, byteRequiredInHeight bytes per column.
		for (i = 0; i < bitmapwidth; i++) {
			for (j = 0; j < byteRequiredInHeight * 8; j += 8) {
				for (k = 0; k < 8; k++) {
					eightBits[k] = data[i + j * rowIndexBits + k * rowIndexBits];
				}
				dec = convertToDecimal(eightBits);
				pureData[index++] = dec;
			}
		}
		return pureData;
	}

	
	/*
	 * This function convert 8 bits into corresponding byte and return byte for
	 * bitwise oring adjacent 8*j index is used to verify boundry condition For
	 * Example suppose we get 56 bits(which is divisible by 8) bytes = 7 but we
	 * convert into 7 dwords because 7 cause index out of bounds
	 */
	public int[] tarnslateBits4Dot(int height, int width, int[] data) {
		int i, j, k;
		int[] eightBits = new int[8];
		int dec = 0, index = 0;
		int rowIndexBits = (byteRequiredInWidth * 8) / bitMapBitCount;
		
		int newWidth = bitmapwidth / 8;
		if (bitmapwidth % 8 != 0)
			newWidth++;

		int rowCount = 8;
			
		int colCount = newWidth * rowCount;
		
		int []pureData = new int[(byteRequiredInHeight * newWidth * 8)];
			    // (byteRequiredInHeight * newWidth * 8) numbers of dwords will be created for printing
		
			    for (j = 0; j < byteRequiredInHeight * 8; j += 8) {	
			    	// Each band of 8 rows emits newWidth*8 bytes. Columns at or past bitmapwidth
			    	// are skipped, so they stay 0 (white).
			    	for (i = 0; i < colCount; i++) {			    		
			    		if (i >= bitmapwidth) {
			    			index +=1;
			    		} else {
			    			for (k = 0; k < 8; k++) {
			    				eightBits[k] = data[i + j * rowIndexBits + k * rowIndexBits];
			    			}
			    			dec = convertToDecimal(eightBits);
			    			pureData[index++] = dec;
			    		}
					}
				}
		return pureData;
	}
	/*
	 * This function converts 8 dwords(dwords representing white and black
	 * color) into decimal format 8 is used bcoz we form proper byte then these
	 * byte is treated as 8bit signed byte if the byte is greater than 0x7F is
	 * treated as -ve number
	 */

	public int convertToDecimal(int[] data) {
		int result = 0;

		// data[0] becomes the most significant bit. With 0/1 inputs the result is 0..255, e.g.
		// {1,0,0,0,0,0,0,1} gives 129.
		result = data[0] * 128 + data[1] * 64 + data[2] * 32 + data[3] * 16
				+ data[4] * 8 + data[5] * 4 + data[6] * 2 + data[7] * 1;

		return result;
	}

	
	/*
	 * 
	 * This function construct 4 bytes dword from 4 - single byte in the correct
	 * order
	 */
	public int constructInt(byte[] array, int off) {
		// Little-endian, as BMP headers are stored: bytes 01 02 00 00 give 0x0201 = 513.
		int i0 = array[off + 0] & 0xFF;
		int i1 = array[off + 1] & 0xFF;
		int i2 = array[off + 2] & 0xFF;
		int i3 = array[off + 3] & 0xFF;
		int ires = (i3 << 8 | i2);
		ires = (ires << 8 | i1);
		ires = (ires << 8 | i0);
		return ires;

	}

	/*
	 * This function construct 2 bytes word from 2 - single byte in the correct
	 * order
	 */
	public static short  constructShort(byte[] array, int off) {
		short i0 = (short) (array[off + 0] & 0xFF);
		short i1 = (short) (array[off + 1] & 0xFF);
		// Little-endian 16-bit value: bytes 18 00 give 24.
		return (short)(i1 << 8 | i0);
		
	}
}
