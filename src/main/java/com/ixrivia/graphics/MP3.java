/*
 * Recognizes MP3 media from its first bytes and copies the file's bytes unchanged to an output
 * stream, with parse closing its seekable stream before setDimensions.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MP3 extends Media {
	public MP3() {
		this.mimetype = "audio/x-mp3";
	}

	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		// verify that it's a valid MP3 file
		SeekableInput sii = openSeekableImageStream();
		try {
			// Either an ID3 tag or a frame sync byte
			sii.seek(0);
			byte[] buf = new byte[3];
			sii.readFully(buf);
			// Accepts either an "ID3" tag prefix or a first byte of 0xFF; in the 0xFF case the
			// other two bytes are not checked, yet a file shorter than 3 bytes still fails through
			// EOFException.
			if (!((buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') || (buf[0] == (byte) 0xFF))) {
				throw new ImageFormatException(
						"Invalid MP3 signature in file '" + toDisplayString()
								+ "'");
			}
		} catch (EOFException e) {
			throw new ImageFormatException(
					"Premature end of file or corrupt data in MP3 media "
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
			// The default 8192-byte buffer applies only when no coordinator is given.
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
