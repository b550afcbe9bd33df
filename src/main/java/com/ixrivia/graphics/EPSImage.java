package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;

/**
 * Encapsulated PostScript handler. It reads the size from %%BoundingBox; the PostScript output
 * copies the program itself. It offers no vector tree, preview or rasterizer, so the other
 * outputs report the image as unsupported.
 */
public class EPSImage extends VectorImage {

	/** llx, lly, urx, ury in points */
	public double[] boundingBox;
	/** The PostScript part of the file; a DOS EPS file (binary header) holds previews beside it */
	public long psOffset = 0, psLength;

	public EPSImage() {
		mimetype = "application/postscript";
	}

	public void parse() throws IOException, ImageFormatException {
		SeekableInput in = openSeekableImageStream();
		try {
			psLength = in.length();
			if (in.readInt() == 0xC5D0D3C6) { // little-endian offset and length follow
				psOffset = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
				psLength = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
			}
			in.seek(psOffset);
			String line = in.readLine();
			if (line == null || !line.startsWith("%!PS"))
				throw new ImageFormatException("Invalid EPS signature in file '" + toDisplayString() + "'", mimetype);
			// The first box with four numbers: "(atend)" defers it to the trailer
			while (boundingBox == null && (line = in.readLine()) != null && in.getFilePointer() <= psOffset + psLength) {
				String[] v = line.startsWith("%%BoundingBox:") ? line.substring(14).trim().split("\\s+") : null;
				if (v != null && v.length == 4 && !v[0].startsWith("("))
					boundingBox = new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]),
							Double.parseDouble(v[2]), Double.parseDouble(v[3]) };
			}
		} catch (EOFException | NumberFormatException e) {
			throw new ImageFormatException("Premature end of file or corrupt data in EPS image "
					+ toDisplayString(), mimetype);
		} finally {
			in.close();
		}
		if (boundingBox == null)
			throw new ImageFormatException("No %%BoundingBox in EPS image " + toDisplayString(), mimetype);
		width = boundingBox[2] - boundingBox[0];
		height = boundingBox[3] - boundingBox[1];
	}
}
