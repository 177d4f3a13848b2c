/*
 * Loads an image file through JAI, scales it to a capped width with the aspect ratio kept, and
 * packs it into one-bit-per-pixel arrays of ints that each hold one byte, where a set bit marks a
 * dark dot. bitmapHandling dithers a grayscale copy by error diffusion and packs it column by
 * column in groups of eight rows. bitmapBigHandling thresholds each pixel at mid-gray and packs it
 * row by row. Both methods draw the scaled image into fields of this object, which getPixel then
 * reads, while the working arrays live on a fresh DRAVALORImage made per call, and both write the
 * scaled width and height into arrSize. The loop counters x and y are also fields of this object,
 * so one call must finish before another starts on the same object.
 */
package com.dravalor.jpos;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.JAI;

public class DRAVALORImage {
	int byteRequiredInWidth = 0;
	int byteRequiredInHeight = 0;  

	int []lastArray;


	int[][] GrayScaleArray,ErrorDiffusionTempArray;
	byte[][] ErrorDiffusionArray;
	WritableRaster writableRaster;
	SampleModel sampleModel;
	DataBuffer dataBuffer;
	
	BufferedImage thumb = null;
	int[] pixelValues;
	int cvtWidth;
	int cvtHeight;
	int imagewidth;
	/**
	 * Divisor for every diffusion share: the twelve weights used below, 8+4 on the current row,
	 * 2+4+8+4+2 on the next and 1+2+4+2+1 on the one after, add up to 42.
	 */
	int TotalCoeffSum = 42;
	int x,y;
	int coeffIndex;
	long error;
	long nlevel;
	long coeff;
	long bright;
	int level;
	
	
	/**
	 * Returns the dithered image column by column, left to right, with each column packed top to
	 * bottom into ceil(height/8) ints and bit 0x80 as the top row of each group of eight; a 20x10
	 * image gives 3*2*8 = 48 ints, where padded columns 20 to 23 stay zero.
	 */
	public int[] bitmapHandling(String path, int imagewidth, int[] arrSize, boolean halftone) throws Exception
	{
		DRAVALORImage tsc = new DRAVALORImage();
		BufferedImage image  = JAI.create("fileload", path).getAsBufferedImage();

		double scale;

		// A requested width under 4 means the image's own width, capped at 512; a 1024x600 image
		// then gives width 512, scale 0.5 and a 512x300 result.
		if( imagewidth < 4 ) {
			scale = 1.0;
			if( image.getWidth(null) > 512 ) {
				this.imagewidth = 512;
			} else {
				this.imagewidth = image.getWidth(null);
			}

			scale = (double)this.imagewidth/ image.getWidth(null);
		} else if(imagewidth > 512) {
			this.imagewidth = 512;
			scale = (double)this.imagewidth / image.getWidth(null);
		} else {
			this.imagewidth = imagewidth;
			scale = (double)this.imagewidth / image.getWidth(null);
		}

		cvtWidth = cvtHeight = 0;

		cvtWidth = (int)(scale * image.getWidth(null));
		cvtHeight = (int)(scale * image.getHeight(null));

		// Drawing into a TYPE_INT_RGB image means getPixel returns three samples in R, G, B order,
		// whatever the source file's format.
		thumb  = new BufferedImage(cvtWidth, cvtHeight, BufferedImage.TYPE_INT_RGB);
		thumb.createGraphics().drawImage(image, 0, 0, cvtWidth, cvtHeight, null);
		writableRaster = thumb.getRaster();
		sampleModel = thumb.getSampleModel();
		dataBuffer = writableRaster.getDataBuffer();

		arrSize[0] = cvtWidth;
		arrSize[1] = cvtHeight;
		
		// Rounds up to whole bytes, so a width of 300 needs 38 bytes, or 304 padded columns.
		tsc.byteRequiredInWidth = cvtWidth/8;
		if((cvtWidth%8)!=0)
			tsc.byteRequiredInWidth++;

		tsc.byteRequiredInHeight = cvtHeight/8;
		if((cvtHeight%8)!=0)
			tsc.byteRequiredInHeight++;

		tsc.GrayScaleArray = new int[tsc.byteRequiredInHeight*8][tsc.byteRequiredInWidth*8];
		// Four spare rows and columns let the diffusion write up to two cells to the right and two
		// rows below any pixel with no bounds check; only the left edge needs the x+coeffIndex >=
		// 0 test.
		tsc.ErrorDiffusionTempArray = new int[tsc.byteRequiredInHeight*8+4][tsc.byteRequiredInWidth*8+4];

		for(x=0; x<tsc.byteRequiredInWidth*8; x++) {

			for(y=0; y<tsc.byteRequiredInHeight*8; y++) {
				if(x<cvtWidth && y<cvtHeight ) {
		          	   pixelValues = getPixel(x,y);		               
		               // Weights 30 for red, 59 for green and 11 for blue add up to 100, so
		               // dividing by 100 keeps gray in 0..255; white, 255 on all three, gives
		               // 25500/100 = 255.
		               int lTotal =((pixelValues[2]*11)+(pixelValues[1]*59)+(pixelValues[0]*30));
		                lTotal =(lTotal)/100;
		                tsc.GrayScaleArray[y][x] = lTotal;
						tsc.ErrorDiffusionTempArray[y][x] = lTotal;
	
				} else {
					// Padding pixels are gray 0, so they dither as dots, but the packing loop
					// drops them through its x<cvtWidth test.
					tsc.GrayScaleArray[y][x] = 0;
					tsc.ErrorDiffusionTempArray[y][x] = 0;
				}	

			}
		}

		tsc.ErrorDiffusionArray = new byte[tsc.byteRequiredInHeight*8][tsc.byteRequiredInWidth*8];

		bright = 128;
		for(y=0; y<tsc.byteRequiredInHeight*8; y++) {
			for(x=0; x<tsc.byteRequiredInWidth*8; x++) {

				level = tsc.ErrorDiffusionTempArray[y][x];
				// Error diffusion
				if(level > bright) {
					tsc.ErrorDiffusionArray[y][x]= 0;
					error = level -255;
				} else {
					tsc.ErrorDiffusionArray[y][x]= 1;
					error = level;
				}

				nlevel =  tsc.ErrorDiffusionTempArray[y][x+1] +(error*8)/TotalCoeffSum; 
				// Clamping keeps every pending level within 0..255, so errors that pile up cannot
				// push a cell out of the gray range.
				level = Math.min(255, Math.max(0, (int)nlevel));
				tsc.ErrorDiffusionTempArray[y][x+1] = level;

				nlevel =  tsc.ErrorDiffusionTempArray[y][x+2] +(error*4)/TotalCoeffSum; 
				level = Math.min(255, Math.max(0, (int)nlevel));
				tsc.ErrorDiffusionTempArray[y][x+2] = level;

				// Spreads weights 2, 4, 8, 4, 2 onto x-2..x+2 of the next row.
				for(coeffIndex=-2; coeffIndex<3; coeffIndex++) {
					switch(coeffIndex) {
					case -2:
						coeff = 2;
						break;
					case -1:
						coeff = 4;
						break;
					case 0:
						coeff = 8;
						break;
					case 1:
						coeff = 4;
						break;
					case 2:
						coeff = 2;
						break;
					}
					if( x+coeffIndex >=0 ) {
						nlevel =  tsc.ErrorDiffusionTempArray[y+1][x+coeffIndex] + (error*coeff)/TotalCoeffSum;
						level = Math.min(255, Math.max(0, (int)nlevel));
						tsc.ErrorDiffusionTempArray[y+1][x+coeffIndex] = level;
					}

				}
				// Spreads weights 1, 2, 4, 2, 1 onto x-2..x+2 two rows down.
				for(coeffIndex=-2; coeffIndex<3; coeffIndex++) {
					switch(coeffIndex) {
					case -2:
						coeff = 1;
						break;
					case -1:
						coeff = 2;
						break;
					case 0:
						coeff = 4;
						break;
					case 1:
						coeff = 2;
						break;
					case 2:
						coeff = 1;
						break;
					}

					if( x+coeffIndex >=0 ) {
						nlevel =  tsc.ErrorDiffusionTempArray[y+2][x+coeffIndex] + (error*coeff)/TotalCoeffSum;
						level = Math.min(255, Math.max(0, (int)nlevel));
						tsc.ErrorDiffusionTempArray[y+2][x+coeffIndex] = level;
					}

				}
			}
		}
			
		
		tsc.lastArray = new int[tsc.byteRequiredInHeight * tsc.byteRequiredInWidth * 8];
		int tempMask=0x80;
		int bigImage_index=0;
		
		for(x=0; x<tsc.byteRequiredInWidth*8; x++) {
			tempMask=0x80;
			for(y=0; y<tsc.byteRequiredInHeight*8; y++) {
				if(x<cvtWidth && y<cvtHeight ) {
					if( tsc.ErrorDiffusionArray[y][x] >0) {
						tsc.lastArray[bigImage_index]=tsc.lastArray[bigImage_index]|tempMask;
					}
				}
				// The mask steps 0x80, 0x40 ... 0x01, then 0x01>>1 gives 0, which moves to the
				// next int after eight rows.
				tempMask =(byte)(tempMask>>1);
				if( tempMask==0) {
					tempMask=0x80;
					bigImage_index++;
				}
			}
		}		

		return tsc.lastArray;
	}
	
