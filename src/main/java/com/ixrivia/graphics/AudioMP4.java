/*
 * Recognizes MP4 audio by the four-character brand stored in the file's ftyp box and copies the
 * file's bytes unchanged to an output stream. parse checks only that brand and closes its seekable
 * stream before setDimensions; copyData streams the whole file through one buffer.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioMP4 extends Media {
	/**
	 * Set of accepted brands: only the keys matter, and they are matched exactly, including case
	 * and the trailing space that pads a code to four characters.
	 */
	private static final Hashtable boxTypes = new Hashtable();
	static {
		boxTypes.put("F4A ", "F4A ");
		boxTypes.put("F4B ", "F4B ");
		boxTypes.put("M4A ", "M4A ");
		boxTypes.put("M4B ", "M4B ");
		boxTypes.put("M4P ", "M4P ");
		boxTypes.put("MSNV", "MSNV");
		boxTypes.put("NDAS", "NDAS");
	}

	public AudioMP4() {
		this.mimetype = "audio/mp4";
	}

	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		// verify that it's a valid AudioMP4 file
		SeekableInput sii = openSeekableImageStream();
		try {
			// Bytes 4-7: ftyp
			// Bytes 8-11: signature (e.g.: "F4A ")
			sii.seek(8);
			byte[] buf = new byte[4];
			sii.readFully(buf);
			String sig = new String(buf);
			if (!boxTypes.containsKey(sig)) {
				throw new ImageFormatException(
						"Invalid Audio MP4 signature in file '"
								+ toDisplayString() + "'");
			}
		} catch (EOFException e) {
			throw new ImageFormatException(
					"Premature end of file or corrupt data in Audio MP4 media "
							+ toDisplayString(), mimetype);
		} finally {
			sii.close();
		}

		// Bounding box
		setDimensions();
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
