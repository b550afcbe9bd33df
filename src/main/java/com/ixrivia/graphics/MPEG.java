/*
 * Recognizes MPEG media by its leading start code prefix and copies the file's bytes unchanged to
 * an output stream; the seekable stream used for the test is closed before setDimensions.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MPEG extends Media {
	public MPEG() {
		this.mimetype = "video/mpeg";
	}

	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		// verify that it's a valid MPEG file
		SeekableInput sii = openSeekableImageStream();
		try {
			// Start code prefix 0x00 0x00 0x01
			sii.seek(0);
			byte[] buf = new byte[3];
			sii.readFully(buf);
			// Only the 00 00 01 prefix is compared; the stream ID byte after it is never read, so
			// any start code type passes.
			if (buf[0] != 0x00 || buf[1] != 0x00 || buf[2] != 0x01) {
				throw new ImageFormatException(
						"Invalid MPEG signature in file '" + toDisplayString()
								+ "'");
			}
		} catch (EOFException e) {
			throw new ImageFormatException(
					"Premature end of file or corrupt data in MPEG media "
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
			// Closed in finally so the stream is released even when a write or a coordinator call
			// throws.
			is.close();
		}
	}
}
