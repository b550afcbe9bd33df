/*
 * Checks PDFStream decoding and the value parser. parse() lexes a string into one element,
 * decode() builds a stream from a dictionary and raw bytes and runs decompress(), and deflate()
 * makes Flate input for it.
 */
package com.ixrivia.pdflib.parser;

import static org.junit.Assert.*;

import com.ixrivia.util.SeekableByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class PDFStreamTest {

	static PDFElement parse(String s) throws Exception {
		Lexer lex = new Lexer(new SeekableByteArrayInputStream((s + " ").getBytes("ISO-8859-1")));
		return ElementParser.parse(lex);
	}

	/**
	 * The filters come from the /Filter entry, and /DecodeParms reaches decompress() only through
	 * dict. The decoded bytes replace array.
	 */
	static byte[] decode(String dict, byte[] data) throws Exception {
		PDFStream s = new PDFStream();
		s.dict = ((PDFDictionary) parse(dict)).dict;
		s.filters = (PDFElement) s.dict.get("/Filter");
		s.array = data;
		s.decompress();
		return s.array;
	}

	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the DeflaterOutputStream finishes the zlib stream; without the close the output
		// would be cut short.
		try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	@Test
	public void flateWithPredictors() throws Exception {
		// PNG rows filtered Sub, Up, Paeth, Average
		byte[] png = { 1, 10, 10, 10, 2, 1, 2, 3, 4, 1, 2, 3, 3, 8, 9, 10 };
		// Each row is a type byte and 3 bytes. Sub gives 10, 20, 30, and Up adds the row above.
		// Paeth picks the byte above each time (1 + 11 = 12), and Average adds half of left plus
		// above (8 + 6 = 14).
		assertArrayEquals(new byte[] { 10, 20, 30, 11, 22, 33, 12, 24, 36, 14, 28, 42 },
			decode("<< /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 3 >> >>", deflate(png)));
		// TIFF: two colours of 4 bits, 2 columns
		assertArrayEquals(new byte[] { 0x12, 0x46 },
			decode("<< /Filter [/FlateDecode] /DecodeParms [<< /Predictor 2 /Colors 2 /BitsPerComponent 4 /Columns 2 >>] >>",
				deflate(new byte[] { 0x12, 0x34 })));
	}

	@Test
	public void asciiAndRunLength() throws Exception {
		assertEquals("Hello World!!", new String(decode("<< /Filter /ASCII85Decode >>", "87cURD]i,\"Eb o80+T~>".getBytes())));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 'a', 'b' }, decode("<< /Filter /ASCII85Decode >>", "z@:B~>".getBytes()));
		assertEquals("Hep", new String(decode("<< /Filter /ASCIIHexDecode >>", "48 65\n7>".getBytes())));
		// Length byte 2 copies the next three bytes, -2 repeats x 257 - 254 = 3 times, and -128
		// ends the data, so q is dropped.
		assertEquals("abcxxx", new String(decode("<< /Filter /RunLengthDecode >>", new byte[] { 2, 'a', 'b', 'c', -2, 'x', -128, 'q' })));
	}

	/** LZW pages are copied encoded, so decoding stops at LZW */
	@Test
	public void lzwLeftEncoded() throws Exception {
		PDFStream s = new PDFStream();
		s.filters = parse("[/ASCIIHexDecode /LZWDecode]");
		s.array = "800B6050>".getBytes();
		s.decompress();
		// The hex layer is decoded and the LZW layer is left; minFilter names the filter still to
		// apply.
		assertArrayEquals(new byte[] { (byte) 0x80, 0x0B, 0x60, 0x50 }, s.array);
		assertEquals("/LZWDecode", s.minFilter());
	}

	@Test
	public void parsesValues() throws Exception {
		// The /A string holds escaped parentheses, an octal escape, a backslash-newline that
		// vanishes, a nested (z), and a CR LF read as one newline. %c is a comment and is skipped.
		PDFDictionary d = (PDFDictionary) parse("<</A (x\\(y\\)\\101\\\n(z)\r\n)/B<48 65 6>/C[1 2 R 3 0 R -4.5 .5 true null]%c\n/D 7 0 R>>");
		assertEquals("x(y)A(z)\n", ((PDFString) d.dict.get("/A")).value);
		assertEquals("(x\\(y\\)A\\(z\\)\n)", d.dict.get("/A").toString());
		assertEquals("<486560>", d.dict.get("/B").toString());
		assertEquals("[1 2 R 3 0 R -4.5 .5 true null ]", d.dict.get("/C").toString());
		assertEquals(7, ((PDFIndirectObject) d.dict.get("/D")).intValue());
	}
}
