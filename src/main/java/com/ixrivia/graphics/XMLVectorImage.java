package com.ixrivia.graphics;

import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>This class is designed to describe the common features of objects which
 * contain instances of XML graphics - scalable vector graphics expressed in
 * an XML format. Each instance of this class represents a description (source)
 * of an XML graphics file, not the actual content. The object provides the APIs
 * to query and parse it, as well as a possible transformation or filtration of
 * its content. The classes that extend this class are designed so that they
 * can be loaded as means for parsing a very specific vector graphics data
 * format. All such classes are organized in a sub-hierarchy of this class.</p>
 *
 */

public abstract class XMLVectorImage extends VectorImage {

	/** The following method uses the given XML parser to parse the
	 * contents of the vector graphics input file attached to this object
	 * @see VectorImage#parse
	 */

	public abstract void parse(XMLReader parser, InputSource doc_in)
		throws IOException, ImageFormatException, SAXException;

	/**
	 * A fresh parser is created on every call and never kept. Subclasses implement the
	 * two-argument form; this final method only supplies the parser and input, so the stream
	 * handling stays the same for all of them.
	 */
	public final void parse() throws IOException, ImageFormatException {
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			InputStream in = openImageStream();
			try {
				InputSource doc_in = new com.ixrivia.sax.InputSource(in);
				// The system identifier lets the parser resolve relative references in the
				// document; it is null for schemes other than 1, 2 and 3.
				doc_in.setSystemId(getSourceId());
				parse(parser, doc_in);
			} finally {
				// The stream is closed before any SAXException is rewrapped below.
				in.close();
			}
		} catch (SAXException e) {
			// SAX errors become ImageFormatException carrying the exception's string form and this
			// image's mimetype.
			throw new ImageFormatException(e.toString(), mimetype);
		}
	}

	/** The following method builds an image tree from the given parser and
	 * input; this default implementation reports that vector rendering is
	 * not supported.
	 * @see VectorImage#getImageTree
	 */

	public ImageTree getImageTree(
		XMLReader parser, InputSource doc_in,
		int type, SvgLevelParams param
	) throws IOException, ImageFormatException, SAXException {
		// Subclasses that support vector rendering override this; the rest fail here with a format
		// error.
		throw new ImageFormatException("Vector rendering of " +
			mimetype + " not supported", mimetype);
	}

	/** The following method creates an XML parser and uses it to parse the
	 * contents of the vector graphics input file attached to this object
	 * @see VectorImage#getImageTree
	 */

	public final ImageTree getImageTreeByType(int type, SvgLevelParams param)
		throws IOException, ImageFormatException {
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			InputStream in = openImageStream();
			try {
				InputSource doc_in = new com.ixrivia.sax.InputSource(in);
				doc_in.setSystemId(getSourceId());
				return getImageTree(parser, doc_in, type, param);
			} finally {
				in.close();
			}
		} catch (SAXException e) {
			e.printStackTrace();
			throw new ImageFormatException(e.toString(), mimetype);
		}
	}

	/** The following method creates an XML parser and uses it to parse the
	 * contents of the vector graphics input file attached to this object
	 * @see VectorImage#getImageTree
	 */

	public final ImageTree getImageTree() throws IOException, ImageFormatException {
		return getImageTreeByType(IMAGE_TYPE_DEFAULT, null);
	}

	/** The following method creates the system identifier passed to the XML
	 * parser, depending on the scheme of the image source.
	 */

	private final String getSourceId() throws MalformedURLException {
		// Scheme 1 appends ".data" to the base when there is one. Scheme 2 keeps only the last
		// path segment, so "img/logo.svg" becomes "logo.svg". Any other scheme gives null.
		switch (source.scheme) {
		case 1:
			URLSpec base = source.getBase();
			if (base != null)
				return base.toString() + ".data";
			else
				return source.toString();
		case 2:
			String resource = source.resource;
			int i = resource.lastIndexOf('/');
			if (i != -1) resource = resource.substring(i + 1);
			return new URLSpec(resource).toString();
		case 3:
			return source.toString();
		}
		return null;
	}
}
