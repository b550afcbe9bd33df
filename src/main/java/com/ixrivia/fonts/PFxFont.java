package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import org.apache.fontbox.encoding.StandardEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * A Type 1 font program (PFB, or PFA with a hex or binary eexec part) split into its three
 * parts, with subsetting: the CharStrings of the glyphs not added are dropped from the
 * encrypted part.
 */
public class PFxFont {

	/** The cleartext part, up to and including "eexec" and the white space after it */
	public String head;

	/** The eexec-encrypted part, binary */
	public byte[] body;

	/** The encrypted part of the subset, after endSubset */
	public byte[] subsetbody;

	/** The zeros and cleartomark */
	public String tail;

	private Hashtable glyphs;

	private static final Pattern CHARSTRING = Pattern.compile("\\s*/(\\S+)\\s+(\\d+)\\s+\\S+\\s"),
			DEF = Pattern.compile("\\s*(ND|\\|-|noaccess\\s+def)");

	public PFxFont(SeekableInput in) throws IOException {
		byte[] d = new byte[(int) in.length()];
		in.seek(0);
		in.readFully(d);
		if ((d[0] & 0xff) == 0x80) { // PFB: segments of cleartext (1) and binary (2) data
			ByteArrayOutputStream[] part = { new ByteArrayOutputStream(),
					new ByteArrayOutputStream(), new ByteArrayOutputStream() };
			int which = 0;
			for (int p = 0; p + 6 <= d.length && (d[p] & 0xff) == 0x80 && d[p + 1] != 3;) {
				int len = (d[p + 2] & 0xff) | (d[p + 3] & 0xff) << 8 | (d[p + 4] & 0xff) << 16
						| (d[p + 5] & 0xff) << 24;
				if (d[p + 1] == 2)
					which = 1;
				else if (which == 1)
					which = 2;
				part[which].write(d, p + 6, len);
				p += 6 + len;
			}
			head = part[0].toString(ISO_8859_1);
			body = part[1].toByteArray();
			tail = part[2].toString(ISO_8859_1);
			return;
		}
		String s = new String(d, ISO_8859_1);
		int b = s.indexOf("eexec");
		if (b < 0)
			throw new IOException("Not a Type 1 font program");
		b += 5;
		if (s.charAt(b) == '\r' && s.charAt(b + 1) == '\n')
			b++;
		b++;
		// The tail is 512 zeros, in lines, before cleartomark
		int e = s.lastIndexOf("cleartomark"), p = e < 0 ? s.length() : e;
		for (int zeros = 0; zeros < 512 && p > b; p--) {
			char c = s.charAt(p - 1);
			if (c == '0')
				zeros++;
			else if (c > ' ')
				break;
		}
		head = s.substring(0, b);
		tail = s.substring(p).stripTrailing();
		String hex = s.substring(b, Math.min(b + 8, p)).trim();
		if (hex.length() >= 4 && hex.substring(0, 4).matches("[0-9A-Fa-f]{4}")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int digits = 0, v = 0;
			for (int i = b; i < p; i++) {
				int h = Character.digit(s.charAt(i), 16);
				if (h < 0)
					continue;
				v = v << 4 | h;
				if (++digits % 2 == 0)
					out.write(v & 0xff);
			}
			body = out.toByteArray();
		} else {
			body = s.substring(b, p).getBytes(ISO_8859_1);
		}
	}

