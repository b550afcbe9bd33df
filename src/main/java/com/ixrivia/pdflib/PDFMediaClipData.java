/*
 * Writes a media clip data dictionary that points at a file spec and carries the content type, the
 * temp-file policy and the alternate text, each escaped for a PDF literal string; it has no
 * sub-objects.
 */
package com.ixrivia.pdflib;

class PDFMediaClipData
    extends PDFObject
{
    IndirectObject fs_id;
    String type, alt, policy;

    PDFMediaClipData (IndirectObject obj_id, IndirectObject filespec_id, String type, String alt, String policy)
    {
	super (obj_id);

	this.fs_id = filespec_id;
	this.type = type;
	this.alt = alt;
	this.policy = policy;
    }

    void writeBody (PDFOutputStream os) {
	os.println ("/D "+fs_id.toStringR()+"/CT("+escapeLiteral(type)+")/P<</TF("+escapeLiteral(policy)+")>>/Lang (en-us)/Alt("+escapeLiteral(alt)+")/S/MCD");
    }

    /**
     * Uses the same escaping as the file spec: a backslash before each backslash and parenthesis.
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

    void writeSubObjects (PDFOutputStream os) { }
}
