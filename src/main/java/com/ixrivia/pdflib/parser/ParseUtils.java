package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

public class ParseUtils {

	/** The object number of a reference */
	public static int getIntFromIndirectObject(PDFElement e) throws ImageFormatException {
		if (!(e instanceof PDFIndirectObject))
			throw new ImageFormatException("Reference expected, got " + e);
		return ((PDFIndirectObject) e).intValue();
	}

	/** The Integer value of ht under the Integer key */
	public static int getIntFromHash(Hashtable ht, int key) throws ImageFormatException {
		Object v = ht.get(key);
		if (v == null)
			throw new ImageFormatException("No entry " + key + " in the page tree");
		return ((Integer) v).intValue();
	}

	public static long readDigits(String s) {
		return Long.parseLong(s);
	}

	/** length bytes of in from offset */
	public static byte[] getStreamData(SeekableInput in, long offset, long length) throws IOException {
		byte[] data = new byte[(int) length];
		in.seek(offset);
		in.readFully(data);
		return data;
	}
}
