/*
 * Rebuilds each tile of a packed stream as an in-memory PNG and decodes it with Image.createImage.
 * loadImages reads a shared palette and a tile count, then sizes a buffer per tile and fills it
 * through writeChunk, which appends at pos and stamps each chunk's CRC from the table loadImages
 * builds on first use. buffer and pos are shared instance state, so calls must not overlap.
 */
package codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads tiles from a packed stream. Each tile is rebuilt as a PNG
 * so we can use Image.createImage.
 */
public class ImageLoader {

	private byte[] buffer;
	private int pos;
	private int[] crcTable;
	
	public final void reset() {
		buffer = null;
		crcTable = null;
	}
	
	/**
	 * Standard CRC-32: starts from all ones, folds one byte per step through crcTable, then
	 * inverts; crcTable must already be built.
	 */
	private int crc(byte[] buffer, int off, int len) {
		int c = 0xffffffff;

		while (len-- > 0) {
			int b = buffer[off++] & 0xff;
			c = (c >>> 8) ^ crcTable[(c ^ b) & 0xff];
		}

		return ~c;
	}

	/**
	 * Appends length, type, data and CRC at pos, so each chunk takes length + 12 bytes; the CRC
	 * covers the type and data but not the length field.
	 */
	private void writeChunk(int type, byte[] data, int length) {

		// Length
		writeInt(buffer, pos, length);
		pos += 4;

		int crcPos = pos;

		// Type of data
		writeInt(buffer, pos, type);
		pos += 4;

		if (data != null) {

			System.arraycopy(data, 0, buffer, pos, length);
			pos += length;
		}

		// Store CRC
		int crc = crc(buffer, crcPos, length + 4);

		writeInt(buffer, pos, crc);
		pos += 4;
	}

	/**
	 * Writes val big-endian, so 0x0102 becomes 00 00 01 02.
	 */
	private void writeInt(byte[] buffer, int offset, int val) {

		buffer[offset + 3] = (byte) (val & 0xff);
		val = val >>> 8;
		buffer[offset + 2] = (byte) (val & 0xff);
		val = val >>> 8;
		buffer[offset + 1] = (byte) (val & 0xff);
		buffer[offset] = (byte) (val >>> 8);
	}

	public final Image[] loadImages(InputStream inputStream, byte[] customPalette) {

		DataInputStream dis = null;
		int totalTiles = 0;
		Image[] tiles = null;

		try {
			// Generate crc Table?
			if (crcTable == null) {
				crcTable = new int[256];
				for (int n = 0; n <= 255; n++) {
					int c = n;
					for (int k = 0; k <= 7; k++) {
						if ((c & 1) == 1)
							c = 0xedb88320 ^ (c >>> 1);
						else
							c = c >>> 1;
					}
					crcTable[n] = c;
				}
			}

			dis = new DataInputStream(inputStream);

			// The stream's palette is always read, even when a custom palette replaces it, so the
			// tile data that follows stays aligned.
			int paletteSize = dis.readShort();
			byte[] palette = new byte[paletteSize];
			for (int i = 0; i < paletteSize; i++)
				palette[i] = dis.readByte();

			// We have a custom palette?
			if (customPalette != null) {
				palette = customPalette;
				paletteSize = customPalette.length;
			}

			totalTiles = dis.readByte() & 0xff; // Total tiles

			tiles = new Image[totalTiles];

			for (int z = 0; z < totalTiles; z++) {

				byte bitDepth = dis.readByte();

				// Read transparency data
				byte[] transparency = new byte[dis.readByte() & 0xff];
				for (int i = 0; i < transparency.length; i++)
					transparency[i] = dis.readByte();

				int width = dis.readShort() & 0xffff;

				int height = dis.readShort() & 0xffff;

				// Total compressed bytes
				int imageDataSize = dis.readShort() & 0xffff;

				// 33 is the 8-byte signature plus the 25-byte header chunk; e.g. palette 48, no
				// transparency and 100 data bytes give 33 + 60 + 112 + 12 = 217.
				int bufferSize = 33 + (8 + paletteSize + 4);

				if ( transparency.length > 0)
					bufferSize += 8 + transparency.length + 4;

				bufferSize += 8 + imageDataSize + 4;
				bufferSize += 12; // IEND

				buffer = new byte[bufferSize];
				pos = 0;

				// HEADER
				writeInt(buffer, pos, 0x89504e47);
				pos += 4;
				writeInt(buffer, pos, 0x0d0a1a0a);
				pos += 4;

				// IHDR
				byte[] ihdr = new byte[13];

				writeInt(ihdr, 0, width);
				writeInt(ihdr, 4, height);

				ihdr[8] = bitDepth;
				ihdr[9] = 3; // Color type: Indexed

				writeChunk(0x49484452, ihdr, 13);
				writeChunk(0x504C5445, palette,
						Math.min(palette.length, (1 << bitDepth) * 3));
				
				if ( transparency.length > 0 )
					writeChunk(0x74524e53, transparency, transparency.length);
				

				byte[] imageData = new byte[imageDataSize];
				for (int i = 0; i < imageDataSize; i++) {
					imageData[i] = dis.readByte();
				}

				writeChunk(0x49444154, imageData, imageData.length);

				writeChunk(0x49454e44, null, 0);

				tiles[z] = Image.createImage(buffer, 0, buffer.length);

			}

		} catch (Exception e) {
			// A failure stops the load; tiles then keeps null entries for tiles not yet built, or
			// is itself null if the count was never read.
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
				// Nothing to do
			}
			buffer = null;
		}

		return tiles;
	}
}
