/*
 * Encodes a screen-sized Image as an uncompressed RGB PNG, one row at a time, so the work can be
 * spread over several calls. writePngHeader writes the signature, the IHDR chunk and the start of
 * a single IDAT chunk, and resets the shared row counter and running CRC. Each writeRows call then
 * writes one stored deflate block; after the last row it adds the Adler-32, the IDAT CRC and the
 * IEND chunk. The same image and stream must be passed on every call, because the final checksum
 * rereads every row.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngWriter
{
	/**
	 * startState ends up 0 and finalState 1; state holds one of them.
	 */
	private static byte initialState 	= 0;
	private static byte startState 		= initialState++;
	private static byte finalState 		= initialState++;

	// Nothing is written until writePngHeader resets the state
	private static byte state 			= finalState;


	private static short imageHeight;
	private static short rowIndex;

	/**
	 * Running CRC of the IDAT chunk, fed the type and each data byte as it is written, so the
	 * chunk is never buffered.
	 */
	private static int crc;
	private static int[] rowPixels;
	private static int[] crcTable 		= null;


	public static void writePngHeader(DataOutputStream out)
		throws IOException
	{
		// PNG signature bytes
		out.write(
			new byte[] { 
				(byte)0x89, 
				(byte)0x50, 
				(byte)0x4E, 
				(byte)0x47, 
				(byte)0x0D, 
				(byte)0x0A, 
				(byte)0x1A, 
				(byte)0x0A 
			}
		);

		int imageWidth 	= Screen.screenWidth;
		int imageHeight = Screen.screenHeight;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
		DataOutputStream chunkOut =  new DataOutputStream(baos);

		// Image width
		chunkOut.writeInt(imageWidth);

		// Image height
		chunkOut.writeInt(imageHeight);

		// Bit depth
		chunkOut.writeByte(8);

		// Colour type
		chunkOut.writeByte(2);

		// Compression method
		chunkOut.writeByte(0);

		// Filter method
		chunkOut.writeByte(0);

		// Interlace method
		chunkOut.writeByte(0);

		out.write(makeChunk("IHDR", baos.toByteArray()));

		state 			= startState;
		PngWriter.imageHeight 	= Screen.screenHeight;
		rowIndex 		= 0;
		crc 			= 0xFFFFFFFF;

		// One stored deflate block per row (5 header bytes, filter byte, RGB data), plus zlib header and Adler-32
		out.writeInt((3 * Screen.screenWidth + 1 + 5) * Screen.screenHeight + 6);
		String s = "IDAT";
		out.write(s.getBytes());
		// The chunk CRC covers the type as well as the data.
		crc = updateCrcByte(crc, s.getBytes()[0]);
		crc = updateCrcByte(crc, s.getBytes()[1]);
		crc = updateCrcByte(crc, s.getBytes()[2]);
		crc = updateCrcByte(crc, s.getBytes()[3]);

		// Two-byte zlib header for the stream that the stored blocks make up.
		out.writeByte(0x78);
		crc = updateCrcByte(crc, (byte)0x78);

		out.writeByte(0x01);
		crc = updateCrcByte(crc, (byte)0x01);
	}


	public static short getProgressPercent()
	{
		// Rows written as a percentage: 160 of 320 rows gives 50.
		return imageHeight == 0 ? 0 : (short)(rowIndex * 100 / imageHeight);
	}


	public static void writeRows(Image image, DataOutputStream out)
	{
		try
		{
			// Does nothing before writePngHeader or after the last row.
			if( state == finalState || rowIndex >= imageHeight )
			{
				return;
			}
			else
			if( rowPixels == null )
			{
				rowPixels = new int[Screen.screenWidth];
			}
			
			boolean isLastRow = rowIndex == imageHeight - 1;

			// The first byte of each stored block is its header, with the final-block bit set only
			// for the last row.
			if( isLastRow )
			{
				out.writeByte(1);
				crc = updateCrcByte(crc, (byte)1);
			}
			else
			{
				out.writeByte(0);
				crc = updateCrcByte(crc, (byte)0);
			}

			// Block length is one filter byte plus three bytes per pixel, written low byte first
			// and then as its one's complement; it must fit in 16 bits, so the width must be at
			// most 21844.
			char nLen = (char)(1 + 3 * Screen.screenWidth);
			byte lenLow = (byte)(nLen & 0xff);
			out.writeByte(lenLow);
			crc = updateCrcByte(crc, lenLow);

			byte lenHigh = (byte)(nLen >> 8 & 0xff);
			out.writeByte(lenHigh);
			crc = updateCrcByte(crc, lenHigh);

			char nNlen = (char)~nLen;
			byte nlenLow = (byte)(nNlen & 0xff);
			out.writeByte(nlenLow);
			crc = updateCrcByte(crc, nlenLow);

			byte nlenHigh = (byte)(nNlen >> 8 & 0xff);
			out.writeByte(nlenHigh);
			crc = updateCrcByte(crc, nlenHigh);

			image.getRGB(rowPixels, 0, Screen.screenWidth, 0, rowIndex, Screen.screenWidth, 1);

			// Filter type 0 leaves the row bytes unfiltered.
			out.writeByte(0);
			crc = updateCrcByte(crc, (byte)0);

			for( int x = 0; x < Screen.screenWidth; x++ )
			{
				int pixel = rowPixels[x];
				// Alpha is dropped; only red, green and blue are written.
				byte r = (byte)(pixel >>> 16 & 0xff);
				byte g = (byte)(pixel >>> 8 & 0xff);
				byte b = (byte)(pixel & 0xff);

				out.writeByte(r);
				crc = updateCrcByte(crc, r);

				out.writeByte(g);
				crc = updateCrcByte(crc, g);

				out.writeByte(b);
				crc = updateCrcByte(crc, b);
			}
			
			rowIndex++;

			if( rowIndex == imageHeight )
			{
				state 				= finalState;
				
				int s1 				= 1;
				int s2 				= 0;
				
				if( rowPixels == null )
				{
					rowPixels = new int[Screen.screenWidth];
				}
				
				// Adler-32 over all rows, each prefixed by its zero filter byte
				for( int y = 0; y < Screen.screenHeight; y++ )
				{
					image.getRGB(rowPixels, 0, Screen.screenWidth, 0, y, Screen.screenWidth, 1);
					s1 %= 65521;
					// The zero filter byte adds nothing to s1 but still adds s1 to s2, which is
					// why s2 is stepped before the pixels.
					s2 = (s2 + s1) % 65521;

					for( int x = 0; x < Screen.screenWidth; x++ )
					{
						int pixel 		= rowPixels[x];
						byte r 			= (byte)(pixel >>> 16 & 0xff);
						byte g 			= (byte)(pixel >>> 8 & 0xff);
						byte b 			= (byte)(pixel & 0xff);
						
						s1 				= (s1 + (r >= 0 ? r : r + 256)) % 65521;
						s2 				= (s2 + s1) % 65521;
						s1 				= (s1 + (g >= 0 ? g : g + 256)) % 65521;
						s2 				= (s2 + s1) % 65521;
						s1 				= (s1 + (b >= 0 ? b : b + 256)) % 65521;
						s2 				= (s2 + s1) % 65521;
					}
				}
				
				int adler = (s2 << 16) + s1;

				// Written big-endian after the last block and, as chunk data, also fed into the
				// CRC.
				out.writeInt(adler);

				crc = updateCrcByte(crc, (byte)(adler >> 24));
				crc = updateCrcByte(crc, (byte)(adler >> 16 & 0xFF));
				crc = updateCrcByte(crc, (byte)(adler >> 8 & 0xFF));
				crc = updateCrcByte(crc, (byte)(adler & 0xFF));

				// The CRC is stored inverted, which closes the IDAT chunk.
				out.writeInt(~crc);

				out.write(makeChunk("IEND", new byte[0]));
			}
		}
		catch( Throwable t )
		{
			throw PngWriter.<RuntimeException>rethrowUnchecked(t);
		}
	}


	private static byte[] makeChunk(String type, byte[] data)
		throws IOException
	{
			// Builds a complete chunk: length, type, data, and the inverted CRC over type and
			// data.
			ByteArrayOutputStream bs = new ByteArrayOutputStream(data.length + 12);

			DataOutputStream dos = new DataOutputStream(bs);
			dos.writeInt(data.length);

			byte[] typeBytes = new byte[4];

			for( int i = 0; i < 4; i++ )
			{
				typeBytes[i] = (byte)type.charAt(i);
			}

			dos.write(typeBytes);
			dos.write(data);

			int crc = updateCrc(updateCrc(0xFFFFFFFF, typeBytes), data);

			dos.writeInt(~crc);

			return bs.toByteArray();
	}



	private static void initCrcTable()
	{
		// Byte-wise lookup table for the reflected CRC-32 that PNG chunks use, built on first use.
		crcTable = new int[256];

		for( int i = 0; i < 256; i++ )
		{
			int c = i;

			for( int k = 0; k < 8; k++ )
			{
				c = (c & 1) > 0 ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
			}

			crcTable[i] = c;
		}
	}


	private static int updateCrc(int crc, byte[] b)
	{
		if( crcTable == null )
		{
			initCrcTable();
		}

		for( int n = 0; n < b.length; n++ )
		{
			crc = crcTable[(crc ^ b[n]) & 0xff] ^ (crc >>> 8);
		}

		return crc;
	}


	private static int updateCrcByte(int crc, byte b)
	{
		if( crcTable == null )
		{
			initCrcTable();
		}

		// One table step per byte: the low byte of crc XOR b picks the entry.
		return crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}


	// Rethrows any throwable unchanged, so stream errors pass through without being declared
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}

}
