package com.ixrivia.pdflib;

import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;

/**
 *	Container for images that occur in a PDF document.
 *
 */
public class Images {

	private final Hashtable images;
	
	private int count;

	
	public Images() {
		images = new Hashtable();
		count = 0;
	}

/**
 * Add an object describing image to a collection. The entry is keyed by the 
 * image factory key and holds the image, its PDF name and its IndirectObject.
 * 	
 * @param objID The indirect object associated with the image.
 * @param image The image.
 */	
	void addImage(IndirectObject objID, Image image){
		
		synchronized(images) {
			// The name uses count before incrementing, so the first image is I0. The same factory
			// key replaces the previous entry, but count still grows.
			images.put(image.getFactory().getKey(image), new Object[]{image, "I" + count, objID});
		}
		count++;
	}


	/**
	 * Gets the image, its name and its object id
	 * 
	 * @param image
	 * @return
	 * An array {image, name, object id}. Null if no such image is found
	 */
	Object[] getImageNameAndOID(Image image){
		Object[] obj = null;
		try{
			// Any failure to compute the key is reported as not found.
			obj = (Object[])images.get(image.getFactory().getKey(image)); 
		}catch(Exception e){
			//will return null
		}
		return obj;
	}

/**
 * Writing all images in a collection to PDFOutputStream.
 * 	
 * @param out Printable output stream.
 */	
	void write(PDFOutputStream out) { 
		// Takes one key per pass until the table is empty, rather than one enumeration.
		while(!images.isEmpty()){
			String key = (String)images.keys().nextElement();
			Object[] obj = (Object[])images.get(key);
			Image image = (Image)obj[0];
			synchronized (image){
				boolean releaseSource = false;
				Object source = null;
				if (image.source == null) {
					URLSpec spec = image.getFactory().getSource(image);
					// image.source may have been set meanwhile; only release it later if it is set here
					if (image.source == null){
						releaseSource = true;
						image.source = spec;
					}
				}
				
				IndirectObject imageOID = (IndirectObject)obj[2];
				PDFImage img = null;
				try {
					img = new PDFImage(imageOID, image);
					if(out.doc.hasPDFX() && !"none".equals(out.doc.pdfxConformanceStatus)){
						try{
							// A color space failure only downgrades PDF/X status to "none"; the
							// image is still written.
							img.checkPDFXColorSpace();
						}catch(PDFException e){
							out.error(e.getMessage() + "; PDF/X status reverted to 'none'.");
							out.doc.pdfxConformanceStatus = "none";
						}
					}
					img.write(out);
				} catch (UnregisteredMIMETypeException e) {
				// substitute the broken-image placeholder
					try { 
						out.error("Cannot parse image '"+image.toDisplayString()+"': "+e.getMessage());
						Image brokenimage = out.doc.imageFactory.makeImage(out.doc.imageFactory.brokenimage);
						// The placeholder takes the failing image's object id, so existing
						// references show it. It is written here, once for each image that fails.
						new PDFImage(imageOID, brokenimage).write(out);
					} catch (Exception ex){
						throw new PDFException(ex);
					}
				}
				if(releaseSource){
					image.source = null;
				}
			}
			images.remove(key);
			// Counted down per written entry, so images added after a write can receive names used
			// before it.
			count--;
		}
		synchronized(images){
			images.clear();
		}
	}
}
