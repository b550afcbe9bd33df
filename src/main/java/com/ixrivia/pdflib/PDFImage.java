/*
 * Writes one image into a PDF as an XObject, choosing an Image XObject for bitmaps, a Form XObject
 * that copies the first page of an embedded PDF, or a Form XObject whose content stream is
 * generated from a vector image tree. Output happens in three phases: writeBody emits the opening
 * dictionary entries, writeTail finishes the dictionary and writes the stream, and writeSubObjects
 * then writes objects that could only be numbered or sized during the first two phases. writeBody
 * reserves length_id, which both later phases use, so it must run first. While painting a vector
 * tree, PaintGraphicObject recurses through groups and shares traversal state in fields such as
 * clippingPending, clipMatrix, contentMatrix and lastSubobjName. Groups that need their own form
 * (non-simple clipping, group opacity, pattern paint) are deferred into subTrees and written later
 * as further PDFImage objects.
 */
package com.ixrivia.pdflib;

import static com.ixrivia.pdflib.PDFOutputStream.pdf_float;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.PNGImage;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.Contour;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.pdflib.parser.PDFDictionary;
import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.pdflib.parser.PDFNumeric;
import com.ixrivia.pdflib.parser.PDFStream;
import com.ixrivia.pdflib.parser.PDFUniversalObject;
import com.ixrivia.pdflib.parser.Rectangle;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Each instance writes exactly one XObject; its fields mix output bookkeeping with the mutable
 * state of one vector-tree traversal, so an instance should not paint two trees at once.
 */
public class PDFImage extends PDFObject {

	/**
	 * Allocated in writeBody only for indexed palettes and separate alpha channels;
	 * writeSubObjects writes these objects only when they are non-null.
	 */
	IndirectObject cspace_id = null, smask_id = null;
	/**
	 * Byte count of the stream, measured as os.size() after the stream minus os.size() before it;
	 * it stays 0 if no stream was written.
	 */
	int length;
	/**
	 * Reserved object number for an indirect /Length, because the length is only known after the
	 * stream is written; writeSubObjects fills it through printLength.
	 */
	IndirectObject length_id;
	/**
	 * May be replaced by the constructor with a bitmap preview or a rasterized copy, and is null
	 * after a failed conversion; null makes the write methods emit nothing or an empty dictionary.
	 */
	Image image;
	/**
	 * Set only when the vector image supports vector rendering; writeTail writes a form only in
	 * that case.
	 */
	ImageTree imageTree;
	/**
	 * Page resources of the copied PDF, read in copyContent and written into the form dictionary.
	 */
	PDFDictionary resources = null;
	/**
	 * Created by writeImageTree and written by writeSubObjects; sub-forms register their names
	 * here through addVectorImageSubObject.
	 */
	Resources formResources = null;
	/**
	 * Set on the second PDFImage that writeSubObjects creates for the alpha channel; it forces
	 * DeviceGray, suppresses /Mask and /SMask, and makes expandBitmapData write alpha data.
	 */
	boolean isSoftMask = false;
	/**
	 * True while a clip path is being painted, so contours emit W/n and text uses render mode 7
	 * instead of painting.
	 */
	boolean clippingPending = false;
	/**
	 * When true, the clip is applied directly in the current graphics state and the geometry is
	 * painted inline after it; when false, each clip contour draws the geometry sub-object through
	 * Do.
	 */
	boolean simpleClipping = false;
	/**
	 * Both tables are keyed by the same "Img"+subcount name: one holds the deferred sub-image, the
	 * other its reserved object number.
	 */
	Hashtable subTrees = new Hashtable();
	Hashtable subIds = new Hashtable();
	String lastSubobjName;
	/**
	 * Accumulated affine matrices in PDF cm order [a b c d e f], starting at identity; clipMatrix
	 * applies inside clip paths, contentMatrix sizes sub-form bounding boxes.
	 */
	double clipMatrix[] = new double[] {1,0,0,1,0,0};
	double contentMatrix[] = new double[] {1,0,0,1,0,0};
	/**
	 * Incremented per sub-object, so names Img0, Img1, and so on, are unique within this form's
	 * resources.
	 */
	int subcount = 0;
	/**
	 * Starts at -1 so the first setMarkedContentID call yields 0.
	 */
	int markedContentsCount = -1;

	/**
	 * Wraps an already built ImageTree as a VectorImage so a subtree can be written through the
	 * ordinary PDFImage constructor; parse is empty because there is no source data to read.
	 */
	static class SubTreeVectorImage extends VectorImage {
		public void parse() throws IOException, ImageFormatException {}
		ImageTree imageTree = null;
		public SubTreeVectorImage(ImageTree imageTree) {
			this.imageTree = imageTree;
		}
		public ImageTree getImageTree() throws IOException, ImageFormatException {
			return imageTree;
		}
	}


	/**
	 * For vector images the options are tried in order: the vector tree, then the bitmap preview,
	 * then rasterizing. Any other image is kept as given. Format or I/O failures clear image and
	 * are rethrown as PDFException.
	 */
	PDFImage(IndirectObject id, Image image) throws UnregisteredMIMETypeException {
		super(id);
		this.image = image;
		imageTree = null;
		try {
			if( this.image instanceof VectorImage ) {
				VectorImage vm = (VectorImage)this.image;
				if( vm.supportsVectorRendering ) {
					imageTree = vm.getImageTree();
				} else if( vm.hasBitmapPreview ) {
					this.image = vm.getBitmapPreview();
				} else if( vm.supportsRasterizing ) {
					this.image = vm.rasterize(300);
				} else {
					//shouldn't be here
					throw new UnregisteredMIMETypeException("Unsupported format "+image.mimetype
						+" for image '"+image.toDisplayString()+"'");
				}
			}
		} catch (ImageFormatException e) {
			this.image = null;
			throw new PDFException(e);
		} catch (IOException e) {
			this.image = null;
			throw new PDFException(e);
		}
	}

