/*
 * Writes a rendition action that ties a Screen annotation to a rendition built from the media file
 * spec and the playback settings. writeBody allocates the rendition's object number and creates
 * the rendition, so writeSubObjects writes it only after writeBody has run.
 */
package com.ixrivia.pdflib;

public
class PDFActionObject extends PDFObject
{
    IndirectObject annotation_id, fs_id, rid;
    boolean show_controls;

    PDFRendition rendition;
    String type, alt, policy, duration;
    float pm;
    int volume;


    PDFActionObject (IndirectObject obj_id, IndirectObject annotation_id,
		     IndirectObject fs_id, boolean show_controls,
		     String type, String alt, String policy, String duration, float pm, int volume)
    {
	super (obj_id);
	this.annotation_id = annotation_id;
	this.show_controls = show_controls;
	this.fs_id = fs_id;
	this.type = type;
	this.alt = alt;
	this.policy = policy;
	this.duration = duration;
	this.pm = pm;
	this.volume = volume;
    }

    void writeBody (PDFOutputStream os)
    {
	rid = new IndirectObject(os.lastObjectNumber++);
	rendition = new PDFRendition (rid, fs_id, show_controls, type, alt, policy, duration, pm, volume);

	os.println("/OP 4/R "+rid.toStringR()+"/S/Rendition"+"/AN "+annotation_id.toStringR());
    }

    void writeSubObjects (PDFOutputStream os)
    {
	if (rendition != null) rendition.write(os);
    }
}
