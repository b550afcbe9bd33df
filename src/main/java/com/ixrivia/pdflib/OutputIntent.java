/*
 * Writes an output intent dictionary with a caller-given subtype and fixed Custom condition
 * strings, plus a DestOutputProfile stream whose bytes are copied from a URL. writeBody allocates
 * the profile's object number and prints a reference to it, so writeSubObjects writes the profile
 * only after writeBody has run. The profile's length is unknown until the copy ends, so it is
 * written later as its own indirect object.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;

import java.io.InputStream;

public
class OutputIntent
    extends PDFObject
{
    URLSpec        url;
    private DestOutputProfile profile;
    private String subtype;

    String getType () {
	return "OutputIntent";
    }

    public
    OutputIntent (IndirectObject obj_id, URLSpec url, String subtype) {
	super(obj_id);
	this.url = url;
	this.subtype = subtype;
    }

    void writeBody(PDFOutputStream os) {
	os.println ("/S " + subtype);
	os.println ("/OutputCondition (Custom)");
	os.println ("/OutputConditionIdentifier (Custom)");
	os.println ("/Info (Custom)");
	profile = new DestOutputProfile (new IndirectObject(os.lastObjectNumber++), url);
	os.println ("/DestOutputProfile "+profile.getID().toStringR());
    }

    void writeSubObjects (PDFOutputStream os) {
	if (profile != null) profile.write(os);
    }

    class DestOutputProfile extends PDFObject {

	URLSpec url;
	int length;
	IndirectObject length_id;

	public DestOutputProfile (IndirectObject obj_id, URLSpec url) {
	    super (obj_id);
	    this.url = url;
	}

	void writeBody(PDFOutputStream os) {
	    os.println ("/N 4");
	    length_id = new IndirectObject(os.lastObjectNumber++);
	    os.println ("/Length "+length_id.toStringR());
	    if (os.compression) os.println ("/Filter /FlateDecode");
	}

	void writeTail(PDFOutputStream os) {
	    os.println (">>");
	    os.println("stream");
	    // startSize is taken after the stream keyword, so the measured length covers only what is
	    // written between startStream and finishStream.
	    int startSize = os.size();

	    os.startStream();
	    try {
		InputStream ois = url.openStream();
		try {
		    byte[] buf = new byte[8*1024];
		    int len;
		    while ((len = ois.read (buf)) != -1) {
			os.print (buf, 0, len);
		    }
		} finally {
		    ois.close ();
		}
	    }
	    catch (Exception e){
		os.exception ("Cannot output DestOutputProfile for '"+url.toString() + "'", e);
	    }

	    os.finishStream();

	    length = os.size() - startSize;

	    os.println("\nendstream");
	    os.println("endobj");
	}

	void writeSubObjects(PDFOutputStream os) {
	    os.printLength(length_id, length);
	}
    }
}
