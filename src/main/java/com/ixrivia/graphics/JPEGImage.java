package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JPEG image handler
 */
public class JPEGImage extends BitmapImage {
	public JPEGImage() {
		this.mimetype = "image/jpeg";
	}

	/**
	 * Parse the JPEG image file
	 */
	public void parse() throws IOException, ImageFormatException {
		compressionMethod = 3; // DCT
		bitsPerComponent = 8;
		usesBigEndian = false;
		canCopyData = true;
		canExpandData = false; // XXX not implemented at the moment
		SeekableInput sii = openSeekableImageStream();
		try {
			int nComps = 0; // Number of color components
			boolean isAdobe = false;
			// Verify that this is a valid JFIF file
			sii.seek(2);
			int b = sii.readUnsignedByte();
			for (;;) {
				// Parsing stops at SOS, so only segments before the first scan are counted.
				if (b == 0xda) {
					break; // start of scan marker
				}
				while (b != 0xff) { // find a marker
					b = sii.readUnsignedByte();
				}
				// Repeated 0xff fill bytes are skipped; b ends as the marker code.
				for (; b == 0xff; b = sii.readUnsignedByte()) {
				}
				// The segment length includes its own two bytes.
				int len = sii.readUnsignedShort() - 2;

				// SOF0-SOF3. The largest dimensions and component count over all such frames are
				// kept. Six bytes are consumed before the skip.
				if (b >= 0xc0 && b <= 0xc3) // sof segment
				{
					sii.skipBytes(1); // precision
					int h = sii.readUnsignedShort();
					int w = sii.readUnsignedShort();
					int nc = sii.readUnsignedByte();
					if (pxWidth < w) {
						pxWidth = w;
					}
					if (pxHeight < h) {
						pxHeight = h;
					}
					if (nComps < nc) {
						nComps = nc;
					}
					sii.skipBytes(len - 6);
				} else if (b == 0xe0) // APP0 segment
				{
					byte[] line = new byte[5];
					sii.readFully(line);
					boolean isJFIF = (line[0] == 0x4a) && // 'J'
							(line[1] == 0x46) && // 'F'
							(line[2] == 0x49) && // 'I'
							(line[3] == 0x46) && // 'F'
							(line[4] == 0); // trailing zero in "JFIF\0"
					if (isJFIF) // JFIF segment
					{
						sii.skipBytes(2); // skip remaining two bytes in the
											// prologue
						int unit = sii.readUnsignedByte(); // units for
															// resolution
															// numbers
						double xd = sii.readUnsignedShort(); // density along x
						double yd = sii.readUnsignedShort(); // density along y
						switch (unit) {
						case 0: // density numbers define aspect
							// Only the aspect ratio is known, so the existing resolutions are
							// scaled while keeping their product: xd 1 and yd 4 give k 2, halving
							// horizontal and doubling vertical.
							double k = Math.sqrt(yd / xd);
							horzResolution /= k;
							vertResolution *= k;
							noResolution = false;
							// ignore extended APP0 segment
							break;
						case 1: // absolute resolutions
							horzResolution = xd;
							vertResolution = yd;
							noResolution = false;
							// ignore extended APP0 segment
							break;
						case 2: { // density in dots/cm
							// Dots per cm to dots per inch: 100 per cm gives 254.
							horzResolution = xd * 2.54;
							vertResolution = yd * 2.54;
							noResolution = false;
							// ignore extended APP0 segment
							break;
						}
						default:
							throw new ImageFormatException(
									"Invalid unit type (" + unit
											+ ") in JPEG image: "
											+ toDisplayString(), mimetype);
						}
						// Twelve bytes were consumed: 5 for the identifier, 2 for the version, 1
						// for the unit and 4 for the densities.
						sii.skipBytes(len - 12);
					} else {
						sii.skipBytes(len - 5);
					}
				} else if (b == 0xee) { // APP14 header
					// An APP14 segment shorter than 5 bytes is skipped without checking the
					// identifier.
					if (len >= 5) {
						len -= 5;
						byte[] adob = new byte[5];
						sii.readFully(adob);
						isAdobe = (adob[0] == 0x41) && // 'A'
								(adob[1] == 0x64) && // 'd'
								(adob[2] == 0x6f) && // 'o'
								(adob[3] == 0x62) && // 'b'
								(adob[4] == 0x65); // 'e'
					}
					if (len > 0) {
						sii.skipBytes(len);
					}
				} else {
					sii.skipBytes(len); // skip segment contents
				}
			}
			switch (nComps) {
			case 3:
				colorSpace = 1;
				break;
			case 1:
				colorSpace = 4;
				break;
			case 4:
				// Four components take a different colour space when an Adobe APP14 segment was
				// seen.
				colorSpace = isAdobe ? (short) 3 : (short) 2;
				break;
			default:
				throw new ImageFormatException(
						"Invalid number of color components (" + nComps
								+ ") in JPEG image " + toDisplayString(),
						mimetype);
			}
		} catch (EOFException e) {
			// Files that end before SOS land here.
			throw new ImageFormatException(
					"Premature end of file or corrupt data in JPEG image "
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

	public void expandData(OutputStream os, ObjectRecordCoordinator codr)
			throws ImageFormatException {
		throw new ImageFormatException("JPEG image '" + toDisplayString()
				+ "' cannot be expanded: not yet implemented");
	}
}
