package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>This class is designed to describe the common features of objects which
 * contain formatted binary data that describe images to be drawn on the surface
 * of a page. Each instance of this class represents a description (source)
 * of a media file, not the actual content. The object provides the APIs to
 * query and parse it, as well as a possible transformation or filtration of
 * the content. The classes that extend this class are designed so that
 * they can be loaded as means for parsing a very specific image file format.
 * All such classes are organized in a sub-hierarchy of this class.</p>
 *
 */

public abstract class Media extends Image {

	/** Default image resolution. Set to 120 dpi */
	protected final double DEFAULT_RESOLUTION = 120;

	/** Minimum image resolution; nothing here checks against it */
	protected final double MINIMUM_RESOLUTION = 1;

	/** This class represents an image of a certain width in pixels */
	public long pxWidth = 0;
	/** This class represents an image of a certain height in pixels */
	public long pxHeight = 0;
	/** This class represents an image defined at a certain resolution */
	public double horzResolution = DEFAULT_RESOLUTION;
	/** This class represents an image defined at a certain resolution */
	public double vertResolution = DEFAULT_RESOLUTION;
	/** This class represents an image that does not have a known resolution */
	public boolean noResolution = true;
	/** This class represents an image which is capable of copying its data */
	public boolean canCopyData = false;

	/** The following method is invoked from the outside to parse the actual
	 * content of the file, read header data, and set up internal parameters.
	 */

	public abstract void parse() throws IOException, ImageFormatException;

	/** The following method should return the default image resolution used
	 * for raster images.
	 */

	public double getDefaultResolution() { return DEFAULT_RESOLUTION; }

	/** The following method calculates the dimensions of the functional image
	 * graphics represented by this class, in points, from the pixel dimensions
	 * and the resolution.
	 */

	protected void setDimensions() {
		// Converts pixels to points at 72 points per inch: 240 pixels at the default 120 dpi give
		// 144 points. This is double division, so a zero resolution gives infinity, or NaN when
		// the pixel count is also zero, rather than an exception.
		width = pxWidth / horzResolution * 72.;
		height = pxHeight / vertResolution * 72.;
	}

	/** The following method copies the contents of the functional image graphics
	 * represented by this object into an output stream provided by the caller,
	 * without a record coordinator.
	 */

	public final void copyData(OutputStream out)
		throws IOException, ImageFormatException {
		// A null coordinator means no record framing; the media handlers here then copy in plain
		// pieces of 8192 bytes.
		copyData(out, null);
	}

	/** The following method copies the contents of the functional image graphics
	 * represented by this object into an output stream provided by the caller.
	 * How the content is written is decided by the specific subclass.
	 */

	public abstract void copyData(OutputStream out, ObjectRecordCoordinator hnd)
		throws IOException, ImageFormatException;

	/** The following method produces a string representation of this object for
	 * debugging purposes.
	 */

	public String toString() {
		// Only pixel size and resolution are appended; noResolution and canCopyData are left out
		// of the string.
		return super.toString() + "," +
			"pxWidth=" + pxWidth + "," +
			"pxHeight=" + pxHeight + "," +
			"horzResolution=" + horzResolution + "," +
			"vertResolution=" + vertResolution;
	}
}
