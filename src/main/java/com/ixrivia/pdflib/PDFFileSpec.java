/*
 * Writes a file specification in one of two modes: a URL reference for the URL constructor, or an
 * embedded file for the Image constructor, whose data goes into a nested PDFFileStream. In
 * embedded mode writeBody allocates the stream's object number and creates the stream, and
 * writeSubObjects writes it afterwards. Without an image or URL, neither method writes anything
 * extra.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;

import java.io.IOException;

class PDFFileSpec
    extends PDFObject
{
    URLSpec url;
    Image image;

    boolean embed = true;

    IndirectObject	stream_id;
    PDFFileStream	fstream;

    PDFFileSpec (IndirectObject obj_id, URLSpec url) {
        super (obj_id);
        this.url = url;
	this.embed = false;
    }

    PDFFileSpec (IndirectObject obj_id, Image image) {
        super (obj_id);
        this.image = image;
	this.url = image.source;
	this.embed = true;
    }

    String getType () {
        return "Filespec";
    }

    void writeBody (PDFOutputStream os) {
	if (embed == true) {
	    if (image == null)
		return;
	    stream_id = new IndirectObject (os.lastObjectNumber++);
	    fstream = new PDFFileStream(stream_id, image);
	    os.print("/F("+escapeLiteral(url)+")/EF<</F "+stream_id.toStringR()+">>");
	}
	else {
	    if (url == null)
		return;
	    os.print("/FS/URL/F("+escapeLiteral(url)+")");
	}
    }

    /**
     * Puts a backslash before each backslash and parenthesis so the value fits a PDF literal
     * string; for example, a(b)\c becomes a\(b\)\\c, and a null value becomes the text null.
     */
    private static String escapeLiteral (Object value) {
	String s = String.valueOf(value);
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\\' || c == '(' || c == ')')
		sb.append('\\');
	    sb.append(c);
	}
	return sb.toString();
    }

    void writeSubObjects(PDFOutputStream os) {
	if (embed == true) {
	    if (image == null)
		return;
	    if (fstream != null)
		fstream.write (os);
	}
    }

    class PDFFileStream
	extends PDFObject
    {
	Image image;
	IndirectObject  length_id;
	int             length;

	PDFFileStream (IndirectObject obj_id, Image image) {
	    super (obj_id);
	    this.image = image;
	}

	void copyContent (PDFOutputStream os) {
	    // The image must also be a Media, or this cast throws ClassCastException.
	    com.ixrivia.graphics.Media m = (com.ixrivia.graphics.Media) image;
	    
	    os.println("/Subtype/"+URLUtil.urlEncode(image.mimetype));
	    os.println("/Length "+length_id.toStringR());
	    os.println (">>");

	    os.println("stream");

	    // The length is the change in output size across the copy, so it counts whatever was
	    // written, even if copying fails partway and is reported.
	    int	startSize = os.size();

	    try {
		m.copyData(os.getCurrentOutputStream());
	    }
	    catch (IOException e) {
		os.exception ("Cannot copy the contents of '" + m.toDisplayString() + "' media", e);
	    }
	    catch (ImageFormatException e) {
		os.exception ("Media '" + m.toDisplayString() + "' has broken format", e);
	    }

	    length = os.size() - startSize;

	    os.println("\nendstream");
	    os.println("endobj");
	}

	void writeBody(PDFOutputStream os) {
	    if (image == null)
		return;

	    length_id = new IndirectObject(os.lastObjectNumber++);
	}

	/**
	 * Without an image the dictionary is closed with no stream, and no length object is allocated
	 * or written.
	 */
	void writeTail(PDFOutputStream os) {
	    if (image == null) {
		os.println(">>\nendobj");
		return;
	    }

	    copyContent (os);
	}

	void writeSubObjects(PDFOutputStream os) {

	    if (image == null)
		return;

	    os.printLength(length_id, length);
	}
    }
}