	/**
	 * Rejects bitmaps with color space code 1 or 6, which writeBody would write as DeviceRGB or as
	 * Indexed over DeviceRGB, and any embedded PDF image; every other image passes without effect.
	 */
	void checkPDFXColorSpace() {
		if (this.image instanceof BitmapImage)
			if (((BitmapImage)image).colorSpace == 1)
				throw new PDFException("Image '"+image.toDisplayString()+"' has RGB color space "
				+ "that is not allowed in PDF/X");
			else
			if (((BitmapImage)image).colorSpace == 6)
				throw new PDFException("Image '"+image.toDisplayString()+"' has Indexed color space "
				+ "with RGB colorants that is not allowed in PDF/X");
		// Runs independently of the bitmap test above, because the else binds to the inner if.
		if (this.image instanceof PDFInstance)
			throw new PDFException("Image '"+image.toDisplayString()+"' is a PDF image "
			+ "that is not allowed in PDF/X");
	}

	/**
	 * Returns 0 instead of failing when the image could not be loaded.
	 */
	double getWidth() { 
		return image==null? 0 : image.width; 
	}

	double  getHeight() { 
		return image==null? 0 : image.height; 
	}

	String getType() {
		return "XObject";
	}

	/**
	 * For bitmaps, emits the Image dictionary entries here; form subtypes are written later by
	 * writeTail. length_id is reserved for every non-null image, because each tail path prints a
	 * /Length reference.
	 */
	void writeBody(PDFOutputStream os)
	{
		if( image == null)
			return;
		// The post-increment takes the current number and advances the counter, so each
		// reservation in this class gets a distinct object number.
		length_id = new IndirectObject(os.lastObjectNumber++);
		if( image instanceof BitmapImage ) {
			os.println("/Subtype/Image");
			BitmapImage bmp = (BitmapImage)image;
			os.println("/Width "+ bmp.pxWidth);
			os.println("/Height "+ bmp.pxHeight);
			// The mask object carries one alpha sample per pixel, so it is gray whatever the
			// source color space is.
			if (isSoftMask)	{	
				os.println("/ColorSpace /DeviceGray");
			} else {
				switch (bmp.colorSpace) {
				case 1:
					os.println("/ColorSpace /DeviceRGB"); break;
				case 2:
					os.println("/ColorSpace /DeviceCMYK"); break;
				case 3:
					os.println("/ColorSpace /DeviceCMYK");
					// A Decode array of [1 0] per component inverts the samples, so code 3 is
					// written as inverted CMYK and code 5 as inverted gray.
					os.println("/Decode [1 0 1 0 1 0 1 0]"); break;
				case 4:
					os.println("/ColorSpace /DeviceGray"); break;
				case 5:
					os.println("/ColorSpace /DeviceGray");
					os.println("/Decode [1 0]"); break;
				case 6:
					// The palette holds three bytes per entry, and the Indexed hival is the
					// highest index; for example, a 768-byte table gives 256 entries and hival
					// 255.
					int sz = bmp.colorTable.length / 3;
					cspace_id = new IndirectObject(os.lastObjectNumber++);
					++os.lastObjectNumber;
					os.println("/ColorSpace [/Indexed /DeviceRGB "+(sz-1)
						+ " "+ cspace_id.toStringR() +"]");
					break;
				}
			}
			os.println("/BitsPerComponent "+ bmp.bitsPerComponent);
			// Each component gets a range whose minimum and maximum are both the transparent
			// value, so exactly that color is masked; for example, {255,0,0} gives /Mask [255 255
			// 0 0 0 0].
			if( bmp.transparentColor != null && !isSoftMask ) {
				os.print("/Mask [");
				for(int i = 0; i < bmp.transparentColor.length; i++) {
					if( i > 0 )
						os.print(" ");
					// The & 0xFF keeps the value in 0..255, so a byte of -1 is written as 255.
					int c = bmp.transparentColor[i] & 0xFF;
					os.print(c+" "+c);
				}
				os.println("]");
			}
			// The warning fires when the major version is not 1 or the minor version is below 4,
			// but the SMask is still emitted.
			if( bmp.separatedAlphaChannel && !isSoftMask ) {
				if ( os.doc.getPDFVersion_major() != 1 || os.doc.getPDFVersion_minor() < 4 )
					os.warning("PDF version "+os.doc.pdfVersion+" does not support opacity; "
						+ "an image may have look as fully opaque; please set PDF 1.4.");
				// Only the reference is written now; the mask object with this number is produced
				// by writeSubObjects.
				smask_id = new IndirectObject(os.lastObjectNumber++);
				os.println("/SMask "+ smask_id.toStringR());
			}
		}
	}

	void writeTail(PDFOutputStream os) 
	{
		if( image == null ) {
			os.println(">>\nendobj");
		} else if( image instanceof BitmapImage ) {
			// When the stored data already matches a PDF filter it is copied as is; otherwise it
			// is decoded and written as raw samples.
			if( ((BitmapImage)image).canCopyData ) {
				copyBitmapData(os);
			} else {
				expandBitmapData(os);
			}
		} else if( image instanceof PDFInstance ) {
			try {
				copyContent(os);
			} catch (Exception e) {
				os.exception("Cannot copy the contents of a PDF image",e);
			}
		} else if( image instanceof VectorImage && imageTree != null ) {
			writeImageTree(os);
		}
	}

