package com.ixrivia.graphics;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

/**
 * Makes images: picks the handler class by MIME type (sniffed from the content when none is
 * given), parses the image and keeps it, so an image is read once per factory. Sources are read
 * through the URLCache.
 */
public class ImageFactory {

	/**
	 * MIME type and handler class, in pairs. A class is looked up when first needed, so one that
	 * this build lacks only leaves its type unregistered.
	 */
	static final String[] HANDLERS = {
		"image/jpeg", "com.ixrivia.graphics.JPEGImage",
		"image/png", "com.ixrivia.graphics.PNGImage",
		"application/pdf", "com.ixrivia.pdflib.parser.PDFInstance",
		"image/svg+xml", "com.ixrivia.graphics.SVGImage",
		"application/postscript", "com.ixrivia.graphics.EPSImage",
		"video/avi", "com.ixrivia.graphics.AVI",
		"audio/mp4", "com.ixrivia.graphics.AudioMP4",
		"application/x-shockwave-flash", "com.ixrivia.graphics.Flash",
		"audio/x-mp3", "com.ixrivia.graphics.MP3",
		"video/mpeg", "com.ixrivia.graphics.MPEG",
		"video/quicktime", "com.ixrivia.graphics.Quicktime",
		"video/mp4", "com.ixrivia.graphics.VideoMP4",
	};

	/** The picture shown for an image that is missing or cannot be drawn */
	public URLSpec brokenimage = new URLSpec("resource:com/ixrivia/graphics/brokenimage.png");

	/** For the handlers that set text (SVG) */
	public final FontCatalog fontCatalog;
	final URLCache cache;
	final ErrorHandler errorHandler;

	/** getKey -> Image */
	private final Hashtable images = new Hashtable();
	/** Image -> URLSpec, for an image whose source field was cleared */
	private final Hashtable sources = new Hashtable();

	public ImageFactory(FontCatalog fontCatalog, URLCache cache, ErrorHandler errorHandler)
			throws MalformedURLException {
		this.fontCatalog = fontCatalog;
		this.cache = cache;
		this.errorHandler = errorHandler;
	}

	public Image makeImage(URLSpec source)
			throws IOException, ImageFormatException, UnregisteredMIMETypeException {
		return makeImage(source, null);
	}

	/** A parsed image of the given type; a null or empty type is sniffed from the content */
	public synchronized Image makeImage(URLSpec source, String mimeType)
			throws IOException, ImageFormatException, UnregisteredMIMETypeException {
		if (mimeType == null || mimeType.isEmpty())
			mimeType = sniff(source);
		String key = source + "|" + mimeType;
		Image im = (Image) images.get(key);
		if (im == null) {
			im = newHandler(mimeType);
			im.factory = this;
			im.source = source;
			im.parse();
			images.put(key, im);
			sources.put(im, source);
		}
		return im;
	}

	private static Image newHandler(String mimeType) throws UnregisteredMIMETypeException {
		for (int i = 0; i < HANDLERS.length; i += 2)
			if (HANDLERS[i].equals(mimeType))
				try {
					return (Image) Class.forName(HANDLERS[i + 1]).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					break;
				}
		throw new UnregisteredMIMETypeException("No image handler for MIME type '" + mimeType + "'");
	}

	/** The MIME type told by the first bytes of the source */
	String sniff(URLSpec source) throws IOException, UnregisteredMIMETypeException {
		String s;
		try (InputStream in = openStream(source)) {
			s = new String(in.readNBytes(1024), StandardCharsets.ISO_8859_1);
		}
		String type = s.startsWith("\u00ff\u00d8") ? "image/jpeg"
			: s.startsWith("\u0089PNG") ? "image/png"
			: s.startsWith("%PDF") ? "application/pdf"
			: s.startsWith("%!PS") || s.startsWith("\u00c5\u00d0\u00d3\u00c6") ? "application/postscript"
			: s.startsWith("RIFF") ? "video/avi"
			: s.startsWith("ftyp", 4) ? (s.matches("(?s).{8}(F4A |F4B |M4A |M4B |M4P |MSNV|NDAS).*")
				? "audio/mp4" : "video/mp4")
			: s.matches("(?s).{4}(mdat|moov|free|skip|pnot).*") ? "video/quicktime"
			: s.startsWith("FWS") || s.startsWith("CWS") ? "application/x-shockwave-flash"
			: s.startsWith("ID3") || s.matches("(?s)\u00ff[\u00e0-\u00ff].*") ? "audio/x-mp3"
			: s.startsWith("\0\0\1") ? "video/mpeg"
			: s.contains("<svg") ? "image/svg+xml"
			: null;
		if (type == null)
			throw new UnregisteredMIMETypeException("Cannot tell the type of image '" + source + "'");
		return type;
	}

	/** The key an image is kept under: the same for the same source and type */
	public String getKey(Image image) {
		return getSource(image) + "|" + image.mimetype;
	}

	public URLSpec getSource(Image image) {
		URLSpec s = (URLSpec) sources.get(image);
		return s != null ? s : image.source;
	}

	public InputStream openStream(URLSpec source) throws IOException {
		return cache.openStream(source, errorHandler);
	}

	public SeekableInput openSeekableStream(URLSpec source) throws IOException {
		try (InputStream in = openStream(source)) {
			return new SeekableByteArrayInputStream(in.readAllBytes());
		}
	}
}
