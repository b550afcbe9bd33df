package com.ixrivia.pdflib.parser;

import com.ixrivia.util.SeekableInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Splits PDF source into tokens. Numbers, names and strings come back as
 * PDFNumeric, PDFName and PDFString; delimiters ("<<", ">>", "[", "]", "{",
 * "}") and keywords (obj, R, stream, true, xref ...) as Strings; null at the
 * end of the input.
 */
public class Lexer {

	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");

	/** The input read */
	public SeekableInput raf;

	/** Set after a direct seek of raf: the lookahead byte and pushed back tokens are stale */
	public boolean needReadNext = true;

	/** The lookahead byte (-1 at the end) */
	private int cur;

	/** Tokens given back by the parser, read again before the input */
	private final LinkedList<Object> back = new LinkedList<Object>();

	public Lexer(SeekableInput raf) {
		this.raf = raf;
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
		needReadNext = true;
	}

	/** Gives a token back; the next call of nextToken returns it */
	void unread(Object token) {
		back.push(token);
	}

	public Object nextToken() throws IOException {
		if (needReadNext) {
			back.clear();
			cur = raf.read();
			needReadNext = false;
		}
		if (!back.isEmpty())
			return back.pop();
		while (isWhite(cur) || cur == '%') {
			if (cur == '%')
				while (cur >= 0 && cur != '\n' && cur != '\r')
					cur = raf.read();
			cur = raf.read();
		}
		if (cur < 0)
			return null;
		int c = cur;
		cur = raf.read();
		switch (c) {
		case '(':
			return new PDFString(readLiteral(), false);
		case '<':
			if (cur == '<') {
				cur = raf.read();
				return "<<";
			}
			return new PDFString(readHex(), true);
		case '>':
			if (cur == '>') {
				cur = raf.read();
				return ">>";
			}
			return ">";
		case '[': case ']': case '{': case '}': case ')':
			return String.valueOf((char) c);
		}
		StringBuilder sb = new StringBuilder().append((char) c);
		while (cur >= 0 && !isWhite(cur) && "()<>[]{}/%".indexOf(cur) < 0) {
			sb.append((char) cur);
			cur = raf.read();
		}
		String s = sb.toString();
		if (c == '/')
			return new PDFName(s);
		if (NUMBER.matcher(s).matches())
			return new PDFNumeric(s, Character.isDigit(s.charAt(0)) && s.indexOf('.') < 0);
		return s;
	}

	/** The offset of the data of a stream whose "stream" keyword was the last token read */
	long streamStart() throws IOException {
		if (cur == '\r')
			cur = raf.read();
		needReadNext = true;
		return raf.getFilePointer() - (cur == '\n' ? 0 : 1);
	}

	private String readLiteral() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int depth = 0; cur >= 0;) {
			int c = cur;
			cur = raf.read();
			if (c == ')' && depth-- == 0)
				break;
			if (c == '(')
				depth++;
			else if (c == '\r') {
				// an end of line in a string reads as \n
				c = '\n';
				if (cur == '\n')
					cur = raf.read();
			} else if (c == '\\') {
				c = cur;
				cur = raf.read();
				if (c >= '0' && c <= '7') {
					c -= '0';
					for (int k = 1; k < 3 && cur >= '0' && cur <= '7'; k++) {
						c = c * 8 + cur - '0';
						cur = raf.read();
					}
					c &= 0xFF;
				} else if (c == '\r' || c == '\n') {
					// a backslash at the end of a line joins the lines
					if (c == '\r' && cur == '\n')
						cur = raf.read();
					continue;
				} else if ("nrtbf".indexOf(c) >= 0)
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private String readHex() throws IOException {
		ByteArrayOutputStream hex = new ByteArrayOutputStream();
		for (; cur >= 0 && cur != '>'; cur = raf.read())
			hex.write(cur);
		cur = raf.read();
		return new String(PDFStream.asciiHex(hex.toByteArray()), StandardCharsets.ISO_8859_1);
	}

	static boolean isWhite(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}
}