	/**
	 * Works on a clone whose converObjects and pendingObjects are cleared first; whatever those
	 * tables hold after the resources and content are written is stored back onto the original
	 * instance, where writeSubObjects later reads it through its own clone.
	 */
	private void copyContent(PDFOutputStream os) 
	{
		os.println("/Subtype/Form");
		PDFInstance pdf = (PDFInstance)(((PDFInstance)image).clone());
		pdf.converObjects.clear();
		pdf.pendingObjects.clear();
		try {
			try {
				pdf.open();
				PDFDictionary dict = null;
				try {
					Rectangle box = pdf.getMediaBox();
					dict = pdf.getDictionary(pdf.getPage(0));

					// The source page's MediaBox becomes the form's BBox in the page's own
					// coordinates.
					os.println("/BBox ["
						+pdf_float(box.x1)+" "+pdf_float(box.y1)+" "
						+pdf_float(box.x2)+" "+pdf_float(box.y2)+"]");

					// Cancels the page rotation and moves the box to the origin. Example for angle
					// 90 with box (10,20)-(110,220): the matrix is [0 -1 1 0 -20 110], corner
					// (10,20) maps to (0,100) and corner (110,220) maps to (200,0).
					float scx = 1.0f, scy = 1.0f;
					float matrix[] = new float[6];
					switch( pdf.angle ) {
					case   0: 
						matrix[0] = scx; matrix[1] = 0.0f; 
						matrix[2] = 0.0f; matrix[3] = scy;
						matrix[4] = -box.x1*scx; matrix[5] = -box.y1*scy;
						break;
					case  90: 
						matrix[0] = 0.0f; matrix[1] = -scx; 
						matrix[2] = scy; matrix[3] = 0.0f;
						matrix[4] = -box.y1*scy; matrix[5] = box.x2*scx;
						break;
					case 180: 
						matrix[0] = -scx; matrix[1] = 0.0f; 
						matrix[2] = 0.0f; matrix[3] = -scy;
						matrix[4] = box.x2*scx; matrix[5] = box.y2*scy;
						break;
					case 270: 
						matrix[0] = 0.0f; matrix[1] = scx; 
						matrix[2] = -scy; matrix[3] = 0.0f;
						matrix[4] = box.y2*scy; matrix[5] = -box.x1*scx;
						break;
					}
					os.println("/Matrix ["+pdf_float(matrix[0])+" "+pdf_float(matrix[1])
						+" "+pdf_float(matrix[2])+" "+pdf_float(matrix[3])
						+" "+pdf_float(matrix[4])+" "+pdf_float(matrix[5])+"]");
					// The same /Filter test later chooses startCompressedStream, so the filter
					// declared here matches how the stream is started.
					if (dict.dict.containsKey("/Filter"))
						os.println("/Filter "+dict.dict.get("/Filter").toString());
					else
					if (os.compression)
						os.println("/Filter /FlateDecode");

					try {
						resources = pdf.getResources();
					} catch (ClassCastException e) {
						throw new PDFExternalFileException("Broken pdf file "+pdf.toDisplayString());
					}
				} catch( IOException e1 ) {
					// On failure the dictionary is closed without a stream, and length keeps its
					// earlier value, which is 0 on first use.
					os.exception("",e1);
					os.println(">>\nendobj");
					return;
				} catch( ImageFormatException e2 ) {
					os.exception("",e2);
					os.println(">>\nendobj");
					return;
				}

				try {
					os.println("/Resources");
					resources.write(os, pdf);
					os.println("/Length "+length_id.toStringR());
					os.println(">>");
				} catch( IOException e ) {
					os.exception("",e);
					os.println(">>\nendobj");
					return;
				}

				os.println("stream");
				// Sizes before and after bracket everything written between the start and finish
				// calls, which gives the value behind the indirect /Length.
				int prevlen = os.size();
				try { 
					if (dict.dict.containsKey("/Filter"))
						os.startCompressedStream();
					else
						os.startStream();
					pdf.getContent(os);
				} catch( IOException e ) {
					os.exception("",e);
				} catch( ImageFormatException e ) {
					os.exception("",e);
				}
				if (dict.dict.containsKey("/Filter"))
					os.finishCompressedStream();
				else
					os.finishStream();
				length = os.size() - prevlen;
				os.println("\nendstream");
				os.println("endobj");
			} finally {
				// Closing and copying back the object tables happen on every exit, including the
				// early returns above.
				pdf.close();
				synchronized (pdf) {
					((PDFInstance)image).converObjects = (Hashtable)pdf.converObjects.clone();
					((PDFInstance)image).pendingObjects = (List)pdf.pendingObjects.clone();
				}
			}
		} catch (IOException e) {
			os.exception("",e);
		}
	}

	private void writeImageTree(PDFOutputStream os) {
		os.println("/Subtype/Form");
		// The form's resources get their own object, which writeSubObjects writes once painting
		// has filled it with sub-object names.
		IndirectObject resId = new IndirectObject(os.lastObjectNumber++);
		formResources = new Resources(resId);
		// Installed for the duration of painting and reset to null at the end of this method.
		os.doc.currentResources = formResources;
		// The BBox runs from the tree origin to origin plus size; for example, startX 10 and width
		// 100 give x from 10 to 110.
		os.println("/BBox ["
			+pdf_float(imageTree.startX)+" "+pdf_float(imageTree.startY)+" "
			+pdf_float(imageTree.startX+imageTree.width)+" "+pdf_float(imageTree.startY+imageTree.height)+"]");
		os.println("/Length "+length_id.toStringR());
		os.println("/Resources "+resId.toStringR());
		// The transparency group entry is left out when the document is PDF/A.
		boolean isTransparentGroup = ((VectorImage)image).transparencyGroup && !os.doc.hasPDFA();
		if( isTransparentGroup )
			os.println("/Group <</Type/Group /S/Transparency>>");
		if( os.compression )
			os.println("/Filter /FlateDecode");
		os.println(">>");
		os.println("stream");
		try {
			int prevlen = os.size();
			os.startStream();
			// Spacing starts at zero inside the form, whatever the document recorded before.
			os.doc.setCharSpacing(0.0f);
			os.doc.setWordSpacing(0.0f);
			PaintGraphicObject(os,imageTree.root);
			os.finishStream();
			length = os.size() - prevlen;
		} catch( IOException e ) {
			os.exception("",e);
		}
		os.println("\nendstream");
		os.println("endobj");
		os.doc.currentResources = null;
	}