	/**
	 * eexec and charstring encryption (r = 55665 and 4330)
	 */
	static byte[] crypt(byte[] in, int r, boolean encrypt) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			int c = in[i] & 0xff, p = c ^ (r >> 8);
			out[i] = (byte) p;
			r = ((encrypt ? p : c) + r) * 52845 + 22719 & 0xffff;
		}
		return out;
	}

	private String privateText() {
		return new String(crypt(body, 55665, false), ISO_8859_1);
	}

	/**
	 * @return the number (or first number of the array) stored under the key in the Private
	 *         dictionary, or dflt
	 */
	float privateNumber(String key, float dflt) {
		Matcher m = Pattern.compile("/" + key + "\\s*\\[?\\s*([-+.\\d]+)").matcher(privateText());
		return m.find() ? Float.parseFloat(m.group(1)) : dflt;
	}

	public void newSubset() {
		glyphs = new Hashtable();
		glyphs.put(".notdef", ".notdef");
	}

	/**
	 * Keeps the glyph in the subset. The font's own encoding stays as it is, so the encoding
	 * given is not needed.
	 */
	public void addGlyph(String glyphName, Encoding encoding) {
		glyphs.put(glyphName, glyphName);
	}

	/**
	 * Writes subsetbody: the encrypted part with only the CharStrings of the glyphs added,
	 * .notdef, and the accent parts of seac glyphs. Subrs stay whole.
	 */
	public void endSubset() throws IOException {
		String s = privateText();
		Matcher iv = Pattern.compile("/lenIV\\s+(-?\\d+)").matcher(s);
		int lenIV = iv.find() ? Integer.parseInt(iv.group(1)) : 4;
		Matcher cs = Pattern.compile("/CharStrings\\s+\\d+").matcher(s);
		if (!cs.find())
			throw new IOException("No CharStrings in the font program");
		int p = s.indexOf("begin", cs.end()) + 5;
		int start = p;

		// Each entry "/name len RD <len bytes> ND", with the white space before it
		Hashtable entries = new Hashtable();
		Array names = new Array();
		Matcher m = CHARSTRING.matcher(s), def = DEF.matcher(s);
		while (m.region(p, s.length()).lookingAt()) {
			int bin = m.end(), len = Integer.parseInt(m.group(2));
			if (!def.region(bin + len, s.length()).lookingAt())
				throw new IOException("Bad CharStrings entry /" + m.group(1));
			names.put(names.length(), m.group(1));
			entries.put(m.group(1), new int[] { p, def.end(), bin, len });
			p = def.end();
		}

		// Accented glyphs made with seac need their base and accent glyphs
		for (Enumeration en = ((Hashtable) glyphs.clone()).keys(); en.hasMoreElements();) {
			int[] at = (int[]) entries.get(en.nextElement());
			if (at == null)
				continue;
			byte[] code = s.substring(at[2], at[2] + at[3]).getBytes(ISO_8859_1);
			int[] parts = lenIV < 0 ? seac(code, 0) : seac(crypt(code, 4330, false), lenIV);
			if (parts != null)
				for (int c : parts) {
					String n = StandardEncoding.INSTANCE.getName(c);
					glyphs.put(n, n);
				}
		}

		StringBuilder out = new StringBuilder(s.substring(0, cs.start()));
		StringBuilder kept = new StringBuilder();
		int count = 0;
		for (int i = 0; i < names.length(); i++)
			if (glyphs.containsKey(names.get(i))) {
				int[] at = (int[]) entries.get(names.get(i));
				kept.append(s, at[0], at[1]);
				count++;
			}
		out.append("/CharStrings ").append(count).append(s, cs.end(), start).append(kept)
				.append(s.substring(p));
		subsetbody = crypt(out.toString().getBytes(ISO_8859_1), 55665, true);
	}

	/**
	 * @return the standard codes of the base and accent characters if the decrypted charstring
	 *         ends in seac, else null
	 */
	private static int[] seac(byte[] cs, int from) {
		int[] stack = new int[24];
		int n = 0;
		for (int i = from; i < cs.length;) {
			int v = cs[i++] & 0xff, x;
			if (v < 32) {
				if (v == 12 && i < cs.length && cs[i++] == 6 && n >= 2)
					return new int[] { stack[n - 2], stack[n - 1] };
				n = 0;
				continue;
			} else if (v <= 246)
				x = v - 139;
			else if (v <= 250)
				x = (v - 247) * 256 + (cs[i++] & 0xff) + 108;
			else if (v <= 254)
				x = -(v - 251) * 256 - (cs[i++] & 0xff) - 108;
			else {
				x = (cs[i] & 0xff) << 24 | (cs[i + 1] & 0xff) << 16 | (cs[i + 2] & 0xff) << 8
						| cs[i + 3] & 0xff;
				i += 4;
			}
			if (n < stack.length)
				stack[n++] = x;
		}
		return null;
	}
}
