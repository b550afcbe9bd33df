package com.ixrivia.graphics;

import com.ixrivia.graphics.vector.ImageTree;

import java.io.IOException;

/**
 * Base of the vector image handlers. The flags tell an output what the image can give it, in
 * PDFImage's order of preference: a vector tree, a bitmap preview, or a rasterized copy. A
 * handler that sets a flag overrides the method behind it.
 */
public abstract class VectorImage extends Image {

	/** Image type for {@link XMLVectorImage#getImageTreeByType}: the handler's own default */
	public static final int IMAGE_TYPE_DEFAULT = 0;

	public boolean supportsVectorRendering = false;
	public boolean hasBitmapPreview = false;
	public boolean supportsRasterizing = false;
	/** Paint the tree as a transparency group */
	public boolean transparencyGroup = false;

	public ImageTree getImageTree() throws IOException, ImageFormatException {
		throw unsupported("Vector rendering");
	}

	public Image getBitmapPreview() throws IOException, ImageFormatException {
		throw unsupported("A bitmap preview");
	}

	public Image rasterize(int dpi) throws IOException, ImageFormatException {
		throw unsupported("Rasterizing");
	}

	private ImageFormatException unsupported(String what) {
		return new ImageFormatException(what + " of " + mimetype + " image '" + toDisplayString()
				+ "' is not supported", mimetype);
	}
}
