/*
 * Recognizes AVI media by its RIFF header and copies the file's bytes unchanged to an output
 * stream. parse uses a seekable stream only for the header test and closes it before
 * setDimensions; copyData opens a separate plain stream.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AVI extends Media {
	public AVI() {
		this.mimetype = "video/avi";
	}

	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		// verify that it's a valid AVI file
		SeekableInput sii = openSeekableImageStream();
		try {
			// Bytes 0-3: RIFF
			// Bytes 8-11: AVI<space> (0x41 0x56 0x49 0x20)
			sii.seek(0);
			byte[] buf = new byte[12];
			sii.readFully(buf);
			// Bytes 4-7, the RIFF size field, are read but never compared, so any length value
			// passes.
			if (buf[0] != 'R' || buf[1] != 'I' || buf[2] != 'F' || buf[3] != 'F'
					|| buf[8] != 'A' || buf[9] != 'V' || buf[10] != 'I' || buf[11] != ' ') {
				throw new ImageFormatException(
						"Invalid AVI signature in file '" + toDisplayString()
								+ "'");
			}
		} catch (EOFException e) {
			// Files shorter than 12 bytes end up here through readFully.
			throw new ImageFormatException(
					"Premature end of file or corrupt data in AVI media "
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
			// With a coordinator, each read is capped at its record length so each chunk fits in
			// one record, and beginRecord and endRecord receive the actual count n, which can be
			// smaller.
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
