package com.ixrivia.pdflib;

import com.ixrivia.graphics.Image;
import com.ixrivia.util.URLSpec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	Contains image and media objects that occur in a PDF document.
 *
 */
public class Media {
	
	private final Hashtable embedded; 
	private final Hashtable notEmbedded;

	public Media() {
		embedded = new Hashtable();
		notEmbedded = new Hashtable();
	}

	/**
	 * Add an object describing media to a collection. This method 
	 * is used for those media objects that are being stored as '/F' file reference (not inline).
	 * 
	 * @param objID The printable image object representing to an image.
	 * @param mediaID The identifier of the image/media object.
	 */
	void addMedia(IndirectObject objID, URLSpec mediaID) {
		// Keyed by URLSpec; adding the same spec again replaces its object id.
		notEmbedded.put(mediaID, objID);
	}

	/**
	 * Add an object describing media/image to a collection. This method 
	 * is used for media that is being stored as '/EF' stream reference (not inline).
	 * 
	 * @param objID The printable image object representing to an image.
	 * @param image The image.
	 */	
	void addMedia(IndirectObject objID, Image image){
			// Keyed by the image factory key. write casts keys to String, so the key must be a
			// String.
			embedded.put(
				image.getFactory().getKey(image), 
				new Object[]{image, objID
			});
	}
	
	/**
	 * Any exception during lookup is reported as not found.
	 */
	Object getNotEmbeddedMediaOID(URLSpec mediaID){
		try {
			return notEmbedded.get(mediaID);
		} catch (Exception e) {
			return null;
		}
	}
	
	Object[] getEmbeddedMediaOID(Image image) {
		try {
			return (Object[])embedded.get(image.getFactory().getKey(image));
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Write all objects in a collection. 
	 * 	
	 * @param out Printable output stream.
	 */	
	void write(PDFOutputStream out) { 
		IndirectObject mediaOID;
		// File references are written before embedded media. Each entry is written once and
		// removed, then clear empties whatever remains.
		for(Enumeration en = notEmbedded.keys(); en.hasMoreElements(); ) {
			URLSpec mediaID = (URLSpec) en.nextElement();
			mediaOID = (IndirectObject) notEmbedded.get(mediaID);
			(new PDFFileSpec(mediaOID, mediaID)).write(out);
			notEmbedded.remove(mediaID);
		}
		notEmbedded.clear();
		
		for(Enumeration en = embedded.keys(); en.hasMoreElements(); ){
			String key = (String)en.nextElement();
			Object[] obj = (Object[])embedded.get(key);
			Image image = (Image)obj[0];
			mediaOID = (IndirectObject)obj[1];
			(new PDFFileSpec(mediaOID, image)).write(out);
			embedded.remove(key);
		}
		embedded.clear();
	}

}
