package com.ixrivia.pdflib;

class LocalBookmark extends Bookmark {

	Destination dest;
	
	LocalBookmark(IndirectObject oid, String title, int count, int state, int pn, float px, float py, boolean unlabeled) {
		super(oid, title, count, state, unlabeled);
		this.dest = new Destination(pn, px, py);
	}
	
	LocalBookmark(String title, int count, int state, int pn, float px, float py, boolean unlabeled) {
		super(null, title, count, state, unlabeled);
		this.dest = new Destination(pn, px, py);
	}
	
	LocalBookmark(IndirectObject oid, String templateName, String btitle, int count, int state, boolean unlabeled) {
		super(oid, btitle, count, state, unlabeled);
		this.dest = new Destination(templateName);
	}
	
	LocalBookmark(String templateName, String btitle, int count, int state, boolean unlabeled) {
		super(null, btitle, count, state, unlabeled);
		this.dest = new Destination(templateName);
	}
	
	/**
	 * Builds an untitled entry with count and state 0, whose destination is named by title. The
	 * page reference is a new object with page_id's number.
	 */
	LocalBookmark(String title, IndirectObject page_id, float page_x, float page_y, boolean unlabeled) {
		super(null, "", 0 , 0, unlabeled);
		this.dest = new Destination(title);
		this.dest.page_id = new IndirectObject(page_id.num);
		this.dest.page_x = page_x;
		this.dest.page_y = page_y;
	}
	
	void writeBookmarkBody(PDFOutputStream out){
		dest.write(out);
	}
	
	int getPageNumber() {
		return dest.page_number;
	}
	
	/**
	 * Replaces the destination's page reference. getPageNumber still returns the destination's
	 * page_number.
	 */
	void setPageID(IndirectObject pageID) {
		dest.page_id  = pageID; 
	}

}