	/**
	 * Recursively emits content-stream operators for one tree node. A group is handled in one of
	 * four ways: as part of a clip path, as a clipped group, as a sub-form drawn with opacity or
	 * pattern paint, or inline. Contours emit paths or text, external images are placed through
	 * the document, and any other element produces nothing.
	 */
	void PaintGraphicObject(PDFOutputStream os, GraphicObject element) throws IOException {
		if( element instanceof GraphicGroup ) {
			GraphicGroup grp = (GraphicGroup)element;
			boolean clipFlag = false;
			boolean makeGS = true;
			// Saved so contentMatrix can be restored after the inline children have modified it.
			double oldContentmatrix[] = contentMatrix;
			double curContentMatrix[] = contentMatrix;
			// Inside a clip path the group's transform is folded into clipMatrix instead of being
			// emitted, and each contour child is wrapped in that matrix and its inverse. In
			// non-simple mode each contour clips in its own q/Q and then draws the pending
			// sub-object, so the visible area is the union of the contours.
			if( clippingPending ) {
				if( grp.clippath != null ) {
					//non-supported nested clipping
				}
				double oldClipMatrix[] = clipMatrix;
				double curClipMatrix[] = (grp.isIdentityTransform()?clipMatrix : GraphicObject.multipleMatrix(clipMatrix,grp.matrix));
				// The count is reported as an error, but every child is still processed.
				if( simpleClipping && grp.children.length() > 1 )
					os.error("Unexpected number of elements in the clipPath; expected zero or one, found: "
						+ grp.children.length());
				for(Enumeration en = grp.children.elements(); en.hasMoreElements(); ) {
					clipMatrix = curClipMatrix;
					GraphicObject child = (GraphicObject)en.nextElement();
					if (child instanceof Contour) {
						if (!simpleClipping)
							os.println("q");
						if (!GraphicObject.isIdentityTransform(clipMatrix))
							printMatrix(os, clipMatrix);
						PaintGraphicObject(os,child);
						// With simple clipping there is no q/Q around the contour, so the inverse
						// cm is what restores the coordinate system for the geometry painted next.
						if (!GraphicObject.isIdentityTransform(clipMatrix))
							printMatrix(os, GraphicObject.reverseMatrix(clipMatrix));
						if (!simpleClipping) {
							os.println("/"+lastSubobjName+" Do");
							os.println("Q");
						}
					} else 
					if (child instanceof GraphicGroup) {
						PaintGraphicObject(os,child);
					} else {
						os.warning("Unexpected element in the clipPath: "
							+ child.getClass() + " skipping...");
					}
				}
				clipMatrix = oldClipMatrix;
				// A group within a clip path emits no q/Q of its own; its caller's state brackets
				// it.
				return;
			}
			// A group with identity transform, no clip and full opacity changes no state, so no
			// q/Q is needed.
			if( grp.isIdentityTransform() && grp.clippath == null && grp.opacity == 1.0 ) {
				makeGS = false;
			}
			if( makeGS )
				os.println("q");
			if( !grp.isIdentityTransform()) {
				printMatrix(os, grp.matrix);
				// Tracks the total transform so a sub-form created below can compute its bounding
				// box in local coordinates.
				curContentMatrix = GraphicObject.multipleMatrix(contentMatrix, grp.matrix);
			}

			// The geometry is cloned without the clip and with identity matrix, because the
			// transform was already emitted as cm. For non-simple clips it is registered first, so
			// lastSubobjName names it while the clip contours emit their Do. makeGS is true here,
			// so the outer q/Q limits the clip's scope.
			if( grp.clippath != null ) {

				//Enter clipping mode
					clipFlag = true;
					clippingPending = true;
					GraphicGroup clippath = grp.clippath;
					simpleClipping = clippath.isSimple();
					GraphicGroup geo = (GraphicGroup)grp.clone();
					geo.clippath = null;
					geo.matrix = new double[] {1,0,0,1,0,0};
					if( !simpleClipping )
						addVectorImageSubObject(os, geo, curContentMatrix);
					PaintGraphicObject(os,clippath);
				if( simpleClipping ) {
					clippingPending = false;
					PaintGraphicObject(os,geo);
				}

			} else if( grp.opacity != 1.0 ) { 

				double opacity = grp.opacity;
				GraphicGroup geo = (GraphicGroup)grp.clone();
				geo.opacity = 1.0;
				geo.matrix = new double[] {1,0,0,1,0,0};
				addVectorImageSubObject(os, geo, curContentMatrix);
				os.doc.setAlphaIsShape(false);
				os.doc.setOpacityFill(opacity);
				os.doc.setOpacityStroke(opacity);
				os.println("/"+lastSubobjName+" Do");
			} else if( isPaintServer(grp.fill) 
				|| grp.stroke != null && isPaintServer(grp.stroke.paint) ) {
				// The clone loses its fill and stroke and is drawn as a sub-form through Do.
				GraphicGroup geo = (GraphicGroup)grp.clone();
				geo.fill = null;
				geo.stroke = null;
				geo.matrix = new double[] {1,0,0,1,0,0};
				addVectorImageSubObject(os, geo, curContentMatrix);
				os.println("/"+lastSubobjName+" Do");

			} else {
			
				for(Enumeration en = grp.children.elements(); en.hasMoreElements(); ) {
					GraphicObject child = (GraphicObject)en.nextElement();
					// Reset before each child so every child starts from this group's accumulated
					// matrix.
					contentMatrix = curContentMatrix;
					PaintGraphicObject(os,child);
				}
				contentMatrix = oldContentmatrix;
			}
			if( clipFlag )
				clippingPending = false;
			if( makeGS )
				os.println("Q");
		} else if( element instanceof Contour ) {
			Contour grp = (Contour)element;
			boolean fillGS = grp.fill != null ;
			boolean strokeGS = grp.stroke != null && grp.stroke.paint != null;
			// Without fill or stroke a contour paints nothing, but inside a clip path its outline
			// is still needed.
			if( !fillGS && !strokeGS && !clippingPending )
				return;
			// q/Q is emitted only when opacity or pattern paint is set, so those settings do not
			// leak to later siblings.
			boolean makeGS = isNewGS(grp);

			if( makeGS )
				os.println("q");
			if( fillGS )
				PaintFillSpec(os,grp.fill,grp.fillOpacity);
			if( strokeGS )
				PaintStrokeSpec(os,grp.stroke,grp.strokeOpacity);

			if( grp instanceof Path ) {

				Path p = (Path)grp;
				for(Enumeration en = p.subs.elements(); en.hasMoreElements(); ) {
					PaintSubpath(os,(Subpath)en.nextElement());
				}

				// The clip uses nonzero winding when clipRule is 0 and even-odd otherwise; n then
				// ends the path without painting it.
				if( clippingPending ) {

					os.println(grp.clipRule == 0? "W" : "W*");
					os.println("n");

				} else if( fillGS && strokeGS ) {

					// f consumes the current path, so the subpaths are emitted a second time
					// before S strokes them with their own opacity.
					if( grp.strokeOpacity != 1.0 ) {

						os.println(grp.fillRule == 0? "f" : "f*");
						//PaintSubpath:
						for(Enumeration en = p.subs.elements(); en.hasMoreElements(); ) {
							PaintSubpath(os,(Subpath)en.nextElement());
						}
						os.println("S");
					} else
						os.println(grp.fillRule == 0? "B" : "B*");

				} else if( fillGS ) {

					os.println(grp.fillRule == 0? "f" : "f*");

				} else if( strokeGS ) {

					os.println("S");

				}

			} else if( grp instanceof Text ) {

				Text p = (Text)grp;
				// Text render modes per the PDF standard: 0 fills, 1 strokes, 2 does both, and 7
				// only adds to the clip. With a separate stroke opacity the text is shown twice:
				// once filled, and once stroked in a new text object.
				boolean strokeSeparately = (grp.strokeOpacity != 1.0);
				os.startText();
				os.doc.setFontSize((float)p.font.size);
				os.doc.setHorzScale((float)p.font.stretch);
				os.doc.textHandler.selectFont(p.font.family, 
					p.font.weight, p.font.style, p.font.variant);

				if( clippingPending ) {

					//Tr=7 : don't paint, just clip
					os.println("7 Tr");
				
				} else if( fillGS && strokeGS ) {

					if( strokeSeparately ) {

						os.println("0 Tr");
						os.doc.setTextPos((float)p.x,(float)p.y);
						os.doc.textHandler.processText(new String(p.value));
						os.endText();

						os.startText();
						os.println("1 Tr");
					} else {

						os.println("2 Tr");

					}
				} else if( strokeGS ) {
						
					//paint with strokingPaint
					os.println("1 Tr");

				} else if( fillGS ) {

					//paint with nonstrokingPaint
					os.println("0 Tr");

				}
				os.doc.setTextPos((float)p.x,(float)p.y);
				os.doc.textHandler.processText(new String(p.value));
				os.endText();
			}
			if( makeGS )
				os.println("Q");

		} else if( element instanceof ExternalImage ) {

			// A failure to place an external image is reported, and painting of the rest of the
			// tree continues.
			try {
				ExternalImage ri = (ExternalImage)element;
				os.doc.placeImage(ri.image);
			} catch (Exception e) {
				os.exception("Cannot parse image: ",e);
			}

		}
		// A Link draws nothing: PDFDocument.placeImage made it a page annotation.
	}

