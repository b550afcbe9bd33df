/*
 * Collects bookmarks keyed by their external IDs and writes the outline root. Top-level bookmarks
 * are chained through prev/next IDs and counted, while first_id and last_id track the lowest and
 * highest object numbers. Child bookmarks are handed to a parent that is stored in the map. finish
 * and writeSubObjects then walk the stored bookmarks. writeBody expects at least one top-level
 * bookmark, so that first_id and last_id are set.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class Outlines extends PDFObject
{
    IndirectObject first_id, last_id;
    int            count;
    Hashtable      bookmarks;
    Hashtable      bookmarkIDs;

    Outlines (IndirectObject obj_id)
    {
	super(obj_id);
	bookmarks = new Hashtable();
	bookmarkIDs = new Hashtable();
	last_id = first_id = null;
    }

    void addBookmark(Bookmark bookmark, PDFOutputStream os)
    {
	// A repeated external ID is reported and dropped before any object number is allocated.
	if (bookmarkIDs.containsKey(new Integer(bookmark.getExternalID())))
	{
	    os.error("Bookmark with id "+bookmark.getExternalID()+
		     " already exists.");

	    return;
	}

	/*
	 * Assign the bookmark its object ID.
	 */
	bookmark.obj_id = new IndirectObject(os.lastObjectNumber++);
	bookmarkIDs.put(new Integer(bookmark.getExternalID()), "");

	if (bookmark.getExtParentID() == 0)
	{
	    if (first_id == null             ||
		first_id.num > bookmark.getID().num)
		first_id = bookmark.getID();

	    if (last_id == null              ||
		last_id.num < bookmark.getID().num)
		last_id = bookmark.getID();

	    ++count;
	    bookmark.setParentID(obj_id);
	    addNext(bookmark);
	}
	else
	{
	    Bookmark tbook = (Bookmark) bookmarks.get
		(new Integer(bookmark.getExtParentID()));

	    // When the parent is not a stored bookmark, each stored one is offered the child, and
	    // those whose addBookmark returns true are stored again.
	    if (tbook == null)
	    {
		Enumeration bookEnum = bookmarks.keys();

		while (bookEnum.hasMoreElements())
		{
		    tbook = (Bookmark) bookmarks.get
			(bookEnum.nextElement());

		    if (tbook.addBookmark(bookmark))
			bookmarks.put(new Integer(tbook.getExternalID()), tbook);
		}
	    }
	    else
	    {
		tbook.addBookmark(bookmark);
		bookmarks.put(new Integer(tbook.getExternalID()), tbook);
	    }
	}
    }

    void addNext(Bookmark bookmark)
    {
	Enumeration      bookmarksE = bookmarks.keys();
	IndirectObject   lib = null;
	Bookmark         lbook = null;

	// Only top-level bookmarks are put into the map, and each new one is linked after the one with
	// no next ID, which is the current tail. For example, with B1 and B2 chained, B3 gets prev B2
	// and B2's next becomes B3.
	while (bookmarksE.hasMoreElements() && lib == null)
	{
	    lbook = (Bookmark) bookmarks.get(bookmarksE.nextElement());
	    if (lbook.getNextID() == null)
		lib = lbook.getID();
	}

	if (lib != null && lbook != null)
	{
	    bookmark.setPrevID(lib);
	    lbook.setNextID(bookmark.getID());
	    bookmarks.put(new Integer(lbook.getExternalID()), lbook);
	}

	bookmarks.put(new Integer(bookmark.getExternalID()), bookmark);
    }

    void writeBody (PDFOutputStream os)
    {
	os.println("/Count "+count);
	os.println("/First "+first_id.toStringR());
	os.println("/Last "+last_id.toStringR());
    }

    void writeSubObjects (PDFOutputStream os)
    {
	Enumeration  bookmarksE = bookmarks.keys();
	while (bookmarksE.hasMoreElements())
	    ((Bookmark) bookmarks.get(bookmarksE.nextElement())).write(os);
    }

    void finish(Pages pages)
    {
	Enumeration      bookmarksE = bookmarks.keys();
	while (bookmarksE.hasMoreElements())
	{
	    Bookmark bookmark = (Bookmark) bookmarks.get(bookmarksE.nextElement());
	    bookmark.finish(pages);
	    bookmarks.put(new Integer(bookmark.getExternalID()), bookmark);
	}
    }
}
