/*
 * A bookmark whose target is a Destination, built either from a page number and position or from a
 * destination name; the constructors without an oid pass null to Bookmark.
 */
package com.ixrivia.pdflib;

class LocalBookmark extends Bookmark {

	Destination dest;
	
	LocalBookmark(IndirectObject oid, String title, int extID, int extParentID, int pn, float px, float py, boolean open) {
		super(oid, title, extID, extParentID, open);
		this.dest = new Destination(pn, px, py);
	}
	
	LocalBookmark(String title, int extID, int extParentID, int pn, float px, float py, boolean open) {
		super(null, title, extID, extParentID, open);
		this.dest = new Destination(pn, px, py);
	}
	
	LocalBookmark(IndirectObject oid, String destName, String title, int extID, int extParentID, boolean open) {
		super(oid, title, extID, extParentID, open);
		this.dest = new Destination(destName);
	}
	
	LocalBookmark(String destName, String title, int extID, int extParentID, boolean open) {
		super(null, title, extID, extParentID, open);
		this.dest = new Destination(destName);
	}
	
	/**
	 * Builds an untitled entry with ids 0, whose destination is named destName. The page
	 * reference is a new object with page_id's number.
	 */
	LocalBookmark(String destName, IndirectObject page_id, float page_x, float page_y, boolean open) {
		super(null, "", 0 , 0, open);
		this.dest = new Destination(destName);
		this.dest.page_id = new IndirectObject(page_id.num);
		this.dest.page_x = page_x;
		this.dest.page_y = page_y;
	}
	
	/**
	 * The body is only the destination, written by Destination.write.
	 */
	void writeBookmarkBody(PDFOutputStream out){
		dest.write(out);
	}
	
	/**
	 * Reads from the Destination, so for entries built from a name the value is whatever
	 * Destination(destName) leaves in page_number.
	 */
	int getPageNumber() {
		return dest.page_number;
	}
	
	/**
	 * Replaces the page reference that writeBookmarkBody writes through dest.
	 */
	void setPageID(IndirectObject pageID) {
		dest.page_id  = pageID; 
	}

}