	boolean isNewGS(Contour grp) {
		// True when a non-opaque fill or stroke is present or either paint is a pattern server,
		// that is, whenever painting changes state beyond plain color.
		return grp.fill != null && grp.fillOpacity != 1.0 ||
			grp.stroke != null && grp.strokeOpacity != 1.0 || 
			isPaintServer(grp.fill) || 
			grp.stroke != null && isPaintServer(grp.stroke.paint);
	}

	/**
	 * Reserves an object number and a name, registers the name in formResources, and sizes the
	 * sub-tree to the outer form's box mapped through the inverse of the accumulated matrix.
	 * Example: with matrix [1 0 0 1 50 0] and a tree at 0,0 of size 100x100, the inverse shifts by
	 * -50, giving a box from -50,0 to 50,100.
	 */
	void addVectorImageSubObject(PDFOutputStream os, GraphicGroup grp, double[] matrix) {
		IndirectObject subImgID = new IndirectObject(os.lastObjectNumber++);
		lastSubobjName = "Img"+subcount;
		formResources.addImage("/"+lastSubobjName+" "+subImgID.toStringR());
		double [] bbox = calcBBox(imageTree.startX, imageTree.startY, 
			imageTree.width, imageTree.height,
			GraphicObject.reverseMatrix(matrix)); 
		ImageTree subImageTree = new ImageTree(bbox[0], bbox[1], bbox[2]-bbox[0], bbox[3]-bbox[1]);
		subImageTree.root = grp;
		VectorImage subImage = new PDFImage.SubTreeVectorImage(subImageTree);
		subImage.supportsVectorRendering = true;
		// Callers read lastSubobjName right after this call to emit the matching Do;
		// writeSubObjects writes the tree later.
		subTrees.put(lastSubobjName, subImage);
		subIds.put(lastSubobjName, subImgID);
		++subcount;
	}

