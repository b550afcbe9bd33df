package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * PNG image handler. A plain PNG (not interlaced, no alpha, transparency only as one colour key)
 * is copied: its IDAT data is a Flate stream with the PNG predictor. Any other is expanded, a
 * palette into RGB, with the alpha channel or the tRNS transparency as a separate alpha plane.
 */
public class PNGImage extends BitmapImage {

	private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	/** PNG colour type: 0 gray, 2 RGB, 3 palette, 4 gray and alpha, 6 RGB and alpha */
	private int colorType;
	/** The concatenated IDAT chunks */
	private byte[] data;
	/** The tRNS chunk, or null */
	private byte[] trns;

	public PNGImage() {
		mimetype = "image/png";
	}

	public void parse() throws IOException, ImageFormatException {
		SeekableInput in = openSeekableImageStream();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		boolean interlaced = false;
		try {
			byte[] b = new byte[8];
			in.readFully(b);
			if (!Arrays.equals(b, SIGNATURE))
				throw new ImageFormatException("Invalid PNG signature in file '" + toDisplayString() + "'", mimetype);
			for (String type = ""; !type.equals("IEND");) {
				int len = in.readInt();
				in.readFully(b, 0, 4);
				type = new String(b, 0, 4, StandardCharsets.ISO_8859_1);
				if (len < 0 || len > in.length() - in.getFilePointer())
					throw new EOFException();
				byte[] c = new byte[len];
				in.readFully(c);
				in.skipBytes(4); // CRC
				ByteBuffer bb = ByteBuffer.wrap(c);
				switch (type) {
				case "IHDR":
					pxWidth = bb.getInt();
					pxHeight = bb.getInt();
					bitsPerComponent = c[8];
					colorType = c[9];
					interlaced = c[12] != 0;
					break;
				case "PLTE":
					colorTable = c;
					break;
				case "tRNS":
					trns = c;
					break;
				case "pHYs":
					if (c[8] == 1) { // pixels per metre; unit 0 gives only the aspect ratio
						horzResolution = bb.getInt() * 0.0254;
						vertResolution = bb.getInt() * 0.0254;
						noResolution = false;
					}
					break;
				case "IDAT":
					idat.write(c);
					break;
				}
			}
		} catch (EOFException e) {
			throw new ImageFormatException("Premature end of file or corrupt data in PNG image "
					+ toDisplayString(), mimetype);
		} finally {
			in.close();
		}
		if (pxWidth <= 0 || pxHeight <= 0 || colorType == 3 && colorTable == null)
			throw new ImageFormatException("Missing IHDR or PLTE in PNG image " + toDisplayString(), mimetype);
		data = idat.toByteArray();
		colorSpace = (short) (colorType == 3 ? 6 : (colorType & 2) != 0 ? 1 : 4);
		// tRNS as the colour key PDF's /Mask can hold: one gray or RGB value of at most 8 bits,
		// or a single palette entry that is fully transparent while all others are opaque
		if (trns != null && colorType != 3 && bitsPerComponent <= 8) {
			transparentColor = new byte[trns.length / 2];
			for (int i = 0; i < transparentColor.length; i++)
				transparentColor[i] = trns[2 * i + 1];
		} else if (trns != null && colorType == 3) {
			int key = -1, opaque = 0;
			for (int i = 0; i < trns.length; i++)
				if (trns[i] == 0 && key < 0)
					key = i;
				else if (trns[i] == -1)
					opaque++;
			if (key >= 0 && opaque == trns.length - 1)
				transparentColor = new byte[] { (byte) key };
		}
		canCopyData = !interlaced && colorType < 4 && (trns == null || transparentColor != null);
		if (canCopyData) {
			compressionMethod = 2;
			predictor = 2;
		} else {
			transparentColor = null;
			separatedAlphaChannel = colorType >= 4 || trns != null;
			if (colorType == 3) {
				colorSpace = 1;
				bitsPerComponent = 8;
			}
		}
		setDimensions();
	}

	public void copyData(OutputStream os, ObjectRecordCoordinator codr) throws IOException {
		int step = codr != null ? codr.getRecordLength() : data.length;
		for (int off = 0; off < data.length; off += step) {
			int n = Math.min(step, data.length - off);
			if (codr != null)
				codr.beginRecord(os, n);
			os.write(data, off, n);
			if (codr != null)
				codr.endRecord(os, n);
		}
	}

	public void expandData(OutputStream os, ObjectRecordCoordinator codr) throws IOException, ImageFormatException {
		expandData(os, codr, false);
	}

	/**
	 * Writes the colour samples, or with alphaOnly the alpha plane, at bitsPerComponent. The
	 * decoding (inflating, unfiltering, de-interlacing) is the JDK's; its raster holds the
	 * file's own samples: palette indices, or the components with an alpha band last, which
	 * it also makes from a gray or RGB tRNS key.
	 */
	public void expandData(OutputStream os, ObjectRecordCoordinator codr, boolean alphaOnly)
			throws IOException, ImageFormatException {
		Raster r;
		try (InputStream in = openImageStream()) {
			r = ImageIO.read(in).getRaster();
		}
		int bpc = bitsPerComponent, max = (1 << bpc) - 1;
		int comps = alphaOnly ? 1 : colorSpace == 1 ? 3 : 1;
		int[] px = new int[r.getNumBands()];
		int[] out = new int[comps];
		byte[] row = new byte[(pxWidth * comps * bpc + 7) / 8];
		for (int y = 0; y < pxHeight; y++) {
			Arrays.fill(row, (byte) 0);
			for (int x = 0, bit = 0; x < pxWidth; x++) {
				r.getPixel(x, y, px);
				if (colorType == 3 && alphaOnly)
					out[0] = px[0] < trns.length ? trns[px[0]] & 0xFF : max;
				else if (colorType == 3)
					for (int i = 0; i < 3; i++)
						out[i] = colorTable[3 * px[0] + i] & 0xFF;
				else if (alphaOnly) // the alpha band follows the 1 or 3 colour bands
					out[0] = px.length > (colorType & 2) + 1 ? px[px.length - 1] : max;
				else
					System.arraycopy(px, 0, out, 0, comps);
				for (int v : out) {
					if (bpc == 16) {
						row[bit >> 3] = (byte) (v >> 8);
						row[(bit >> 3) + 1] = (byte) v;
					} else {
						row[bit >> 3] |= v << (8 - bpc - (bit & 7));
					}
					bit += bpc;
				}
			}
			os.write(row);
		}
	}
}
