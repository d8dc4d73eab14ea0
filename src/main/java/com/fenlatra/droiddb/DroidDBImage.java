/*
 * Converts images between Android Bitmaps and object-wrapped byte blobs. Reading parses a
 * little-endian object header and checks it against the layout the writer produces. It then finds
 * either an embedded BMP file after a fixed block and a 4-byte length, or the first JPEG or GIF
 * signature after the header, and hands that byte range to BitmapFactory. Writing builds the same
 * object header, the fixed block, an uncompressed 24-bit BMP with rows padded to 4 bytes, and a
 * fixed footer.
 */
package com.fenlatra.droiddb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DroidDBImage
{
	//
	// The following object header refers only to a BMP image
	//
	private static final short BITMAPFILEHEADER_SIZE				= 14;				// standard for a BMP header
	private static final short BITMAPINFOHEADER_SIZE				= 40;				// standard for a BMP header
	private static final short BMP_OBJECTHEADER_SIGNATURE			= 7189;				// 0x1c15
	private static final String BMP_OBJECTHEADER_NAME				= "Bitmap Image";	// bitmap descriptor
	private static final String BMP_OBJECTHEADER_CLASS				= "Paint.Picture";	// class name written into the object header
	/**
	 * The 20 bytes are: signature, header size, object type, name size and class size, then four
	 * further shorts. The name and class strings follow, each with a 0 terminator.
	 */
	private static final short OBJECTHEADER_SIZE					= 20;				// fixed part of the object header, before the name and class strings
	private static final int OBJECTHEADER_OBJECTTYPE				= 2;
	private static final short BMP_OBJECTHEADER_OBJECTSIZE_WIDTH	= -1;				// don't care about these
	private static final short BMP_OBJECTHEADER_OBJECTSIZE_HEIGHT	= -1;				// don't care about these

	private static final byte[] BMP_IMAGE_OBJECT_HEADER =	new byte[] { 1,5,0,0,2,0,0,0,7,0,0,0,80,66,114,117,115,104,0,0,0,0,0,0,0,0,0 };
	private static final byte[] BMP_IMAGE_OBJECT_FOOTER = new byte[] { 1,5,0,0,0,0,0,0,0,12,-83,5,-2 };

	/**
	 * Reads a little-endian 16-bit value. Each signed byte is lifted into 0..255 first so sign
	 * bits don't spill into the upper byte; bytes 0x15, 0x1C give 0x1C15.
	 */
	private static short bytesToShort(byte[] aBundle,int anOffset)
	{
		short ret;

		int bit1 = aBundle[anOffset+0];
		if (bit1<0)
			bit1 += 256;

		int bit2 = aBundle[anOffset+1];
		if (bit2<0)
			bit2 += 256;

		ret = (short)(bit2<<8|bit1);

		return ret;
	}

	/**
	 * Same little-endian decoding for 32 bits; a top byte of 0x80 or more yields a negative int.
	 */
	private static int bytesToInt(byte[] aBundle,int anOffset)
	{
		int ret;

		int bit1 = aBundle[anOffset+0];
		if (bit1<0)
			bit1 += 256;

		int bit2 = aBundle[anOffset+1];
		if (bit2<0)
			bit2 += 256;

		int bit3 = aBundle[anOffset+2];
		if (bit3<0)
			bit3 += 256;

		int bit4 = aBundle[anOffset+3];
		if (bit4<0)
			bit4 += 256;

		ret = (bit4<<24)|(bit3<<16)|(bit2<<8)|bit1;

		return ret;
	}

	private static String bytesToString(byte[] aBundle,int anOffset,int aLength)
	{
		// Decodes with the platform default charset.
		return new String(aBundle,anOffset,aLength);
	}

	private enum LengthOrOffset { LENGTH, OFFSET };
	/**
	 * Returns the length (LENGTH) or start index (OFFSET) of the BMP file inside the blob, or -1
	 * when any header check fails.
	 */
	private static int FindBitmapFileInOleObject(byte[] aBundle, LengthOrOffset aLengthOrOffset)
	{
		int ret;

		int bundleLength = aBundle.length;
		if (bundleLength<OBJECTHEADER_SIZE)
			ret = -1;
		else
		{
			int aaOffset = 0;

			short objectSignature = bytesToShort(aBundle,aaOffset);
			aaOffset += 2;
			if (objectSignature!=BMP_OBJECTHEADER_SIGNATURE)
				ret = -1;
			else
			{
				short objectHeaderSize = bytesToShort(aBundle,aaOffset);
				aaOffset += 2;

				int objectType = bytesToInt(aBundle,aaOffset);
				aaOffset += 4;

				short objectNameSize = bytesToShort(aBundle,aaOffset);
				aaOffset += 2;

				short objectDescriptorSize = bytesToShort(aBundle,aaOffset);
				aaOffset += 2;

				// Bounds check before reading the strings, since both sizes come from the blob
				// itself.
				if (bundleLength<OBJECTHEADER_SIZE+objectNameSize+objectDescriptorSize)
					ret = -1;
				else
				{
					// These four shorts are read only to advance the offset; their values are not
					// used.
					short objectWidth = bytesToShort(aBundle,aaOffset);
					aaOffset += 2;
					short objectHeight = bytesToShort(aBundle,aaOffset);
					aaOffset += 2;
					short objectSizeWidth = bytesToShort(aBundle,aaOffset);
					aaOffset += 2;
					short objectSizeHeight = bytesToShort(aBundle,aaOffset);
					aaOffset += 2;

					// The sizes include the 0 terminator, so one byte less is decoded; the offset
					// is then recomputed from the header start rather than advanced.
					String objectName = bytesToString(aBundle,aaOffset,objectNameSize-1);
					aaOffset = (int)OBJECTHEADER_SIZE+objectNameSize;

					String objectDescriptor = bytesToString(aBundle,aaOffset,objectDescriptorSize-1);
					aaOffset += objectDescriptorSize;

					//
					// Did we arrive at the point we expected?
					//
					if (objectHeaderSize!=aaOffset)
						ret = -1;
					else if (objectHeaderSize!=OBJECTHEADER_SIZE+objectNameSize+objectDescriptorSize)
						ret = -1;
					else if (objectType!=OBJECTHEADER_OBJECTTYPE)
						ret = -1;
					else if (!objectName.equals(BMP_OBJECTHEADER_NAME))
						ret = -1;
					else
					{
						// For blobs from bitmapToOleObject the header is 20 + 13 + 14 = 47 bytes
						// ("Bitmap Image" and "Paint.Picture" plus terminators), so "BM" sits at
						// 47 + 27 + 4 = 78.
						int offset = objectHeaderSize+BMP_IMAGE_OBJECT_HEADER.length+4;	// the +4 is for the size of BMP file, now

						//
						// The BMP file must start with the "BM" signature right after its size
						//
						if (bundleLength<=offset+1)
							ret = -1;
						else
						{
							if (aBundle[offset]!='B' || aBundle[offset+1]!='M')
								ret = -1;
							else
								switch (aLengthOrOffset)
								{
								case LENGTH:
									// The length is the 4-byte value written just before "BM".
									ret = bytesToInt(aBundle,offset-4);
									break;
								case OFFSET:
									ret = offset;
									break;
								default:
									ret = -1;
								}
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Fallback search for JPEG or GIF data. It applies the same header checks except the name,
	 * requires object type 2, and then scans from the end of the header. LENGTH gives the bytes
	 * from the match to the end of the blob, OFFSET gives the match index, and -1 means no match.
	 */
	private static int FindOtherFileInOleObject(byte[] aBundle, LengthOrOffset aLengthOrOffset)
	{
		int ret;

		int bundleLength = aBundle.length;
		if (bundleLength<OBJECTHEADER_SIZE)
			ret = -1;
		else
		{
			int offset = 0;

			short objectSignature = bytesToShort(aBundle,offset);
			offset += 2;
			if (objectSignature!=BMP_OBJECTHEADER_SIGNATURE)
				ret = -1;
			else
			{
				short objectHeaderSize = bytesToShort(aBundle,offset);
				offset += 2;

				int objectType = bytesToInt(aBundle,offset);
				offset += 4;

				short objectNameSize = bytesToShort(aBundle,offset);
				offset += 2;

				short objectDescriptorSize = bytesToShort(aBundle,offset);
				offset += 2;

				if (bundleLength<OBJECTHEADER_SIZE+objectNameSize+objectDescriptorSize)
					ret = -1;
				else
				{
					short objectWidth = bytesToShort(aBundle,offset);
					offset += 2;
					short objectHeight = bytesToShort(aBundle,offset);
					offset += 2;
					short objectSizeWidth = bytesToShort(aBundle,offset);
					offset += 2;
					short objectSizeHeight = bytesToShort(aBundle,offset);
					offset += 2;

					String objectName = bytesToString(aBundle,offset,objectNameSize-1);
					offset = (int)OBJECTHEADER_SIZE+objectNameSize;

					String objectDescriptor = bytesToString(aBundle,offset,objectDescriptorSize-1);
					offset += objectDescriptorSize;

					//
					// Did we arrive at the point we expected?
					//
					if (objectHeaderSize!=offset)
						ret = -1;
					else if (objectHeaderSize!=OBJECTHEADER_SIZE+objectNameSize+objectDescriptorSize)
						ret = -1;
					else
					{
						if (objectType==OBJECTHEADER_OBJECTTYPE)
						{
							offset = objectHeaderSize;
							int ll = bundleLength-objectHeaderSize;
							for (;ll>=2;)
							{
								// A match is FF D8 (JPEG start) or the six ASCII bytes GIF89a; the
								// GIF test needs six remaining bytes.
								if (((aBundle[offset+0]==(byte)0xFF && aBundle[offset+1]==(byte)0xD8))	// JPEG
								||	((ll>=6 &&
									 aBundle[offset+0]=='G' &&
									 aBundle[offset+1]=='I' &&
									 aBundle[offset+2]=='F' &&
									 aBundle[offset+3]=='8' &&
									 aBundle[offset+4]=='9' &&
									 aBundle[offset+5]=='a')))													// GIF
									switch (aLengthOrOffset)
								{
									case LENGTH:
										ret = ll;
										return ret;
									case OFFSET:
										ret = offset;
										return ret;
									default:
										ret = -1;
										return ret;
								}
								else
								{
									// After a miss, scanning gives up with -1 once fewer than 6
									// bytes remain.
									if (ll<6)
									{
										ret = -1;
										return ret;
									}
									else
									{
										++offset;
										--ll;
									}
								}
							}

							ret = -1;
						}
						else
							ret = -1;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Tries the BMP layout first and falls back to the JPEG/GIF scan; each finder runs twice, once
	 * per LengthOrOffset. Returns null when neither finds data or when BitmapFactory cannot decode
	 * the range.
	 */
	public static Bitmap oleObjectToBitmap(byte[] aBundle)
	{
		Bitmap ret;

		int length = FindBitmapFileInOleObject(aBundle,LengthOrOffset.LENGTH);
		int offset = length!=-1 ? FindBitmapFileInOleObject(aBundle,LengthOrOffset.OFFSET) : -1;
		if (length==-1 || offset==-1)
		{
			length = FindOtherFileInOleObject(aBundle,LengthOrOffset.LENGTH);
			offset = length!=-1 ? FindOtherFileInOleObject(aBundle,LengthOrOffset.OFFSET) : -1;
		}
		if (length==-1 || offset==-1)
			ret = null;
		else
			ret = BitmapFactory.decodeByteArray(aBundle,offset,length);

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void shortToBytes(short aValue, byte[] aBundle, int anOffset)
	{
		// Splits the value into little-endian bytes, low byte first, mirroring bytesToShort.
		byte byte1 = (byte)(aValue & 0xFF);
		byte byte2 = (byte)((aValue>>>8) & 0xFF);

		aBundle[anOffset+0] = byte1;
		aBundle[anOffset+1] = byte2;
	}

	private static void intToBytes(int aValue, byte[] aBundle, int offset)
	{
		// Writes all four bytes little-endian, mirroring bytesToInt.
		byte byte1 = (byte)(aValue & 0xFF);
		byte byte2 = (byte)((aValue>>>8) & 0xFF);
		byte byte3 = (byte)((aValue>>>16) & 0xFF);
		byte byte4 = (byte)((aValue>>>24) & 0xFF);

		aBundle[offset+0] = byte1;
		aBundle[offset+1] = byte2;
		aBundle[offset+2] = byte3;
		aBundle[offset+3] = byte4;
	}

	private static void stringToBytes(String aValue, byte[] aBundle, int offset)
	{
		int i;
		for (i=0;i<aValue.length();++i)
		{
			char chr = aValue.charAt(i);
			// Each char is narrowed to its low 8 bits, so only single-byte characters survive
			// unchanged.
			byte byt = (byte)chr;
			aBundle[offset+i] = byt;
		}
		aBundle[offset+i] = 0;	// this accounts for the +1 we add to the string size counter
	}

	// When rotated is true, the pixels are written rotated by 90 degrees
	public static byte[] bitmapToOleObject(boolean rotated,Bitmap aBitmap)
	{
		byte[] ret;

		// Returns null for a null bitmap. Otherwise it returns a buffer sized exactly for header,
		// image and footer, filled front to back by a running offset.
		if (aBitmap==null)
			ret = null;
		else
		{
			int width,height;
			if (rotated)
			{
				// Rotation swaps the output dimensions: a 100x40 bitmap becomes a BMP 40 wide and
				// 100 tall.
				width = aBitmap.getHeight();	// yes, inverted
				height = aBitmap.getWidth();	// yes, inverted
			}
			else
			{
				width = aBitmap.getWidth();
				height = aBitmap.getHeight();
			}
			int rowsize = width*3;	// since each cell is 3 bytes, we get the raw (not-aligned) size of a row
			int padding;
			// BMP rows must be multiples of 4 bytes. Width 10 gives 30 raw bytes, padding 4 - 2 =
			// 2 and rowsize 32; width 4 gives 12 bytes, where padding 4 is turned into 0.
			padding = 4-rowsize%4;
			if (padding==4)
				padding = 0;	// row is already aligned
			rowsize += padding;

			// Width 10 and height 5 give 20 + 13 + 14 + 27 + 4 + 14 + 40 + 5*32 + 13 = 305 bytes.
			int bufferlength =						 OBJECTHEADER_SIZE+
							   ("" + BMP_OBJECTHEADER_NAME).length()+1+
							   ("" + BMP_OBJECTHEADER_CLASS).length()+1+
							   BMP_IMAGE_OBJECT_HEADER.length+4+		// +4 for size of BMP file
							   BITMAPFILEHEADER_SIZE+
							   BITMAPINFOHEADER_SIZE+
							   height*rowsize+
							   BMP_IMAGE_OBJECT_FOOTER.length;
			byte[] arr = new byte[bufferlength];
			int offset = 0;

			shortToBytes(BMP_OBJECTHEADER_SIGNATURE,arr,offset);						offset += 2;
			// The header size counts the 20 fixed bytes plus both strings with terminators, 47
			// here; FindBitmapFileInOleObject requires this exact value.
			shortToBytes((short)(OBJECTHEADER_SIZE+										// total size of the object header
							("" + BMP_OBJECTHEADER_NAME).length()+1+
							("" + BMP_OBJECTHEADER_CLASS).length()+1),arr,offset);		offset += 2;
			intToBytes(OBJECTHEADER_OBJECTTYPE,arr,offset);					 			offset += 4;
			shortToBytes((short)(("" + BMP_OBJECTHEADER_NAME).length()+1), 	arr,offset);offset += 2;	// +1 for the null at the end
			shortToBytes((short)(("" + BMP_OBJECTHEADER_CLASS).length()+1),	arr,offset);offset += 2;	// +1 for the null at the end
			shortToBytes(OBJECTHEADER_SIZE,								 	arr,offset);offset += 2;	// offset of the name
			shortToBytes((short)(OBJECTHEADER_SIZE+
							("" + BMP_OBJECTHEADER_NAME).length()+1),	 	arr,offset);offset += 2;	// offset of the class, +1 for the null at the end of the name
			shortToBytes(BMP_OBJECTHEADER_OBJECTSIZE_WIDTH,					arr,offset);offset += 2;
			shortToBytes(BMP_OBJECTHEADER_OBJECTSIZE_HEIGHT,				arr,offset);offset += 2;

			stringToBytes(BMP_OBJECTHEADER_NAME,arr,offset);							offset += BMP_OBJECTHEADER_NAME.length();
			arr[offset] = 0;															++offset;
			stringToBytes(BMP_OBJECTHEADER_CLASS,arr,offset);							offset += BMP_OBJECTHEADER_CLASS.length();
			arr[offset] = 0;															++offset;

			for (int i=0; i<BMP_IMAGE_OBJECT_HEADER.length; ++i)
			{
				arr[offset]=BMP_IMAGE_OBJECT_HEADER[i];
				++offset;
			}

			// The same BMP file size is written twice: here as the length field the reader returns
			// for LENGTH, and again below as bfSize.
			intToBytes(height*rowsize+BITMAPFILEHEADER_SIZE+BITMAPINFOHEADER_SIZE,arr,offset);		offset += 4;	// size of the BMP file

			arr[offset] = 'B';																++offset;		// BITMAPFILEHEADER bfType - 0x4D42 = "BM"
			arr[offset] = 'M';																++offset;		// BITMAPFILEHEADER bfType

			intToBytes(height*rowsize+BITMAPFILEHEADER_SIZE+BITMAPINFOHEADER_SIZE,arr,offset);		offset += 4;	// BITMAPFILEHEADER bfSize

			shortToBytes((short)0,arr,offset);																offset += 2;	// BITMAPFILEHEADER bfReserved1
			shortToBytes((short)0,arr,offset);																offset += 2;	// BITMAPFILEHEADER bfReserved2

			intToBytes(BITMAPFILEHEADER_SIZE+BITMAPINFOHEADER_SIZE,arr,offset);					offset += 4;	// BITMAPFILEHEADER bfOffBits

			intToBytes(BITMAPINFOHEADER_SIZE,arr,offset);										offset += 4;	// BITMAPINFOHEADER biSize
			intToBytes(width,arr,offset);														offset += 4;	// BITMAPINFOHEADER biWidth
			// A positive height marks a bottom-up BMP, so the pixel rows below start with the
			// image's last row.
			intToBytes(height,arr,offset);														offset += 4;	// BITMAPINFOHEADER biHeight
			shortToBytes((short)1,arr,offset);													offset += 2;	// BITMAPINFOHEADER biPlanes
			shortToBytes((short)24,arr,offset);													offset += 2;	// BITMAPINFOHEADER biBitCount
			intToBytes(0,arr,offset);															offset += 4;	// BITMAPINFOHEADER biCompression
			intToBytes(rowsize*height,arr,offset);												offset += 4;	// BITMAPINFOHEADER biSizeImage
			intToBytes(0,arr,offset);															offset += 4;	// BITMAPINFOHEADER biXPelsPerMeter
			intToBytes(0,arr,offset);															offset += 4;	// BITMAPINFOHEADER biYPelsPerMeter
			intToBytes(0,arr,offset);															offset += 4;	// BITMAPINFOHEADER biClrUsed
			intToBytes(0,arr,offset);															offset += 4;	// BITMAPINFOHEADER biClrImportant

			int pixels[] = new int[width*height];

			if (rotated)	// pixels are inserted rotated by 90 degrees
			{
				// Pixels are read with a stride equal to the bitmap width, so pixels[ix*height+iy]
				// is source row ix, column iy. Each output row walks one source column, taking
				// rows from last to first, and output rows take columns from last to first.
				aBitmap.getPixels(pixels,0,height,0,0,height,width);	// yes, this is it: the height is used as the width
				for (int iy=height-1;iy>=0;--iy)
				{
					for (int ix=width-1;ix>=0;--ix)
					{
						int pixelcolor = pixels[ix*height+iy];
						// Only the low three bytes of the ARGB color are kept, in blue, green, red
						// order; alpha is dropped.
						byte b = (byte)((pixelcolor>>8*0) & 0xFF);
						byte g = (byte)((pixelcolor>>8*1) & 0xFF);
						byte r = (byte)((pixelcolor>>8*2) & 0xFF);

						arr[offset] = b;																	++offset;
						arr[offset] = g;																	++offset;
						arr[offset] = r;																	++offset;
					}
					// Zero bytes fill each row out to rowsize.
					for (int pad=0; pad<padding; ++pad)
					{
						arr[offset] = 0;																	++offset;
					}
				}
			}
			else	// here, on the other hand, pixels are inserted normally
			{
				aBitmap.getPixels(pixels,0,width,0,0,width,height);
				for (int iy=0;iy<height;++iy)
				{
					for (int ix=0;ix<width;++ix)
					{
						// Output row iy takes source row height-iy-1, matching the bottom-up
						// order.
						int pixelcolor = pixels[(height-iy-1)*width+ix];
						byte b = (byte)((pixelcolor>>8*0) & 0xFF);
						byte g = (byte)((pixelcolor>>8*1) & 0xFF);
						byte r = (byte)((pixelcolor>>8*2) & 0xFF);

						arr[offset] = b;																	++offset;
						arr[offset] = g;																	++offset;
						arr[offset] = r;																	++offset;
					}
					for (int pad=0; pad<padding; ++pad)
					{
						arr[offset] = 0;																	++offset;
					}
				}
			}

			// The fixed footer bytes are appended unchanged after the last pixel row.
			for (int i=0; i<BMP_IMAGE_OBJECT_FOOTER.length; ++i)
			{
				arr[offset]=BMP_IMAGE_OBJECT_FOOTER[i];
				++offset;
			}

			ret = arr;
		}

		return ret;
	}
}