	/**
	 * Emits m for the start point, l for lines, c for cubic curves, and h when the subpath is
	 * closed; any other segment kind is skipped.
	 */
	void PaintSubpath(PDFOutputStream os, Subpath subpath) throws IOException {
		os.println(""+pdf_float(subpath.startX) + " "+ pdf_float(subpath.startY)+" m");
		
		for(Enumeration en = subpath.segs.elements(); en.hasMoreElements(); ) {
			Subpath.Segment seg = (Subpath.Segment)en.nextElement();
			if( seg instanceof Subpath.Line ) {
				Subpath.Line line = (Subpath.Line)seg;
				os.println(""+pdf_float(line.xend) + " "+ pdf_float(line.yend)+" l");
			} else if( seg instanceof Subpath.Curve ) {
				Subpath.Curve curve = (Subpath.Curve)seg;
				os.println(""
					+pdf_float(curve.cpx1) + " "+ pdf_float(curve.cpy1)+" "
					+pdf_float(curve.cpx2) + " "+ pdf_float(curve.cpy2)+" "
					+pdf_float(curve.xend) + " "+ pdf_float(curve.yend)+" c"
					);
			}
		}
		if (subpath.closed)
			os.println("h");
	}

	void PaintFillSpec(PDFOutputStream os, PaintSpec fill, double feopacity) throws IOException {
		// Opacity is set only when it differs from 1, so fully opaque fills leave the transparency
		// state unchanged.
		if( feopacity != 1.0 ) {
			os.doc.setOpacityFill(feopacity);
			os.doc.setAlphaIsShape(false);
		}
		if( fill instanceof OpaqueColor.Grayscale ) {
			OpaqueColor.Grayscale oc = (OpaqueColor.Grayscale)fill;
			os.doc.setGrayFill((float)oc.g);
		} else if( fill instanceof OpaqueColor.RGB ) {
			OpaqueColor.RGB oc = (OpaqueColor.RGB)fill;
			os.doc.setRGBColorFill((float)oc.r, (float)oc.g, (float)oc.b);
		} else if( fill instanceof OpaqueColor.CMYK ) {
			OpaqueColor.CMYK oc = (OpaqueColor.CMYK)fill;
			os.doc.setCMYKColorFill((float)oc.c, (float)oc.m, (float)oc.y, (float)oc.k);
		} else if( fill instanceof OpaqueColor.SpotColor ) {
			OpaqueColor.SpotColor oc = (OpaqueColor.SpotColor)fill;
			// The alternate components default to {0} when altcolor is null or of an unlisted
			// type.
			float[] extracomps = new float[]{0};
			if (oc.altcolor != null)
				if( oc.altcolor instanceof OpaqueColor.Grayscale ) {
					OpaqueColor.Grayscale oc1 = (OpaqueColor.Grayscale)oc.altcolor;
					extracomps = new float[]{(float)oc1.g};
				} else if( oc.altcolor instanceof OpaqueColor.RGB ) {
					OpaqueColor.RGB oc1 = (OpaqueColor.RGB)oc.altcolor;
					extracomps = new float[]{(float)oc1.r, (float)oc1.g, (float)oc1.b};
				} else if( oc.altcolor instanceof OpaqueColor.CMYK ) {
					OpaqueColor.CMYK oc1 = (OpaqueColor.CMYK)oc.altcolor;
					extracomps = new float[]{(float)oc1.c, (float)oc1.m, (float)oc1.y, (float)oc1.k};
				}
			os.doc.setSpotColorFill((float)oc.tint, oc.colorant, extracomps);
		} else if( fill instanceof OpaqueColor.Registration ) {
			OpaqueColor.Registration oc = (OpaqueColor.Registration)fill;
			// Registration color is written as a spot color with colorant "All".
			os.doc.setSpotColorFill((float)oc.tint, "All", new float[]{0});
		} else if( fill instanceof PaintServer ) {
			os.doc.setPatternFill((PaintServer)fill);
		}
	}

