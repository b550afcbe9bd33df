/*
 * Checks the SWF signature and reads the stage size from the RECT record that follows the 8-byte
 * header, then copies the file's bytes unchanged on request. For compressed (CWS) files the RECT
 * is read from inflated data, so in both cases readBits starts on a stream positioned at the
 * RECT's first byte.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public class Flash extends Media {

	long NBITSLENGTH = 5;

	public Flash() {
		this.mimetype = "application/x-shockwave-flash";
	}

	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		// verify that it's a valid Flash file
		SeekableInput sii = openSeekableImageStream();
		try {
			// Bytes 0-2: FWS or CWS
			// Byte 3: version
			// Bytes 4-7: file length
			sii.seek(0);
			byte[] buf = new byte[3];
			sii.readFully(buf);
			if ((buf[0] != 'F' || buf[1] != 'W' || buf[2] != 'S')
					&& (buf[0] != 'C' || buf[1] != 'W' || buf[2] != 'S')) {
				throw new ImageFormatException(
						"Invalid SWF signature in file '" + toDisplayString()
								+ "'");
			}
			// Moves past the version byte and the 4-byte length, so an uncompressed RECT starts at
			// offset 8.
			sii.skipBytes(5);
			if (buf[0] == 'C') { // CWS: all from byte 8 on is zlib data; the RECT takes at most 17 bytes
				InputStream z = openImageStream();
				z.skipNBytes(8);
				sii.close();
				sii = new SeekableByteArrayInputStream(new InflaterInputStream(z).readNBytes(17));
				z.close();
			}
			// Rect struct 5 bits for NBits
			long[] bits = readBits(sii, NBITSLENGTH, 0, 0);
			long nbits = bits[0];
			bits = readBits(sii, nbits, bits[1], bits[2]);
			long xMin = correctSign(bits[0], nbits);
			bits = readBits(sii, nbits, bits[1], bits[2]);
			long xMax = correctSign(bits[0], nbits);
			bits = readBits(sii, nbits, bits[1], bits[2]);
			long yMin = correctSign(bits[0], nbits);
			bits = readBits(sii, nbits, bits[1], bits[2]);
			long yMax = correctSign(bits[0], nbits);
			// RECT values are in twips, 20 per pixel, so integer division truncates to whole
			// pixels.
			pxWidth = Math.abs(xMax - xMin) / 20;
			pxHeight = Math.abs(yMax - yMin) / 20;

		} catch (EOFException e) {
			throw new ImageFormatException(
					"Premature end of file or corrupt data in FLASH media "
							+ toDisplayString(), mimetype);
		} finally {
			sii.close();
		}

		// Bounding box
		setDimensions();
	}

	/**
	 * Reads numBits bits, most significant first; posBits and acc carry the still-unread low bits
	 * of the last byte, and the returned array {value, new posBits, new acc} feeds the next call.
	 * Example: the first call asks for 5 bits from posBits 0, reads no whole bytes, computes rest
	 * 3, returns the top 5 bits of the first byte and keeps its low 3 bits as acc.
	 */
	long[] readBits(SeekableInput sii, long numBits, long posBits, long acc)
			throws IOException {
		long lacc;
		long rest;
		if (numBits > posBits) {
			lacc = acc;
			for (int i = 0; i < (numBits - posBits) / 8; i++) {
				lacc = (lacc << 8) + sii.readUnsignedByte();
			}
			rest = (8 - (numBits - posBits) % 8) % 8;
			if (rest > 0) {
				int head = sii.readUnsignedByte();

				int mask = (1 << (int) rest) - 1;
				posBits = rest;
				acc = head & mask;
				lacc = (lacc << (8 - (int) rest)) + (head >> (int) rest);
			} else {
				posBits = 0;
				acc = 0;
			}
		} else {
			lacc = acc >> (int) (posBits - numBits);
			posBits = posBits - numBits;
			int mask = (1 << (int) posBits) - 1;
			acc = acc & mask;
		}
		return new long[] { lacc, posBits, acc };
	}

	/**
	 * Interprets num as a bits-wide two's complement value; for example bits 4 and num 14 (1110)
	 * has the top bit set, ~num & 7 is 1, and the result is -2.
	 */
	long correctSign(long num, long bits) {
		if ((num >> (int) (bits - 1)) != 0) {
			// correct result for negative numbers
			long mask = (1 << (int) (bits - 1)) - 1;
			return -(((~num) & mask) + 1);
		} else {
			return num;
		}
	}

	public void copyData(OutputStream os, ObjectRecordCoordinator codr)
			throws IOException, ImageFormatException {
		InputStream is = openImageStream();
		try {
			byte[] buf = new byte[codr != null ? codr.getRecordLength() : 8192];
			for (int n = is.read(buf); n != -1; n = is.read(buf)) {
				if (codr != null) {
					codr.beginRecord(os, n);
				}
				os.write(buf, 0, n);
				if (codr != null) {
					codr.endRecord(os, n);
				}
			}
		} finally {
			is.close();
		}
	}
}
