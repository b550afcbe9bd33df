package com.ixrivia.graphics;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common base class for image handlers
 */
public abstract class Image {

	/** Image source location */
	public URLSpec source = null;

	/** MIME type */
	public String mimetype = null;

	/** Image width */
	public double width = 0D;

	/** Image height */
	public double height = 0D;

	public long lastModified = 0;

	/**
	 * A flag for whether {@link #parse} has been called for this Image; no
	 * handler here sets or reads it, so it stays 0.
	 */
	protected int hasbeenseen = 0;

	/**
	 * Factory that created the image object, and is responsible for caching it
	 */
	protected ImageFactory factory;

	/**
	 * Access function for ImageFactory
	 * 
	 * @return the factory that created this image
	 */
	public ImageFactory getFactory() {
		return factory;
	}

	/**
	 * Parse image file
	 * 
	 * @exception IOException
	 *                thrown by the input stream
	 * @exception ImageFormatException
	 *                thrown in case of invalid or unsupported image file
	 *                formats
	 */
	public abstract void parse() throws IOException, ImageFormatException;

	/**
	 * Dump image data for debugging
	 * 
	 * @return formatted description of the image
	 */
	public String toString() {
		// Width and height are reported in points.
		return getClass().getName() + ":" + "source='" + source + "'" + ","
				+ "mimetype='" + mimetype + "'" + "," + "width=" + width + " pt"
				+ "," + "height=" + height + " pt";
	}

	/**
	 * Return a formatted description of the image for error messages (i.e. for
	 * human consumption, not computers)
	 * 
	 * @return formatted description of the image
	 */
	public String toDisplayString() {
		if (this.source == null)
			return "[null]";
		if (this.source.scheme == 1) // in-stream source
			return "[instream]";
		return this.source.toString();
	}

	/**
	 * Open an input stream for the image data.
	 * 
	 * @return an InputStream, reading the source represented by this Image
	 */
	public InputStream openImageStream() throws IOException {
		// factory must be set before any stream is opened; without a source, the factory resolves
		// one for this image.
		return factory.openStream(source == null ? factory.getSource(this)
				: source);
	}

	/**
	 * Open a SeekableInput for the image data.
	 * 
	 * @return a SeekableInput, reading the source represented by this Image
	 */
	public SeekableInput openSeekableImageStream() throws IOException {
		return factory.openSeekableStream(source == null ? factory
				.getSource(this) : source);
	}

	/**
	 * Stand-alone image loader
	 * 
	 * @param args
	 *            args[0] is the image handler class name, args[1..] are the
	 *            image source URIs
	 */
	public static void main(String[] args) {
		// A handler class and at least one source are required.
		if (args.length <= 1) {
			System.err
					.println("Usage: com.ixrivia.graphics.Image <image handler class> {<image file name>}");
		} else {
			for (int i = 1; i != args.length; i++) {
				try {
					// A new handler, cache and factory are made for each file, so a failure is
					// printed and the loop goes on to the next file.
					Image im = (Image) Class.forName(args[0]).newInstance();
					DefaultErrorHandler el = new DefaultErrorHandler();
					URLCache rf = new URLCache(el);
					im.factory = new ImageFactory(
							new FontCatalog(rf, el), rf, el);
					im.source = new URLSpec(args[i]);
					im.parse();
				} catch (Exception e) {
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			}
		}
	}
}