	void PaintStrokeSpec(PDFOutputStream os, StrokeSpec stroke, double seopacity) throws IOException {
		if( seopacity != 1.0 ) {
			os.doc.setOpacityStroke(seopacity);
			os.doc.setAlphaIsShape(false);
		}
		if( stroke.paint instanceof OpaqueColor.Grayscale ) {
			OpaqueColor.Grayscale oc = (OpaqueColor.Grayscale)stroke.paint;
			os.doc.setGrayStroke((float)oc.g);
		} else if( stroke.paint instanceof OpaqueColor.RGB ) {
			OpaqueColor.RGB oc = (OpaqueColor.RGB)stroke.paint;
			os.doc.setRGBColorStroke((float)oc.r, (float)oc.g, (float)oc.b);
		} else if( stroke.paint instanceof OpaqueColor.CMYK ) {
			OpaqueColor.CMYK oc = (OpaqueColor.CMYK)stroke.paint;
			os.doc.setCMYKColorStroke((float)oc.c, (float)oc.m, (float)oc.y, (float)oc.k);
		} else if( stroke.paint instanceof OpaqueColor.SpotColor ) {
			OpaqueColor.SpotColor oc = (OpaqueColor.SpotColor)stroke.paint;
			float[] extracomps = new float[]{0};
			if (oc.altcolor != null)
				if( oc.altcolor instanceof OpaqueColor.Grayscale ) {
					OpaqueColor.Grayscale oc1 = (OpaqueColor.Grayscale)oc.altcolor;
					extracomps = new float[]{(float)oc1.g};
				} else if( oc.altcolor instanceof OpaqueColor.RGB ) {
					OpaqueColor.RGB oc1 = (OpaqueColor.RGB)oc.altcolor;
					extracomps = new float[]{(float)oc1.r, (float)oc1.g, (float)oc1.b};
				} else if( oc.altcolor instanceof OpaqueColor.CMYK ) {
					OpaqueColor.CMYK oc1 = (OpaqueColor.CMYK)oc.altcolor;
					extracomps = new float[]{(float)oc1.c, (float)oc1.m, (float)oc1.y, (float)oc1.k};
				}
			os.doc.setSpotColorStroke((float)oc.tint, oc.colorant, extracomps);
		} else if( stroke.paint instanceof OpaqueColor.Registration ) {
			OpaqueColor.Registration oc = (OpaqueColor.Registration)stroke.paint;
			os.doc.setSpotColorStroke((float)oc.tint, "All", new float[]{0});
		} else if( stroke.paint instanceof PaintServer ) {
			os.doc.setPatternStroke((PaintServer)stroke.paint);
		}
		// Line width, cap and join are emitted for every stroke, so settings from an earlier
		// stroke do not carry over.
		os.println(""+pdf_float(stroke.thickness) + " w ");
		os.println(""+stroke.lineCap + " J");
		os.println(""+stroke.lineJoin + " j");
		// The miter limit is written only for join style 0, which is the miter join in PDF.
		if( stroke.lineJoin == 0 )
			os.println(""+pdf_float(stroke.miterLimit) + " M");
		if( stroke.dashArray != null ) {
			os.print("[");
			for(int i = 0; i < stroke.dashArray.length; i++) {
				if( i > 0 )
					os.print(" ");
				os.print(""+pdf_float(stroke.dashArray[i]));
			}
			os.println("] "+pdf_float(stroke.dashPhase) + " d");
		} else {
			//solid line
			os.println("[] 0 d");
		}
	}

	private void copyBitmapData(PDFOutputStream os) {

		BitmapImage bmp = (BitmapImage) image;

		// Maps each stored compression code to the matching PDF filter; an unknown code falls back
		// to expandBitmapData, which writes its own dictionary tail.
		switch( bmp.compressionMethod ) {
		case 1:
			os.println("/Filter /RunLengthDecode");
			break;
		case 2:
			os.println("/Filter /FlateDecode");
			writePredictor(os, bmp, false);
			break;
		case 3:
			os.println("/Filter /DCTDecode");
			break;
		case 4:
			os.println("/Filter /CCITTFaxDecode");
			// In PDF the CCITT K parameter selects the encoding: 0 is one-dimensional Group 3,
			// positive is mixed Group 3, and negative is Group 4.
			os.println("/DecodeParms <</K 0 /Columns "+bmp.pxWidth+" /Rows "+bmp.pxHeight+">>");
			break;
		case 5:
			os.println("/Filter /CCITTFaxDecode");
			os.println("/DecodeParms <</K 1 /Columns "+bmp.pxWidth+" /Rows "+bmp.pxHeight+">>");
			break;
		case 6:
			os.println("/Filter /CCITTFaxDecode");
			os.println("/DecodeParms <</K -1 /Columns "+bmp.pxWidth+" /Rows "+bmp.pxHeight+">>");
			break;
		case 7:
			os.println("/Filter /LZWDecode");
			// Here the predictor entries are appended inside the same DecodeParms dictionary,
			// which is then closed below.
			os.print("/DecodeParms <</EarlyChange 0");
			writePredictor(os, bmp, true);
			os.println(">>");
			break;
		case 8:
			os.println("/Filter /LZWDecode");
			writePredictor(os, bmp, false);
			break;
		default:
			expandBitmapData(os);
			return;
		}
		os.println("/Length "+length_id.toStringR());
		os.println(">>");
		os.println("stream");
		int prevlen = os.size();
		os.startCompressedStream();
		try {
			// The stored compressed bytes are written unchanged, matching the /Filter declared
			// above.
			bmp.copyData( os.getCurrentOutputStream() );
		} catch (IOException e) {
			os.exception("Image '"+image.toDisplayString()+"' is not correct",e);
		} catch (ImageFormatException e) {
			os.exception("Image '"+image.toDisplayString()+"' has broken format",e);
		}
		os.finishCompressedStream();
		length = os.size() - prevlen;
		os.println("\nendstream");
		os.println("endobj");

	}

	/**
	 * Decodes the image to raw samples, optionally compressed with Flate. For a soft mask, alpha
	 * is written only for PNG images, through the three-argument expandData call.
	 */
	private void expandBitmapData(PDFOutputStream os) {

		if( os.compression )
			os.println("/Filter [/FlateDecode]");
		os.println("/Length "+length_id.toStringR());
		os.println(">>");
		os.println("stream");
		int prevlen = os.size();
		os.startStream();
		try {
			if (isSoftMask)	{
				if( image instanceof PNGImage ) {
					((PNGImage)image).expandData( os.getCurrentOutputStream(), null, true );
				}
			} else {
				((BitmapImage)image).expandData( os.getCurrentOutputStream() );
			}
		} catch (IOException e) {
			os.exception("Image '"+image.toDisplayString()+"' cannot be processed",e);
		} catch (ImageFormatException e) {
			os.exception("Image '"+image.toDisplayString()+"' has unrecognizable format",e);
		}
		os.finishStream();
		length = os.size() - prevlen;
		os.println("\nendstream");
		os.println("endobj");
	}

