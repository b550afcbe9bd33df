/*
 * Writes a Screen annotation with a border, an empty appearance and an action object that plays
 * the media. setMediaID must be called before writing. writeAnnotBody then allocates the action's
 * object number and builds the action with this annotation's ID, and writeSubObjects writes it
 * afterwards.
 */
package com.ixrivia.pdflib;

class PDFMediaAnnot
    extends Annot
{
    boolean show_ctrls=false;
    String type, alt, policy, duration;
    float scx, scy, pm;
    int volume;
    IndirectObject media_id;
    IndirectObject parent_id;
    IndirectObject stream_id, aid;

    PDFActionObject actionObject;

    PDFMediaAnnot (IndirectObject obj_id, float[] rect, float scalex, float scaley,
		   String type, boolean show_ctrls, String alt, String policy, String duration, float pm, int volume) {
        super(obj_id, rect[0], rect[1], rect[2], rect[3]);

	this.show_ctrls = show_ctrls;
	this.alt = alt;
	this.type = type;
	this.policy = policy;
	this.scx = scalex;
	this.scy = scaley;
	this.duration = duration;
	this.pm = pm;
	this.volume = volume;
    }

    String getSubType() {
        return "Screen";
    }

    void setMediaID (IndirectObject id) {
	this.media_id = id;
    }

    void setParent(IndirectObject parid) {
	this.parent_id = parid;
    }

    void writeAnnotBody(PDFOutputStream os) {
	
	// Without a media ID nothing is written and no action is created, so writeSubObjects writes
	// nothing either.
	if (media_id == null)
	    return;
	
	aid = new IndirectObject(os.lastObjectNumber++);
	actionObject = new PDFActionObject(aid, getID(), media_id, show_ctrls, type, alt, policy, duration, pm, volume);

	os.println("/BS<</S/S/W 1/Type/Border>>/A "+aid.toStringR());
	
	os.print("/MK<<>>/AP<<>>/F 4");
	
	if (parent_id != null)
	    os.print("/P "+parent_id.toStringR());
	os.print("/Type/Annot");
    }

    void writeSubObjects(PDFOutputStream os) {
	if (actionObject != null)
	    actionObject.write(os);
    }
}
