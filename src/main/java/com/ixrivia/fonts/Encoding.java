package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.UnicodeTable;

import java.nio.charset.Charset;

/**
 * A one-byte encoding of one font: which character and which glyph metrics each of the 256 codes
 * stands for. A code is taken when its table or byte2uni entry is set.
 */
public class Encoding {

	/**
	 * 0 custom (written with /Differences), 1 the font's built-in encoding, 2 WinAnsiEncoding,
	 * 3 MacRomanEncoding, 4 MacExpertEncoding
	 */
	public int encoding_type = 0;

	public final char[] byte2uni = new char[256];

	public final CharMetrics[] table = new CharMetrics[256];

	/** Character to its code (an Integer) */
	public final UnicodeTable uni2byte = new UnicodeTable();

	private static final char[] WINANSI = decode("windows-1252"),
			MACROMAN = decode("x-MacRoman");

	private static char[] decode(String charset) {
		byte[] b = new byte[256];
		for (int i = 0; i < 256; i++)
			b[i] = (byte) i;
		return new String(b, Charset.forName(charset)).toCharArray();
	}

	/**
	 * An empty custom encoding
	 */
	public Encoding() {
	}

	/**
	 * A fixed encoding holding every glyph of the font that it encodes
	 * 
	 * @param type
	 *            1 (built-in), 2 (WinAnsi) or 3 (MacRoman)
	 * @param m
	 *            the font's metrics
	 */
	Encoding(int type, Metric m) {
		encoding_type = type;
		if (type == 1) {
			for (int i0 = 0; i0 < 256; i0++) {
				Array r = (Array) m.uniTable.ranges.get(i0);
				for (int i1 = 0; r != null && i1 < 256; i1++) {
					CharMetrics cm = (CharMetrics) r.get(i1);
					if (cm != null && cm.c >= 0 && cm.c < 256 && isFree(cm.c))
						set(cm.c, cm.uc, cm);
				}
			}
		} else {
			char[] std = type == 3 ? MACROMAN : WINANSI;
			for (int i = 0; i < 256; i++) {
				CharMetrics cm = m.ucm(std[i]);
				if (cm != null && std[i] != '\uFFFD')
					set(i, std[i], cm);
			}
		}
	}

	private void set(int code, char c, CharMetrics cm) {
		byte2uni[code] = c;
		table[code] = cm;
		uni2byte.put(c, Integer.valueOf(code));
	}

	private boolean isFree(int code) {
		return table[code] == null && byte2uni[code] == 0;
	}

	private int firstFree() {
		for (int i = 0; i < 256; i++)
			if (isFree(i))
				return i;
		return -1;
	}

	/**
	 * @return the code of the character, -1 if it has none
	 */
	public int getCode(char c) {
		Integer code = (Integer) uni2byte.get(c);
		return code == null ? -1 : code.intValue();
	}

	public boolean hasRoom() {
		return firstFree() >= 0;
	}

	/**
	 * Gives the character a code: its code in the standard encoding of this type (the built-in
	 * code for type 1, MacRoman for type 3, WinAnsi otherwise) when that code is free, else the
	 * lowest free code. The caller makes sure there is room.
	 * 
	 * @return the code
	 */
	public int assignCode(char c, CharMetrics cm) {
		int code = -1;
		if (encoding_type == 1)
			code = cm.c;
		else {
			char[] std = encoding_type == 3 ? MACROMAN : WINANSI;
			for (int i = 0; i < 256 && code < 0; i++)
				if (std[i] == c)
					code = i;
		}
		if (code < 0 || code > 255 || !isFree(code))
			code = firstFree();
		set(code, c, cm);
		return code;
	}

	/**
	 * @return the lowest code in use, -1 if none is
	 */
	public int getFirstCode() {
		for (int i = 0; i < 256; i++)
			if (!isFree(i))
				return i;
		return -1;
	}

	/**
	 * @return the highest code in use, -1 if none is
	 */
	public int getLastCode() {
		for (int i = 255; i >= 0; i--)
			if (!isFree(i))
				return i;
		return -1;
	}
}
