/*
 * Writes a coloured tiling pattern whose cell is the pattern's vector content, painted as a
 * content stream of xstep by ystep. The constructor wraps that content in a PDFImage that shares
 * the pattern's id. writeTail reserves the stream length and a Resources object, then paints and
 * measures the content. writeSubObjects hands the rest over to that image.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.Pattern;

import java.io.IOException;

public class TilingPattern extends PDFPattern {

	PDFImage content;
	double xstep;
	double ystep;

	TilingPattern(IndirectObject id, Pattern pattern) throws UnregisteredMIMETypeException {
		super(id, pattern);
		xstep = pattern.xstep;
		ystep = pattern.ystep;

		// The tree is built with 0, 0, xstep and ystep, matching the /BBox written later.
		ImageTree imageTree = new ImageTree(0, 0, xstep, ystep);
		imageTree.root = pattern.content;
		VectorImage v = new PDFImage.SubTreeVectorImage(imageTree);
		v.supportsVectorRendering = true;
		content = new PDFImage(id , v); 
	}

	String getPatternType() {
		return "1";
	}

	void writePatternContent(PDFOutputStream out) {
		out.println("/PaintType 1");
		out.println("/TilingType 1");
		// The bounding box is exactly one step in each direction, so tiles meet edge to edge.
		out.println("/BBox [0 0 "+PDFOutputStream.pdf_float(xstep)+" "+PDFOutputStream.pdf_float(ystep) +"]");
		out.println("/XStep "+PDFOutputStream.pdf_float(xstep));
		out.println("/YStep "+PDFOutputStream.pdf_float(ystep));
	}

	void writeTail(PDFOutputStream out) {
		content.length_id = new IndirectObject(out.lastObjectNumber++);
		IndirectObject resources_id = new IndirectObject(out.lastObjectNumber++);
		content.formResources = new Resources(resources_id);
		// Resources used while painting are collected in this pattern's own Resources; the current
		// resources are cleared again at the end.
		out.doc.currentResources = content.formResources;
		out.println("/Resources " + resources_id.toStringR());
		out.println("/Length " + content.length_id.toStringR());
		if (out.compression)
			out.println("/Filter /FlateDecode");
 		out.println(">>");
 		out.println("stream");
		int length0 = out.size();
		out.startStream();
		try {
			// Spacing is reset so the cell's text starts from zero, whatever values were last set.
			out.doc.setCharSpacing(0.0f);
			out.doc.setWordSpacing(0.0f);
			content.PaintGraphicObject(out, content.imageTree.root);
		} catch (IOException e) {
			out.exception("", e);
		}
		out.finishStream();
		content.length = out.size() - length0;
 		out.println("\nendstream");
 		out.println("endobj");
		out.doc.currentResources = null;
	}

	void writeSubObjects(PDFOutputStream out) {
		content.writeSubObjects(out);
	}

}
