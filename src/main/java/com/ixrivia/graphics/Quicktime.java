package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>This class is designed to describe the features of objects which contain
 * Quicktime graphics in Apple Inc's QuickTime format.</p>
 *
 */

public class Quicktime extends Media {

	/** The following table contains the values accepted in bytes 4-7 of the
	 * header of a Quicktime media file.
	 */

	private static final Hashtable atomTypes = new Hashtable();
	static {
		// Keys are the atom type codes accepted for the first atom, whose first four bytes hold
		// its size and are skipped. Keys equal their values, since only the presence of a key is
		// tested.
		atomTypes.put("mdat","mdat");
		atomTypes.put("moov","moov");
		atomTypes.put("free","free");
		atomTypes.put("skip","skip");
		atomTypes.put("pnot","pnot");
	}

	public Quicktime() {
		mimetype = "video/quicktime";
	}

	/** The following method attaches to the media source and reads its header
	 * in order to determine if this is indeed a Quicktime file.
	 */

	public void parse() throws IOException, ImageFormatException {
		// Set before the header check, so it stays true even when parse throws.
		canCopyData = true;
		SeekableInput in = openSeekableImageStream();
		try {
			// A file shorter than eight bytes makes readFully throw EOFException, which is
			// reported as a format error.
			in.seek(4);
			byte buf[] = new byte[4];
			in.readFully(buf);
			String sig = new String(buf);
			if (!atomTypes.containsKey(sig)) throw new
				ImageFormatException("Invalid Quicktime signature in file '" +
				toDisplayString() + "'");
		} catch (EOFException e) {
			throw new ImageFormatException("Premature end of file or corrupt " +
				"data in Quicktime media " + toDisplayString(), mimetype);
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
				// A read can return fewer bytes than the buffer holds, so each record is sized by
				// curlen, not by the record length.
				if (hnd != null) hnd.beginRecord(out, curlen);
				out.write(buf,0,curlen);
				if (hnd != null) hnd.endRecord(out, curlen);
			}
		} finally {
			in.close();
		}
	}
}
