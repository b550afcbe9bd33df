package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.PDFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A stream: its dictionary, and its data once read
 */
public class PDFStream extends PDFDictionary {

	/** Where the data starts in the file, and its length there */
	public long streamOffset, streamLength;

	/** The data: as in the file, or decoded by decompress() */
	public byte[] array;

	/** The /Filter value (a name, an array of names, or null) */
	public PDFElement filters;

	/**
	 * Decodes the data through its filters in order. LZW data is left
	 * encoded: LZW pages are copied as they are (see minFilter()).
	 */
	public void decompress() throws ImageFormatException {
		PDFElement parms = (PDFElement) dict.get("/DecodeParms");
		for (int i = 0; i < filterCount(); i++) {
			String name = filter(i);
			PDFElement p = parms instanceof PDFArray ? (PDFElement) ((PDFArray) parms).array.get(i) : parms;
			if (name.equals("/FlateDecode"))
				array = predict(inflate(array), p);
			else if (name.equals("/ASCIIHexDecode"))
				array = asciiHex(array);
			else if (name.equals("/ASCII85Decode"))
				array = ascii85(array);
			else if (name.equals("/RunLengthDecode"))
				array = runLength(array);
			else if (name.equals("/LZWDecode"))
				return;
			else
				throw new ImageFormatException("Unsupported filter " + name);
		}
	}

	/** "/LZWDecode" if the data stays LZW-encoded after decompress(), else "" */
	public String minFilter() {
		for (int i = 0; i < filterCount(); i++)
			if (filter(i).equals("/LZWDecode"))
				return "/LZWDecode";
		return "";
	}

	private int filterCount() {
		return filters instanceof PDFArray ? ((PDFArray) filters).array.length() : filters == null ? 0 : 1;
	}

	private String filter(int i) {
		return (filters instanceof PDFArray ? ((PDFArray) filters).array.get(i) : filters).toString();
	}

	/** Writes the dictionary with a direct /Length, and the data as it is */
	public void write(PDFOutputStream os, PDFInstance pdf) throws IOException {
		dict.put("/Length", new PDFNumeric("" + array.length, true));
		super.write(os, pdf);
		os.println("\nstream");
		os.print(array);
		os.print("\nendstream");
	}

	static byte[] inflate(byte[] data) throws ImageFormatException {
		Inflater inf = new Inflater();
		inf.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[8192];
		try {
			// a stream cut short (no checksum) gives what was decoded
			for (int n; !inf.finished() && (n = inf.inflate(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (DataFormatException e) {
			throw new ImageFormatException("Broken Flate data: " + e.getMessage());
		} finally {
			inf.end();
		}
		return out.toByteArray();
	}

	private static int param(PDFElement parms, String key, int dflt) {
		Object v = parms instanceof PDFDictionary ? ((PDFDictionary) parms).dict.get(key) : null;
		return v == null ? dflt : Integer.parseInt(v.toString());
	}

	/** Undoes a PNG (10-15) or TIFF (2) predictor */
	static byte[] predict(byte[] d, PDFElement parms) {
		int pred = param(parms, "/Predictor", 1);
		int colors = param(parms, "/Colors", 1), bpc = param(parms, "/BitsPerComponent", 8);
		int samples = colors * param(parms, "/Columns", 1), row = (samples * bpc + 7) / 8;
		if (pred == 2) {
			for (int r = 0; r + row <= d.length; r += row)
				for (int s = colors; s < samples; s++)
					setBits(d, r * 8 + s * bpc, bpc, bits(d, r * 8 + s * bpc, bpc) + bits(d, r * 8 + (s - colors) * bpc, bpc));
			return d;
		}
		if (pred < 10)
			return d;
		int bpp = (colors * bpc + 7) / 8, rows = d.length / (row + 1);
		byte[] out = new byte[rows * row];
		for (int r = 0; r < rows; r++) {
			int type = d[r * (row + 1)];
			for (int i = 0, o = r * row; i < row; i++, o++) {
				int a = i >= bpp ? out[o - bpp] & 255 : 0, b = r > 0 ? out[o - row] & 255 : 0;
				int c = i >= bpp && r > 0 ? out[o - row - bpp] & 255 : 0, x = d[r * (row + 1) + 1 + i];
				if (type == 1)
					x += a;
				else if (type == 2)
					x += b;
				else if (type == 3)
					x += (a + b) / 2;
				else if (type == 4) {
					int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
					x += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
				}
				out[o] = (byte) x;
			}
		}
		return out;
	}

	private static int bits(byte[] d, int pos, int n) {
		int v = 0;
		for (int i = 0; i < n; i++, pos++)
			v = v << 1 | d[pos >> 3] >> (7 - (pos & 7)) & 1;
		return v;
	}

	private static void setBits(byte[] d, int pos, int n, int v) {
		for (int i = n - 1; i >= 0; i--, pos++)
			if ((v >> i & 1) != 0)
				d[pos >> 3] |= 0x80 >> (pos & 7);
			else
				d[pos >> 3] &= ~(0x80 >> (pos & 7));
	}

	static byte[] asciiHex(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(d.length / 2);
		int hi = -1;
		for (int i = 0; i < d.length && d[i] != '>'; i++) {
			int v = Character.digit(d[i], 16);
			if (v < 0)
				continue;
			if (hi < 0)
				hi = v;
			else {
				out.write(hi << 4 | v);
				hi = -1;
			}
		}
		if (hi >= 0)
			out.write(hi << 4);
		return out.toByteArray();
	}

	static byte[] ascii85(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
		long v = 0;
		int n = 0;
		for (int i = 0; i < d.length && d[i] != '~'; i++) {
			if (d[i] == 'z' && n == 0)
				out.write(new byte[4], 0, 4);
			else if (d[i] >= '!' && d[i] <= 'u') {
				v = v * 85 + d[i] - '!';
				if (++n == 5) {
					for (int k = 3; k >= 0; k--)
						out.write((int) (v >> 8 * k));
					v = n = 0;
				}
			}
		}
		if (n > 1) {
			// a last group of n chars is padded with 'u' and gives n-1 bytes
			for (int k = n; k < 5; k++)
				v = v * 85 + 84;
			for (int k = 3; k > 4 - n; k--)
				out.write((int) (v >> 8 * k));
		}
		return out.toByteArray();
	}

	static byte[] runLength(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(d.length * 2);
		for (int i = 0; i < d.length && d[i] != -128;) {
			int len = d[i++];
			if (len >= 0) {
				out.write(d, i, Math.min(len + 1, d.length - i));
				i += len + 1;
			} else {
				for (int k = 0; k < 1 - len && i < d.length; k++)
					out.write(d[i]);
				i++;
			}
		}
		return out.toByteArray();
	}
}
