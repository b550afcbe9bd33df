package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

/**
 * Where each object of a PDF file is: classic cross-reference tables,
 * cross-reference streams (PDF 1.5) and hybrid files (/XRefStm), following
 * /Prev to older sections; the newest entry of an object counts.
 */
public class XRefTable {

	/** Integer object number -> Long file offset */
	private Hashtable offsets = new Hashtable();

	/** Integer object number -> List (Integer object stream number, Integer index in it) */
	public Hashtable compressed_objects = new Hashtable();

	private int root;

	public XRefTable(SeekableInput raf) throws IOException, ImageFormatException {
		int n = (int) Math.min(1024, raf.length());
		byte[] tail = new byte[n];
		raf.seek(raf.length() - n);
		raf.readFully(tail);
		int at = new String(tail, "ISO-8859-1").lastIndexOf("startxref");
		if (at < 0)
			throw new ImageFormatException("No startxref in PDF file");
		Lexer lex = new Lexer(raf);
		lex.seek(raf.length() - n + at + 9);
		PDFDictionary trailer = readSection(lex, number(lex.nextToken()));
		if (trailer.dict.containsKey("/Encrypt"))
			throw new ImageFormatException("Encrypted PDF files are not supported");
		root = ParseUtils.getIntFromIndirectObject((PDFElement) trailer.dict.get("/Root"));
		for (Object prev = trailer.dict.get("/Prev"); prev != null;)
			prev = readSection(lex, number(prev)).dict.get("/Prev");
	}

	public int getRoot() {
		return root;
	}

	/** The offset of an object stored plainly in the file */
	public long getOffset(int num) throws ImageFormatException {
		Long offset = (Long) offsets.get(num);
		if (offset == null)
			throw new ImageFormatException("Object " + num + " is not in the cross-reference table");
		return offset.longValue();
	}

	private static long number(Object token) {
		return ParseUtils.readDigits(token.toString());
	}

	/** Records an entry unless a newer section has one for the object */
	private void add(Hashtable table, int num, Object value) {
		if (!offsets.containsKey(num) && !compressed_objects.containsKey(num))
			table.put(num, value);
	}

	/** Reads the section at pos; returns its trailer (the stream dictionary for an xref stream) */
	private PDFDictionary readSection(Lexer lex, long pos) throws IOException, ImageFormatException {
		lex.seek(pos);
		Object t = lex.nextToken();
		if ("xref".equals(t)) {
			while ((t = lex.nextToken()) instanceof PDFNumeric) {
				int first = (int) number(t), count = (int) number(lex.nextToken());
				for (int i = 0; i < count; i++) {
					long offset = number(lex.nextToken());
					lex.nextToken();
					if ("n".equals(lex.nextToken()))
						add(offsets, first + i, offset);
				}
			}
			PDFDictionary trailer = (PDFDictionary) ElementParser.parse(lex);
			if (trailer.dict.containsKey("/XRefStm"))
				readSection(lex, number(trailer.dict.get("/XRefStm")));
			return trailer;
		}
		// "n g obj" of a cross-reference stream
		lex.nextToken();
		lex.nextToken();
		PDFStream s = (PDFStream) ElementParser.parse(lex);
		s.filters = (PDFElement) s.dict.get("/Filter");
		s.array = ParseUtils.getStreamData(lex.raf, s.streamOffset, number(s.dict.get("/Length")));
		s.decompress();
		Array w = ((PDFArray) s.dict.get("/W")).array;
		int w0 = (int) number(w.get(0)), w1 = (int) number(w.get(1)), w2 = (int) number(w.get(2));
		Array index = s.dict.containsKey("/Index") ? ((PDFArray) s.dict.get("/Index")).array : null;
		int p = 0;
		for (int k = 0; k < (index == null ? 1 : index.length() / 2); k++) {
			int first = index == null ? 0 : (int) number(index.get(2 * k));
			long count = number(index == null ? s.dict.get("/Size") : index.get(2 * k + 1));
			for (int i = 0; i < count; i++, p += w0 + w1 + w2) {
				long type = w0 == 0 ? 1 : field(s.array, p, w0), f1 = field(s.array, p + w0, w1), f2 = field(s.array, p + w0 + w1, w2);
				if (type == 1)
					add(offsets, first + i, f1);
				else if (type == 2)
					add(compressed_objects, first + i, new List().append((int) f1).append((int) f2));
			}
		}
		return s;
	}

	/** A big-endian field of n bytes */
	private static long field(byte[] data, int p, int n) {
		long v = 0;
		for (int i = 0; i < n; i++)
			v = v << 8 | data[p + i] & 255;
		return v;
	}
}