	/**
	 * Returns cvtHeight rows of ceil(width/8) ints each, top row first, with bit 0x80 as the
	 * leftmost pixel; a 100-pixel-wide row takes 13 ints, and the last 4 bits stay zero. The width
	 * cap is maxWidth rather than 512.
	 */
	public int[] bitmapBigHandling(String path, int imagewidth, int[] arrSize, boolean halftone, int maxWidth) throws Exception
	{
		DRAVALORImage tsc = new DRAVALORImage();
		BufferedImage image  = JAI.create("fileload", path).getAsBufferedImage();

		double scale;

		if( imagewidth < 4 ) {
			scale = 1.0;
			if( image.getWidth(null) > maxWidth ) {
				this.imagewidth = maxWidth;
			} else {
				this.imagewidth = image.getWidth(null);
			}

			scale = (double)this.imagewidth/ image.getWidth(null);
		} else if(imagewidth > maxWidth) {
			this.imagewidth = maxWidth;
			scale = (double)this.imagewidth / image.getWidth(null);
		} else {
			this.imagewidth = imagewidth;
			scale = (double)this.imagewidth / image.getWidth(null);
		}

		cvtWidth = cvtHeight = 0;

		cvtWidth = (int)(scale * image.getWidth(null));
		cvtHeight = (int)(scale * image.getHeight(null));

		thumb  = new BufferedImage(cvtWidth, cvtHeight, BufferedImage.TYPE_INT_RGB);
		thumb.createGraphics().drawImage(image, 0, 0, cvtWidth, cvtHeight, null);
		writableRaster = thumb.getRaster();
		sampleModel = thumb.getSampleModel();
		dataBuffer = writableRaster.getDataBuffer();

		arrSize[0] = cvtWidth;
		arrSize[1] = cvtHeight;
		
		tsc.byteRequiredInWidth = cvtWidth/8;
		if((cvtWidth%8)!=0)
			tsc.byteRequiredInWidth++;

		// Rows are not grouped here, so each pixel row gets its own run of ints and the height
		// needs no rounding.
		tsc.byteRequiredInHeight = cvtHeight;

		tsc.lastArray = new int[tsc.byteRequiredInHeight * tsc.byteRequiredInWidth];
		int tempMask=0x80;
		int bigImage_index=0;
		int pixelVal;
		for(y=0; y<tsc.byteRequiredInHeight; y++) {
			tempMask=0x80;
			for(x=0; x<tsc.byteRequiredInWidth*8; x++) {
				if(x<cvtWidth && y<cvtHeight ) {
					pixelValues = getPixel(x,y);
					pixelVal = (pixelValues[2]*11+pixelValues[1]*59+pixelValues[0]*30);
					// pixelVal is gray times 100, so a value under 12800 means gray below 128 and
					// sets a dot: R=G=B=127 gives 12700, a dot, while 128 gives 12800, no dot.
					if( pixelVal < 12800 ) {
						tsc.lastArray[bigImage_index]=tsc.lastArray[bigImage_index]|tempMask;
					} 
				}
				tempMask =(byte)(tempMask>>1);
				if( tempMask==0) {
					tempMask=0x80;
					bigImage_index++;
				}
			}
		}		

		return tsc.lastArray;
	}

    /**
     * Gets a pixel value from the scaled image
     * 
     * @param px pixel's location on the x-axis
     * @param py pixel's location on the y-axis
     * @return returns the RGB values of the pixel
     */
    public int[] getPixel(int px, int py)
    {
        try {
            // Reads sampleModel and dataBuffer of this object, so it only works after a handling
            // method has drawn the scaled image; any exception prints the coordinates and gives
            // null.
            return sampleModel.getPixel(px, py, (int[])null, dataBuffer);
        } catch (Exception exc) {
            System.out.println("Oops i="+px+" j="+py);
        }        
        return null; 
    }
}