	/**
	 * Writes the deferred objects in this order: the length, the palette, the soft mask, the form
	 * resources, the sub-forms, and the objects referenced by a copied PDF. Each sub-form is a new
	 * PDFImage, which may in turn write its own sub-objects.
	 */
	void writeSubObjects(PDFOutputStream os) {
		if( image == null )
			return;
		// The length is known only now, after writeTail has measured the stream.
		os.printLength(length_id,length);
		if( cspace_id != null ) {
			os.beginStream(cspace_id);
			os.print(((BitmapImage)image).colorTable);
			os.endStream();
		}
		if( formResources != null ) {
			formResources.write(os);
		}
		if( smask_id != null ) {
			try {
				// The mask shares the same image and uses the number reserved in writeBody;
				// isSoftMask makes it write only the alpha channel.
				PDFImage mask = new PDFImage(smask_id,image);
				mask.isSoftMask = true;
				mask.write(os);
			} catch (UnregisteredMIMETypeException e) {
				throw new PDFException(e);
			}
		}
		for(Enumeration en = subTrees.keys(); en.hasMoreElements(); ) {
			String id = (String)en.nextElement();
			VectorImage subImage = (SubTreeVectorImage)subTrees.get(id);
			subImage.supportsVectorRendering = true;
			try {
				PDFImage pdfiobj = new PDFImage((IndirectObject)subIds.get(id),subImage);
				pdfiobj.write(os);
			} catch (UnregisteredMIMETypeException e) {
				throw new PDFException(e);
			}
		}

		if( image instanceof PDFInstance ) {
			try {
				PDFInstance pdf = (PDFInstance)(((PDFInstance)image).clone());
				pdf.open();
				Integer lnum = new Integer(0);
				try {
					// Drains the queue of source object numbers: each is mapped through
					// converObjects to its output number, stream data is loaded again, and the
					// object is written under the new number.
					while(!pdf.pendingObjects.isEmpty()) {
						String pnum = (String)pdf.pendingObjects.shift();
						lnum = (Integer)pdf.converObjects.get(pnum);
						PDFUniversalObject ob = pdf.getObject(new Integer(pnum));
						if( ob.objdata instanceof PDFStream ) {
							//Non-cached streams:
							ob.objdata = pdf.getStream(ob);
						}
						ob.setID(lnum);
						ob.write(os, pdf);
					}
				} catch (ImageFormatException e) {
					// On a format error the current number is written with the value 0 so it still
					// exists in the output.
					os.warning(e.getMessage());
					PDFUniversalObject ob = new PDFUniversalObject(lnum);
					ob.objdata = new PDFNumeric("0",true);
					ob.write(os, pdf);
				} finally {
					// Any numbers still queued are written as objects without data, so every
					// reserved number appears in the output.
					while(!pdf.pendingObjects.isEmpty()) {
						String pnum = (String)pdf.pendingObjects.shift();
						Integer ln = (Integer)pdf.converObjects.get(pnum);
						PDFUniversalObject ob = new PDFUniversalObject(ln);
						ob.write(os, pdf);
					}
					pdf.close();
				}
			} catch (IOException e) {
				os.exception("",e);
			}
		}
	}

	/**
	 * Predictor 1 becomes the PDF TIFF predictor 2, and predictor 2 becomes PNG predictor 15.
	 * BitsPerComponent is written only when it differs from the default of 8, and Colors is 3 for
	 * code 1, 4 for codes 2 and 3, and left at its default otherwise.
	 */
	private void writePredictor(PDFOutputStream os, BitmapImage bmp, boolean inDecodeParms) {
		if( bmp.predictor == 0 )
			return;
		// With inDecodeParms set, the entries go into a dictionary the caller has already opened;
		// otherwise this method opens and closes its own.
		os.print(inDecodeParms? " " : "/DecodeParms <<");
		switch(bmp.predictor) {
		case 1:
			os.print("/Predictor 2");
			break;
		case 2:
			os.print("/Predictor 15");
			break;
		}
		os.print(" /Columns "+bmp.pxWidth);
		if( bmp.bitsPerComponent != 8 )
			os.print(" /BitsPerComponent "+bmp.bitsPerComponent);
		switch(bmp.colorSpace) {
		case 1:
			os.print(" /Colors 3");
			break;
		case 2:
		case 3:
			os.print(" /Colors 4");
			break;
		}
		if( !inDecodeParms )
			os.println(">>");
	}

	private void printMatrix(PDFOutputStream os, double[] cm) {
		os.println(""+pdf_float(cm[0]) + " " +pdf_float(cm[1]) + " " 
			+pdf_float(cm[2]) + " " +pdf_float(cm[3]) + " " 
			+pdf_float(cm[4]) + " " +pdf_float(cm[5]) + " cm");
	}

	/**
	 * Returns x1, y1, x2, y2 of the transformed rectangle. The bits of i select the corner: i=1
	 * gives (x+wx, y), i=2 gives (x, y+wy), i=3 gives (x+wx, y+wy); corner 0 seeds the minimum and
	 * maximum.
	 */
	static double[] calcBBox(double x, double y, double wx, double wy,
		double[] matrix) {
		double x1, y1, x2, y2;
		double v[];

		//Bounding box of the four transformed corners of the rectangle

		v = GraphicObject.transformPoint(matrix, x, y);
		x1 = x2 = v[0];
		y1 = y2 = v[1];

		for (int i = 1; i < 4; i++) {
			v = GraphicObject.transformPoint(matrix, x + wx * (i & 1), y + wy * (i >> 1));
			x1 = Math.min(x1, v[0]);
			x2 = Math.max(x2, v[0]);
			y1 = Math.min(y1, v[1]);
			y2 = Math.max(y2, v[1]);
		}

		return new double[] {x1, y1, x2, y2};
	}

	private static boolean isPaintServer(PaintSpec ps) {
		if (ps == null)
			return false;
		return (ps instanceof PaintServer);
	}



	/**
	 * Pre-incrementing from -1 makes the first ID 0, and getMarkedContentID returns the ID set
	 * most recently.
	 */
	void setMarkedContentID() {
		markedContentsCount++;
	}

	int getMarkedContentID() {
		return markedContentsCount;
	}
}
