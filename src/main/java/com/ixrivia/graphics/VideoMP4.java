package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>This class is designed to describe the features of objects which contain
 * MPEG-4 video graphics, produced by the Moving Pictures Experts Group of the
 * International Organization for Standardization and International
 * Electrotechnical Commission (ISO/IEC).</p>
 *
 */

public class VideoMP4 extends Media {

	/** The following table contains the values accepted in bytes 8-11 of the
	 * header of an MPEG-4 media file.
	 */

	private static final Hashtable boxTypes = new Hashtable();
	static {
		// Keys are the brand codes accepted at bytes 8-11, after the four-byte box size and the
		// four-byte box type; the box type itself is not checked. Matching is exact and
		// case-sensitive, so codes such as "F4V " need their trailing space.
		boxTypes.put("avc1","avc1");
		boxTypes.put("F4V ","F4V ");
		boxTypes.put("F4P ","F4P ");
		boxTypes.put("iso2","iso2");
		boxTypes.put("isom","isom");
		boxTypes.put("M4V ","M4V ");
		boxTypes.put("M4VH","M4VH");
		boxTypes.put("mmp4","mmp4");
		boxTypes.put("M4VP","M4VP");
		boxTypes.put("mp41","mp41");
		boxTypes.put("mp42","mp42");
		boxTypes.put("NDSC","NDSC");
		boxTypes.put("NDSH","NDSH");
		boxTypes.put("NDSM","NDSM");
		boxTypes.put("NDSP","NDSP");
		boxTypes.put("NDSS","NDSS");
		boxTypes.put("NDXC","NDXC");
		boxTypes.put("NDXH","NDXH");
		boxTypes.put("NDXM","NDXM");
		boxTypes.put("NDXP","NDXP");
		boxTypes.put("NDXS","NDXS");
	}

	public VideoMP4() {
		mimetype = "video/mp4";
	}

	/** The following method attaches to the media source and reads its header
	 * in order to determine if this is indeed an MPEG-4 file.
	 */

	public void parse() throws IOException, ImageFormatException {
		// Set before the header check, so it stays true even when parse throws.
		canCopyData = true;
		SeekableInput in = openSeekableImageStream();
		try {
			// A file shorter than twelve bytes makes readFully throw EOFException, which is
			// reported as a format error.
			in.seek(8);
			byte buf[] = new byte[4];
			in.readFully(buf);
			// Decoded with the platform default charset, which matches the ASCII brand codes only
			// on ASCII-compatible charsets.
			String sig = new String(buf);
			if (!boxTypes.containsKey(sig)) throw new
				ImageFormatException("Invalid Video MP4 signature in file '" +
				toDisplayString() + "'");
		} catch (EOFException e) {
			throw new ImageFormatException("Premature end of file or corrupt " +
				"data in Video MP4 media " + toDisplayString(), mimetype);
		} finally {
			in.close();
		}
		// Unless pxWidth and pxHeight were already set, width and height come out as 0 points.
		setDimensions();
	}

	/** The following method copies the contents of the functional image graphics
	 * represented by this object into an output stream provided by the caller.
	 * The content is copied unchanged, in pieces of the coordinator's record
	 * length (or 8192 bytes without a coordinator); each piece is wrapped in
	 * the coordinator's record begin and end calls.
	 * @see com.ixrivia.graphics.ObjectRecordCoordinator
	 */

	public void copyData(OutputStream out, ObjectRecordCoordinator hnd)
		throws IOException, ImageFormatException {
		InputStream in = openImageStream();
		try {
			// The record length must be positive; a zero-length buffer makes read return 0 and the
			// loop never ends.
			byte buf[] = new byte[(hnd != null) ? hnd.getRecordLength() : 8192];
			int curlen;
			while ((curlen = in.read(buf)) != -1) {
				// Each record is sized by the bytes actually read, so the last record, or any
				// short read, is smaller than the record length.
				if (hnd != null) hnd.beginRecord(out, curlen);
				out.write(buf,0,curlen);
				if (hnd != null) hnd.endRecord(out, curlen);
			}
		} finally {
			in.close();
		}
	}
}
