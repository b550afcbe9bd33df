package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;

import java.io.IOException;

/**
 * Reads one PDF value from a Lexer. A dictionary followed by "stream" is a
 * PDFStream whose streamOffset is set; its data is not read.
 */
public class ElementParser {

	public static PDFElement parse(Lexer lex) throws IOException, ImageFormatException {
		return parse(lex, lex.nextToken());
	}

	static PDFElement parse(Lexer lex, Object t) throws IOException, ImageFormatException {
		if (t instanceof PDFNumeric) {
			PDFNumeric num = (PDFNumeric) t;
			if (num.isUnsignedInteger) {
				// "n g R" is a reference; else the two tokens read ahead go back
				Object gen = lex.nextToken();
				if (gen instanceof PDFNumeric && ((PDFNumeric) gen).isUnsignedInteger) {
					Object r = lex.nextToken();
					if ("R".equals(r))
						return new PDFIndirectObject(Integer.parseInt(num.value), Integer.parseInt(gen.toString()));
					lex.unread(r);
				}
				lex.unread(gen);
			}
			return num;
		}
		if (t instanceof PDFElement)
			return (PDFElement) t;
		if ("[".equals(t)) {
			PDFArray a = new PDFArray();
			for (Object item; !"]".equals(item = lex.nextToken());)
				a.array.put(a.array.length(), parse(lex, item));
			return a;
		}
		if ("<<".equals(t)) {
			PDFDictionary d = new PDFDictionary();
			for (Object key; !">>".equals(key = lex.nextToken());) {
				if (!(key instanceof PDFName))
					throw new ImageFormatException("Dictionary key expected, got " + key);
				d.dict.put(key.toString(), parse(lex));
			}
			Object next = lex.nextToken();
			if (!"stream".equals(next)) {
				lex.unread(next);
				return d;
			}
			PDFStream s = new PDFStream();
			s.dict = d.dict;
			s.streamOffset = lex.streamStart();
			return s;
		}
		if ("true".equals(t) || "false".equals(t))
			return new PDFBoolean("true".equals(t));
		if ("null".equals(t))
			return new PDFNull();
		throw new ImageFormatException("Unexpected " + (t == null ? "end of data" : t) + " in PDF file");
	}
}
