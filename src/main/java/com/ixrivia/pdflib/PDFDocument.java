package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.TextHandler;
import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.EPSImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.Link;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a PDF document: pages, graphics, text, images, annotations and forms.
 */

public class PDFDocument {

    /**
     * When true, addRoleMap copies entries from StructElem.structTypes into the RoleMap.
     */
    public static boolean useCustomStructureTypes = true;

    private float text_x, text_y;                // position of the text
    private float hscale = 1.0f;                 // horizontal stretch (1 = 100%)
    private float wspace = 0;                    // word spacing
    private float cspace = 0;                    // character spacing
    /**
     * When true, the next flush positions text with showXY instead of continuing with Tj.
     */
    private boolean newpos = true;               // no prev show, need to position
    private float fontSlant = 0;

    /**
     * Tc and Tw are written divided by hscale, so any spacing already in effect is written again
     * whenever the scale changes. Otherwise the old spacing would be stretched by the new scale.
     */
    public void setHorzScale(float h) {       // Tz  (horizontal stretch)
        // Zero would make the divisions in resetCharSpacing and resetWordSpacing divide by zero,
        // and a negative value would mirror the text. Both fall back to 100%.
        if (h <= 0f) {
                errorHandler.warning("Wrong font stretch: "+h+"!");
                h = 1f;
        }
        hscale = h;
        // The next flush must go through showXY, so that the text matrix carries the new scale.
        newpos = true;
        if (cspace != 0f) resetCharSpacing();
        if (wspace != 0f) resetWordSpacing();
    }

    public void setTextPos (float x, float y) {
        // Inside a form field, text is moved right by the border width and down by half of it, so
        // that it clears the border.
        if (currentAcroField != null) {
            text_x = x + currentAcroField.border_width;
            text_y = y - (currentAcroField.border_width/2);
            } else {
            text_x = x;
            text_y = y;
        }
        newpos = true;
    }

    public void setCharSpacing(float cs) {    // Tc  (character spacing)
        cspace = cs;
        resetCharSpacing();
    }

    /**
     * The spacing is divided by hscale because the text matrix set in showXY scales text space
     * horizontally by hscale. For example, cspace 1 with hscale 0.8 writes "1.25 Tc", which the
     * matrix brings back to 1 unit.
     */
    private void resetCharSpacing() {
        out.println(PDFOutputStream.pdf_float(cspace/hscale)+" Tc");
    }

    public void setWordSpacing(float ws) {    // Tw  (word spacing)
        wspace = ws;
        resetWordSpacing();
    }

    public void resetWordSpacing() {
        out.println(PDFOutputStream.pdf_float(wspace/hscale)+" Tw");
    }

    public void setFontSize (float size) {       // Tf
        out.fontSize = size;
        resetFont();
    }

    /**
     * Started to place marked-content tag.
     * A marked-content tag  is a BDC operator.
     */
    boolean printMarkedContent;

    /**
     * Set drawing object fill color in CMYK color space. Set operator 'k'  will be written in content stream.
     * @param c cyan component.
     * @param m magenta component.
     * @param y yellow component.
     * @param k black component.
     *
     */
    public void setCMYKColorFill (float c, float m, float y, float k) {
        out.println(PDFOutputStream.pdf_float(c)+" "+PDFOutputStream.pdf_float(m)+" "+
                    PDFOutputStream.pdf_float(y)+" "+PDFOutputStream.pdf_float(k)+" k");
    }

    /**
     * Set drawing object stroke color in CMYK color space. Set operator 'K' will be written in content stream.
     * @param c cyan component.
     * @param m magenta component.
     * @param y yellow component.
     * @param k key component.
     *
     */
    public void setCMYKColorStroke (float c, float m, float y, float k) {
        out.println(PDFOutputStream.pdf_float(c)+" "+PDFOutputStream.pdf_float(m)+" "+
                    PDFOutputStream.pdf_float(y)+" "+PDFOutputStream.pdf_float(k)+" K");
    }

    /**
     * Set color in CMYK color space for filling and stroking.
     * In other words, set operators k and K will be written in content stream.
     * @param c cyan component.
     * @param m magenta component.
     * @param y yellow component.
     * @param k key component.
     *
     */
    public void setCMYKColor (float c, float m, float y, float k) {
        setCMYKColorFill (c, m, y, k);
        setCMYKColorStroke (c, m, y, k);
        // Once the field has two or more appearance streams, colours are no longer recorded for
        // it.
        if (currentAcroField != null) { // AcroForms
            if (currentAcroField.appearanceStreams.length() > 1) return;
            currentAcroField.addColor(PDFOutputStream.pdf_float(c)+" "+PDFOutputStream.pdf_float(m)+" "+
                    PDFOutputStream.pdf_float(y)+" "+PDFOutputStream.pdf_float(k)+" k");
            currentAcroField.addColor(PDFOutputStream.pdf_float(c)+" "+PDFOutputStream.pdf_float(m)+" "+
                    PDFOutputStream.pdf_float(y)+" "+PDFOutputStream.pdf_float(k)+" K");
            }
    }

    /**
     * Set drawing object fill color in RGB color space. Operator 'rg' will be written in content stream.
     * In PDF/X documents the color is converted to CMYK.
     * @param r red component.
     * @param g green component.
     * @param b blue component.
     *
     */
    public void setRGBColorFill (float r, float g, float b) {
        if (hasPDFX()) {
            // This is a plain complement conversion with black extracted as the smallest of C, M
            // and Y. For example, r=1, g=0.5, b=0 gives C=0, M=0.5, Y=1, K=0. A gray of 0.2 gives
            // C=M=Y=0.8, then K=0.8 and C=M=Y=0 after the division.
            float C = 1 - r, M = 1 - g, Y = 1 - b;
            float K = (C < 1) ? C : 1;
            if (M < K) K = M;
            if (Y < K) K = Y;
            // For pure black (K equal to 1) the division by 1-K would be a division by zero, so
            // the colorants are set to 0 directly.
            if (K != 1) {
               C = (C - K)/(1 - K);
               M = (M - K)/(1 - K);
               Y = (Y - K)/(1 - K);
               } else {
               C = M = Y = 0;
            }
            setCMYKColorFill (C, M, Y, K);
            // The flag is shared with setRGBColorStroke, so the document gets at most one
            // conversion warning.
            if (!forcedCMYKColorWarning) {
                errorHandler.warning("RGB colors are not allowed in "+pdfxConformanceStatus+"; "+
                                    "RGB color converted to CMYK");
               }
            forcedCMYKColorWarning = true;
            } else {
            out.println(PDFOutputStream.pdf_float(r)+" "+PDFOutputStream.pdf_float(g)+" "+
                        PDFOutputStream.pdf_float(b)+" rg");
        }
    }

    /**
     * Set drawing object stroke color in RGB color space. Operator 'RG' will be written in content stream.
     * In PDF/X documents the color is converted to CMYK.
     * @param r red component.
     * @param g green component.
     * @param b blue component.
     *
     */
    public void setRGBColorStroke (float r, float g, float b) {
       if (hasPDFX()) {
            // Same conversion as in setRGBColorFill. For example, r=g=b=0 gives K=1 and C=M=Y=0.
            float C = 1 - r, M = 1 - g, Y = 1 - b;
            float K = (C < 1) ? C : 1;
            if (M < K) K = M;
            if (Y < K) K = Y;
            if (K != 1) {
               C = (C - K)/(1 - K);
               M = (M - K)/(1 - K);
               Y = (Y - K)/(1 - K);
               } else {
               C = M = Y = 0;
            }
            setCMYKColorStroke (C, M, Y, K);
            if (!forcedCMYKColorWarning) {
                errorHandler.warning("RGB colors are not allowed in "+pdfxConformanceStatus+"; "+
                                    "RGB color converted to CMYK");
               }
            forcedCMYKColorWarning = true;
        } else {
            out.println(PDFOutputStream.pdf_float(r)+" "+PDFOutputStream.pdf_float(g)+" "+
                        PDFOutputStream.pdf_float(b)+" RG");
        }
    }

    /**
     * Set color in RGB color space for filling and stroking.
     * In other words, set operators 'rg' and 'RG' will be written in content stream.
     * @param r red component.
     * @param g green component.
     * @param b blue component.
     *
     */
    public void setRGBColor (float r, float g, float b) {
        setRGBColorFill (r, g, b);
        setRGBColorStroke (r, g, b);
        if (currentAcroField != null) { // AcroForms
            if (currentAcroField.appearanceStreams.length() > 1) return;
            currentAcroField.addColor(PDFOutputStream.pdf_float(r)+" "+PDFOutputStream.pdf_float(g)+" "+
                    PDFOutputStream.pdf_float(b)+" rg");
            currentAcroField.addColor(PDFOutputStream.pdf_float(r)+" "+PDFOutputStream.pdf_float(g)+" "+
                    PDFOutputStream.pdf_float(b)+" RG");
            }
    }

    void setGrayFill (float f) {  // one parameter: 0..1, gray
        out.println(PDFOutputStream.pdf_float(f)+" g");
    }

    void setGrayStroke (float f) {  // one parameter: 0..1, gray
        out.println(PDFOutputStream.pdf_float(f)+" G");
    }

    /**
     * Set color in DeviceGray color space for stroking and filling.
     * In other words, set operators 'G' and 'g' will be written in content stream.
     * @param f gray.
     */
    public void setGray (float f) {  // one parameter: 0..1, gray
        setGrayStroke (f);
        setGrayFill (f);
        if (currentAcroField != null) { // AcroForms
            if (currentAcroField.appearanceStreams.length() > 1) return;
            currentAcroField.addColor(PDFOutputStream.pdf_float(f)+" g");
            currentAcroField.addColor(PDFOutputStream.pdf_float(f)+" G");
            }
    }

    /**
     * Set color in a spot color space for filling and stroking.
     * In other words, set operators 'cs'/'scn' and 'CS'/'SCN'
     * will be written in content stream.
     *
     * @param alternateColor
     *        N-array of float. The values of the original color space. 0-1 values
     *        only. Normalization is up to the application.
     */
    public void setSpotColor (float tint, String colorant_name, float[] alternateColor) {
        setSpotColorFill(tint, colorant_name, alternateColor);
        setSpotColorStroke(tint, colorant_name, alternateColor);
    }

    /**
     * Set color in a spot color space for filling.
     * In other words, set operators 'cs' and 'scn' will be written in content stream.
     * @param alternateColor
     *        N-array of float. The values of the original color space. 0-1 values
     *        only. Normalization is up to the application.
     */
    public void setSpotColorFill (float tint, String colorant_name, float[] alternateColor) {

         addSpotColor(tint, colorant_name, alternateColor);

         if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<spot color name=\""+spotColors.getPDFSpotColorName(colorant_name, alternateColor)+"\"/>");

         out.println("/"+spotColors.getPDFSpotColorName(colorant_name, alternateColor)+" cs "+PDFOutputStream.pdf_float(tint)+" scn");
    }

    /**
     * Set color in a spot color space for stroking.
     * In other words, set operators 'CS' and 'SCN' will be written in content stream.
     * @param alternateColor
     *        N-array of float. The values of the original color space. 0-1 values
     *        only. Normalization is up to the application.
     */
    public void setSpotColorStroke (float tint, String colorant_name, float[] alternateColor) {

        addSpotColor(tint, colorant_name, alternateColor);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<spot color name=\""+spotColors.getPDFSpotColorName(colorant_name, alternateColor)+"\"/>");
        out.println("/"+spotColors.getPDFSpotColorName(colorant_name, alternateColor)+" CS "+PDFOutputStream.pdf_float(tint)+" SCN");
    }

    /**
     * Register the spot color and add it to the current resources.
     */
    public void addSpotColor (float tint, String colorant_name, float[] alternateColor) {
        String name = spotColors.getPDFSpotColorName(colorant_name, alternateColor);
        if (name == null) {
            // A spot colour is registered once per name and alternate colour; later uses reuse its
            // object.
            spotColors.addSpotColor(tint, colorant_name, alternateColor, new IndirectObject(outputPDF.lastObjectNumber++));
            name = spotColors.getPDFSpotColorName(colorant_name, alternateColor);
        }
        // Every use adds the colour space to the current resources, because resources belong to
        // each page or appearance stream.
        currentResources.addSpotColor("/"+name+" "+spotColors.getSpotColorOID(colorant_name, alternateColor).toStringR());
    }

		void setAlphaIsShape(boolean isShape) {
        String name = gStates.getAISName(isShape);
        if (name == null) {
            gStates.addAIS(isShape, new IndirectObject(outputPDF.lastObjectNumber++));
            name = gStates.getAISName(isShape);
        }
        currentResources.addExtGState("/"+name+" "+gStates.getAIS_OID(isShape).toStringR());
        out.println("/"+name+" gs");
		}
		
    /**
     * Set opacity value for filling operations.
     * @param opacity
     *        double represents opacity value for filling.
     */
    void setOpacityFill(double opacity) {
				// Below 1.4, opacity is ignored with a single warning. The version check runs
				// before the PDF/A check.
				if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
						if (!unsupportedOpacityWarning)
								errorHandler.warning("PDF version "+pdfVersion+" does not support opacity; "+
																		 "feature ignored; please set PDF 1.4.");
						unsupportedOpacityWarning = true;
						return;
				}
		
				/* PDF/A: transparency is forbidden in any way */
        if ( hasPDFA() ) {
					errorHandler.error(""+pdfaConformanceStatus+
														 " files may not include transparency"+
														 "; PDF/A status reverted to 'none'.");
					// The PDF/A status is dropped, but the opacity is still written.
					pdfaConformanceStatus = "none";
				}
				
        // One graphics state object exists per opacity value and is reused on every page.
        String name = gStates.getFillOpacityName(opacity);
        if (name == null) {
            gStates.addFillOpacity(opacity, new IndirectObject(outputPDF.lastObjectNumber++));
            name = gStates.getFillOpacityName(opacity);
        }
        currentResources.addExtGState("/"+name+" "+gStates.getFillOpacityOID(opacity).toStringR());
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<opacity value for fill=\""+name+"\"/>");

        out.println("/"+name+" gs");
    }

		/**
		 * These flags limit each warning to one per document.
		 */
		boolean unsupportedOpacityWarning = false;
		boolean forcedCMYKColorWarning = false;
		boolean unsupportedAcroFieldMultiselect = false;
		boolean unsupportedAcroFieldSubmitFormatXFDF = false;
		boolean unsupportedAcroFieldSubmitFormatPDF = false;
		
    /**
     * Set opacity value for stroking operations.
     * @param opacity
     *        double represents opacity value for stroking.
     */
    void setOpacityStroke(double opacity) {
				if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
						if (!unsupportedOpacityWarning)
								errorHandler.warning("PDF version "+pdfVersion+" does not support opacity; "+
																		 "feature ignored; please set PDF 1.4.");
						unsupportedOpacityWarning = true;
						return;
				}

				/* PDF/A: transparency is forbidden in any way */
        if ( hasPDFA() ) {
					errorHandler.error(""+pdfaConformanceStatus+
														 " files may not include transparency"+
														 "; PDF/A status reverted to 'none'.");
					pdfaConformanceStatus = "none";
				}
        String name = gStates.getStrokeOpacityName(opacity);
        if (name == null) {
            gStates.addStrokeOpacity(opacity, new IndirectObject(outputPDF.lastObjectNumber++));
            name = gStates.getStrokeOpacityName(opacity);
        }
        currentResources.addExtGState("/"+name+" "+gStates.getStrokeOpacityOID(opacity).toStringR());
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<opacity value for opacity=\""+name+"\"/>");
        out.println("/"+name+" gs");
    }

    /**
     * Add pattern to resources.
     * @param P
     *        object derived from PaintServer class.
     */
    public void addPattern(PaintServer P) {
        String name = patterns.getPDFPatternName(P);
        if (name == null) {
            patterns.addPattern(P, new IndirectObject(outputPDF.lastObjectNumber++));
            name = patterns.getPDFPatternName(P);
        }
        currentResources.addPattern("/"+name+" "+patterns.getPatternOID(P).toStringR());
    }

    /**
     * Set non-stroking color space to Pattern and set pattern as non-stroking color.
     * In other words, set operators 'cs' and 'scn' will be written in content stream.
     * @param P
     *        object derived from PaintServer class.
     */
    void setPatternFill(PaintServer P) {
        addPattern(P);
        out.println("/Pattern cs /"+patterns.getPDFPatternName(P)+" scn");
    }

    /**
     * Set stroking color space to Pattern and set pattern as stroking color.
     * In other words, set operators 'CS' and 'SCN' will be written in content stream.
     * @param P
     *        object derived from PaintServer class.
     */
    void setPatternStroke(PaintServer P) {
        addPattern(P);
        out.println("/Pattern CS /"+patterns.getPDFPatternName(P)+" SCN");
    }

    /**
     * NONE and FILL_WINDING share the value 0. NONE is used as the encoding argument of setFont,
     * and the switches in clip, fill and fillStroke choose by FILL_WINDING and FILL_EVENODD.
     */
    final int NONE         = 0;
    final int FILL_WINDING = 0;
    final int FILL_EVENODD = 1;

    int fillRule = FILL_WINDING;

    void set_fillrule(String windingRule) {
        // Any other rule name leaves the fill rule unchanged.
        if (windingRule.equals("winding")) {
            fillRule = FILL_WINDING;
        } else if (windingRule.equals("evenodd")) {
            fillRule = FILL_EVENODD;
        }
    }

    /**
     * Set the clipping path using the current path, with the non-zero winding number rule
     * or the even-odd rule, specified in a previous set_fillrule operation.
     * Clipping path operator 'W' or 'W*' will be written in content stream.
     */
    public void clip() {
        switch (fillRule) {
          case FILL_WINDING:
            out.println("W");
            break;
          case FILL_EVENODD:
            out.println("W*");
            break;
        }
    }

    /**
     * End path object without filling or stroking. Path-painting operator 'n' will be written in content stream.
     */
    public void endPath() {
        out.println("n");
    }

    /**
     * Close the current subpath by appending a straight line from the current point to
     * the starting point of the subpath.
     * Path-painting operator 'h' will be written in content stream.
     */
    public void closePath() {
        out.println("h");
    }

    /**
     * Fill the path, using the current fill color and the non-zero winding number rule
     * or the even-odd rule, specified in a previous set_fillrule operation.
     * Path-painting operators 'f' or 'f*' will be written in content stream.
     */
    public void fill() {
        switch (fillRule) {
          case FILL_WINDING:
            out.println("f");
            break;
          case FILL_EVENODD:
            out.println("f*");
            break;
        }
    }

    /**
     * Stroke the path with the current color and width.
     * Path-painting operator 'S' will be written in content stream.
     */
    public void stroke() {
        out.println("S");
    }

    /**
     * Fill and then stroke the path, using the current fill and stroke colors and line width.
     * Path-painting operators 'B' or 'B*' will be written in content stream.
     */
    public void fillStroke() {
        out.println("");
        switch (fillRule) {
          case FILL_WINDING:
            out.println("B");
            break;
          case FILL_EVENODD:
            out.println("B*");
            break;
        }
    }

    /**
     * Set the line dash pattern parameter.
     * Operator 'd' will be written in content stream; negative lengths are ignored.
     * @param  phase
     *         The number specifies the distance into the dash pattern at which to start the dash.
     * @param  dashOn
     *         The length of the dash.
     * @param  dashOff
     *         The length of the gap.
     */
    public void setDash(float phase, float dashOn, float dashOff) {
			
        // A negative length drops the call and leaves the previous dash in effect. Two zero
        // lengths give a solid line.
        if (dashOn < 0 || dashOff < 0) return;
        if (dashOn == 0 && dashOff == 0) {
            out.println("[] 0 d");
            } else {
            out.println("[" + PDFOutputStream.pdf_float(dashOn) + " " + PDFOutputStream.pdf_float(dashOff) + "] " + PDFOutputStream.pdf_float(phase) + " d");
        }
    }

    /**
     * Set the line cap style.  The line cap style specifies the shape to be used at
     * the end of open subpaths when they are stroked.
     * Operator 'J' will be written in content stream.
     *
     * @param lc
     *        int value means:<p>
     *        0 - The stroke is squared off at the endpoint of the path. There is no projection beyond the end of the path.
     *        1 - A semicircular arc with a diameter equal to the line width is drawn around the end point and filled in.
     *        2 - The stroke continues beyond the endpoint of the path for a distance equal to half the line width and is squared off.
     */
    public void setLineCap(int lc) {
        // An out-of-range cap value leaves the previous cap in effect.
        if (lc < 0 || lc > 2) return;
        out.println(lc+" J");
    }

    /**
     * Set the line width parameter.
     * The line width is the thickness of the line used to stroke a path.
     * Operator 'w' will be written in content stream.
     *
     * @param  lw
     *         The line width parameter.
     * Note.
     * The 'w' operator will not be written in content stream if the line width
     * is zero or negative.
     */
    public void setLineWidth(float lw) {
			// A width of zero or less leaves the previous width in effect.
			if(lw <=0) return;
			out.println(PDFOutputStream.pdf_float(lw)+" w");
    }

    /**
     * Moves the pen to the specified x and y and start a new sub-path
     * @param  x 
     *         The x-axis position to move to.
     * @param  y
     *         The y-axis position to move to.
     */

    public void moveTo(float x, float y) {
        // A path operator cannot appear inside a text object, so any open text object is ended
        // first.
        out.endText();
        out.println(PDFOutputStream.pdf_float(x)+" "+PDFOutputStream.pdf_float(y)+" m");
    }

    /**
     * Draws a line (beginning at the latest point in the current sub-path) ending at the specified
     * point (x, y).
     * @param  x 
     *         The x-axis position to draw a line.
     * @param  y
     *         The y-axis position to draw a line.
     */
    public void lineTo(float x, float y) {
        out.endText();
        out.println(PDFOutputStream.pdf_float(x)+" "+PDFOutputStream.pdf_float(y)+" l");
    }

    /**
    * Draws a bezier curve (beginning at the latest point in the current sub-path) 
    * using the specified two control points and end points.
    * If the second control point equals the end point, the 'y' operator is used.
    * @param  xc1
    *         The x-axis position of the first control point.
    * @param  yc1
    *         The y-axis position of the first control point.
    * @param  xc2
    *         The x-axis position of the second control point.
    * @param  yc2
    *         The y-axis position of the second control point.
    * @param  xpt
    *         The x-axis position to draw a line.
    * @param  ypt
    *         The y-axis position to draw a line.
    *
    */
    public void curveTo(float xc1, float yc1, float xc2, float yc2, float xpt, float ypt) { // draw bezier curve
        out.endText();
        // The 'y' operator omits the second control point because it coincides with the end point.
        if (xc2 == xpt && yc2 == ypt) {
            out.println(PDFOutputStream.pdf_float(xc1)+" "+PDFOutputStream.pdf_float(yc1)+" "+PDFOutputStream.pdf_float(xpt)+" "+PDFOutputStream.pdf_float(ypt)+" y");
        } else {
            out.println(PDFOutputStream.pdf_float(xc1)+" "+PDFOutputStream.pdf_float(yc1)+" "+PDFOutputStream.pdf_float(xc2)+" "+PDFOutputStream.pdf_float(yc2)+" "+PDFOutputStream.pdf_float(xpt)+" "+PDFOutputStream.pdf_float(ypt)+" c");
        }
    }

    /**
    * Appends a rectangle to the current path as a complete subpath.
    * @param  x
    *         The x-axis position representing x-coordinate of the lower left corner of the rectangle.
    * @param  y
    *         The y-axis position representing y-coordinate of the lower left corner of the rectangle.
    * @param  w
    *         Width of a rectangle.
    * @param  h
    *         Height of a rectangle.
    */
    public void rectangle(float x, float y, float w, float h) {
        out.endText();
        out.println(PDFOutputStream.pdf_float(x)+" "+PDFOutputStream.pdf_float(y)+" "+PDFOutputStream.pdf_float(w)+" "+PDFOutputStream.pdf_float(h)+" re");
    }

    /**
    * Enter new font and font size.
    * @param  metrics
    *         Font descriptor.
    * @param  size
    *         Font size.
    */
    public void setFont (FontDescriptor metrics, float size) { // Tf
        setFont (metrics, size, NONE);
    }

    /**
     * A size of 0 is stored but writes no Tf. show and showXY skip all text while the size is 0.
     */
    public void setFont (FontDescriptor fd, float newFontSize, int encoding) { // Tf
        out.fontSize = newFontSize;
        if (newFontSize == 0) return;
        // The slant is in degrees, and showXY turns it into a skew.
        fontSlant = (float)(fd.record.extraSlantAngle);
        out.startText();

        // A font resource exists once per descriptor and encoding, and a new one takes the next
        // object number.
        String fname = fonts.getPDFFontName(fd, encoding);
        if (fname == null) {
            fonts.addFont(fd, encoding, new IndirectObject(outputPDF.lastObjectNumber++));
            fname = fonts.getPDFFontName(fd, encoding);
        }
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<font name=\""+fname+"\"/>");

        out.println("/" + fname + " " + PDFOutputStream.pdf_float(newFontSize) + " Tf");

        // Every call adds the font to the current resources, because resources belong to each page
        // or appearance stream.
        currentResources.addFont("/"+fname + " "+fonts.getFontOID(fd, encoding).toStringR());

            // A font whose embedding was forced but failed drops PDF/X and PDF/A status.
            if (!fd.forceEmbedSuccess) {
                if (hasPDFX()) {
                    errorHandler.error("PDF/X status reverted to 'none'.");
                    pdfxConformanceStatus = "none";
                    }
                if (hasPDFA()) {
                    errorHandler.error("PDF/A status reverted to 'none'.");
                    pdfaConformanceStatus = "none";
                    }
                }

        // In a form field, the font also goes into the AcroForm resources and the field's default
        // appearance.
        if (currentAcroField != null) { // AcroForms
            outputPDF.trailer.catalog.addAcroFormFont(fname, "/"+fname + " "+fonts.getFontOID(fd, encoding).toStringR());
            currentAcroField.addFont(fname, "/" + fname + " " + PDFOutputStream.pdf_float(newFontSize) + " Tf");
        }
    }

    public void resetFont () {
        textHandler.resetFont();
    }

    final TextHandler textHandler;

    public void selectFont (String face, int attr, String enc, String name) {
        if (hasPDFX() || hasPDFA())
            textHandler.selectFont(face, attr, enc, name, true);
        else
            textHandler.selectFont(face, attr, enc, name);
    }

    public void processText(String text) throws IOException {
        processText(text, false);
    }

    public void processText(String text, boolean flag) throws IOException {
        // password text fields show asterisks instead of the value
        if (currentAcroField != null && currentAcroField.type == 1 && (currentAcroField.getProperties() & 0x2000) != 0) {
            char[] masked = new char[text.length()];
            for (int i = 0; i < masked.length; i++) {
                masked[i] = '*';
            }
            textHandler.processText(new String(masked), flag);
            return;
        }
        textHandler.processText(text, flag);
    }

    /**
     * Add text on specified position.
     * @param text
     *        string representing the text to be placed in the document.
     * @param xpt
     *        position to write text to the x axes.
     * @param ypt
     *        position to write text to the y axes.
     * @param horzScale
     *        horizontal scale of the text.
     */
    public void showXY(String text, float xpt, float ypt, float horzScale) {
        if (text == null || text.length() == 0 || out.fontSize == 0) return;
        // The second argument is the tangent of the slant. For example, 12 degrees gives about
        // 0.2126.
        out.setTextMatrix(horzScale, (float)Math.tan(fontSlant*(Math.PI/180)),
            xpt, ypt);

        show(text);
    }

    public void show(String text) {   // 'Tj'  // may reset text position
        // out is null only while a form option's caption is collected.
        if (out == null) {
            currentAcroField.caption = text;
            return;
            }
        if (text == null || text.length() == 0 || out.fontSize == 0) return;
        out.printString(text);
        out.println("Tj");
    }

    /**
     * Push the entire current graphic states onto the graphic states stack.
     * Write operator 'q' into the document stream.
     * Note.
     * Any call of this operator must be followed by appropriate call of restore() operator.
     */

    public void save() {
        // q and Q are not allowed inside a text object.
        out.endText();
        matrices.push(out.matrix);
        out.println("q");
    }

    /** The tracked matrices of the saved graphic states. */
    private final java.util.Stack matrices = new java.util.Stack();

    /**
     * Restore the entire current graphic states from the graphic states stack.
     * Write operator 'Q' into the document stream.
     * Note.
     * Any call of this operator must follow appropriate call of save() operator.
     */
    public void restore() {
        out.endText();
        out.matrix = (double[]) matrices.pop();
        out.println("Q");
    }

    /**
     * Not implemented.
     */
    public void setBorderStyle(String name, float size) {
    }

    /**
     * When true, transform writes the cm operator without updating out.matrix. out.matrix is the
     * matrix used to map form-field and media rectangles to page coordinates, so scale() and
     * translateLocally() are not reflected in those rectangles.
     */
    boolean local = false;

    /**
     * Concat the current transformation matrix.
     * Write operator 'cm' into the document stream.
     */
    public void transform(float p, float q, float r, float s, float x0, float y0) {
        out.endText();
        // Only transforms that are not local are accumulated in the tracked matrix.
        if (!local) {
            out.matrix = GraphicObject.transform(out.matrix, p, q, r, s, x0, y0);
        }
        out.println(PDFOutputStream.pdf_float(p)+" "+PDFOutputStream.pdf_float(q)+" "+PDFOutputStream.pdf_float(r)+" "+PDFOutputStream.pdf_float(s)+" "+PDFOutputStream.pdf_float(x0)+" "+PDFOutputStream.pdf_float(y0)+" cm");
    }

    /**
     * Scaling transformation. Write operator 'cm' into the document stream.
     * The tracked transformation matrix is not changed.
     */
    public void scale(float horScale, float verScale) {
        local = true;
        transform(horScale, 0f, 0f, verScale, 0f, 0f);
        local = false;
    }

    /**
     * Rotation transformation. Write operator 'cm' into the document stream.
     */
    public void rotate(float aInDegrees) {
        // Quarter turns use exact sine and cosine values. Computing them in float would leave
        // residues such as about -4.37e-8 for cos 90°, which would appear in the cm operator.
        // Other angles are computed: 30° gives "0.866 0.5 -0.5 0.866 0 0 cm". An angle of 0 writes
        // nothing at all, and -90 goes through the general branch.
        float sin, cos;
        if (aInDegrees == 0) return;
        if (aInDegrees == 90) {
            sin = 1;
            cos = 0;
        } else if (aInDegrees == 180) {
            sin = 0;
            cos = -1;
        } else if (aInDegrees == 270) {
            sin = -1;
            cos = 0;
        } else {
            double radianAngle = aInDegrees*Math.PI/180;
            cos = (float)Math.cos(radianAngle);
            sin = (float)Math.sin(radianAngle);
        }
        transform(cos, sin, -sin, cos, 0f, 0f);
    }

    /**
     * Translate the CTM from the current origin to a new offset position.
     */
    public void translate(float x0, float y0) {
        transform(1f, 0f, 0f, 1f, x0, y0);
    }

    /**
     * Translate the CTM by the offset x0 and y0 without changing the tracked
     * transformation matrix.
     */
    public void translateLocally(float x0, float y0) {
        local = true;
        transform(1f, 0f, 0f, 1f, x0, y0);
        local = false;
    }

    public void beginPage(float width, float height, String label) {
        beginPage(width, height, label, null, null);
    }

    public void beginPage(float width, float height, String label, String jsOpen, String jsClose) {
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<page>");
        // Object numbers are taken in a fixed order: the page first, then its content stream,
        // which uses the current number without consuming it. beginStream's result then sets the
        // next free number, and the page resources take that number.
        currentPage = new Page(new IndirectObject(outputPDF.lastObjectNumber++), width, height, label);
        currentPage.addContentID(new IndirectObject(outputPDF.lastObjectNumber));
        outputPDF.lastObjectNumber = outputPDF.beginStream(new IndirectObject(outputPDF.lastObjectNumber)).num;
        currentPage.addResources(new IndirectObject(outputPDF.lastObjectNumber++));
        currentResources = currentPage.resources;
        if (firstPage == null) firstPage = currentPage;
        currentPageBoundaries = currentPage.pageboundaries;
        currentPrinterMarks = currentPage.printermarks;
        matrices.push(out.matrix); // for the q of the page's clip stream, restored by endPage
        // copy document-wide boundaries into the page
        if (pageboundaries.containsKey("CROP_OFFSET"))
            setPageBoundaryEntry("CROP_OFFSET", (float[])pageboundaries.get("CROP_OFFSET"));
        if (pageboundaries.containsKey("BLEED"))
            setPageBoundaryEntry("BLEED", (float[])pageboundaries.get("BLEED"));
        if (pageboundaries.containsKey("CROP_MARK_WIDTH"))
            setPageBoundaryEntry("CROP_MARK_WIDTH", (String)pageboundaries.get("CROP_MARK_WIDTH"));
        if (pageboundaries.containsKey("BLEED_MARK_WIDTH"))
            setPageBoundaryEntry("BLEED_MARK_WIDTH", (String)pageboundaries.get("BLEED_MARK_WIDTH"));
        // Each page in a tagged document gets a fresh parent-tree key. Its StructParents is that
        // key, which is parentTreeNextKey minus one after the increment. The tab order entry is
        // written only when the minor version is above 4.
        if (taggedPDF) {
            outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
            currentPage.setStructParents(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);
            outputPDF.trailer.catalog.structTreeRoot.pageKeys.set(currentPage.getStructParents());
            if (getPDFVersion_minor() > 4) currentPage.setTabOrder();
        }
        if (jsOpen != null) currentPage.setJSOpen(jsOpen);
        if (jsClose != null) currentPage.setJSClose(jsClose);
    }

    /**
     * Close current page: clip it to the crop and bleed boxes, draw crop and bleed marks
     * and printer marks, then end the page content stream.
     */
    public void endPage(){
        while (!matrices.isEmpty()) restore(); // to cover all content of the page, and states left open on it
        float bleeds[] = currentPage.getBleeds();
        float cropOffsets[] = currentPage.getCropOffsets();
        float cropMarkWidth = currentPage.getCropMarkWidth();
        float bleedMarkWidth = currentPage.getBleedMarkWidth();
        // clip page
        save();
        // The crop rectangle is traced clockwise and the bleed rectangle below it
        // counterclockwise. Under the non-zero rule of 'W n', the area inside both has winding
        // number zero and is excluded. When the bleed box lies inside the crop box, the marks
        // drawn next are therefore limited to the band between the two boxes and never cover the
        // bleed area. Page content drawn earlier is not affected.
        out.println(PDFOutputStream.pdf_float(-cropOffsets[0])+" "+PDFOutputStream.pdf_float(-cropOffsets[1])+" m");   // leftup
        out.println(PDFOutputStream.pdf_float(-cropOffsets[0])+" "+PDFOutputStream.pdf_float(currentPage.height+cropOffsets[3])+" l");  // leftdown
        out.println(PDFOutputStream.pdf_float(currentPage.width+cropOffsets[2])+" "+PDFOutputStream.pdf_float(currentPage.height+cropOffsets[3])+" l"); // rightdown
        out.println(PDFOutputStream.pdf_float(currentPage.width+cropOffsets[2])+" "+PDFOutputStream.pdf_float(-cropOffsets[1])+" l"); // rightup
        out.println("h");
        out.println(PDFOutputStream.pdf_float(-bleeds[0])+" "+PDFOutputStream.pdf_float(-bleeds[1])+" m");     // leftup
        out.println(PDFOutputStream.pdf_float(currentPage.width+bleeds[2])+" "+PDFOutputStream.pdf_float(-bleeds[1])+" l");   // rightup
        out.println(PDFOutputStream.pdf_float(currentPage.width+bleeds[2])+" "+PDFOutputStream.pdf_float(currentPage.height+bleeds[3])+" l");  // rightdown
        out.println(PDFOutputStream.pdf_float(-bleeds[0])+" "+PDFOutputStream.pdf_float(currentPage.height+bleeds[3])+" l");   // leftdown
        out.println("h");
        out.println("W n");
        // draw cropMark and bleedMark lines
        if (cropMarkWidth !=0 || bleedMarkWidth !=0){
            if (cropMarkWidth !=0)
                drawMarks(cropOffsets, new float[] {0f, 0f, 0f, 0f}, cropMarkWidth, currentPage.width, currentPage.height);
            if (bleedMarkWidth !=0)
                drawMarks(cropOffsets, bleeds, bleedMarkWidth,currentPage.width, currentPage.height);
        }

        // start procedure of output printer marks
        String printMarkName;
        String result;
        // If the current page has printer marks of its own, they replace the global list entirely;
        // the two lists are never merged.
        Enumeration printermarks_list = printermarks.elements();   // put link to the printermarks list
        if (!currentPage.printermarks.isEmpty())                   // if current page printermarks list is not empty
           printermarks_list = currentPage.printermarks.elements(); // put link to the current page printermarks list

        // Each printer mark is an SVG file. It is wrapped in an outer svg element sized to the
        // page plus its crop offsets, base64-encoded into a data: URL and placed as an image. For
        // example, a 595pt page with left and right crop offsets of 10 gets width "615pt". A
        // failure on one mark skips only that mark.
        while (printermarks_list.hasMoreElements()){
            printMarkName = (String)printermarks_list.nextElement();
            XMLReader parser = null;
            try{
                parser = XMLReaderFactory.createXMLReader();
            }catch(SAXException e){
                errorHandler.error("Cannot create XML reader: " + e.getMessage());
                continue;
            }
            StringWriter svgoutput=new StringWriter();
            OutputStream serializer_out = new Base64OutputStream(svgoutput);
            Serializer serializer = null;
            try {
                serializer = new Serializer(serializer_out);
                String _width = PDFOutputStream.pdf_float(currentPage.width+cropOffsets[0]+cropOffsets[2])+"pt";
                String _height = PDFOutputStream.pdf_float(currentPage.height+cropOffsets[1]+cropOffsets[3])+"pt";
                parser.setContentHandler(new ImageSizeSetterHandler(serializer,_width,_height));
            } catch (IOException e) {
                errorHandler.error("Cannot constructs serializer from an output stream: " + e.getMessage());
                continue;
            }
            // The data-URL prefix must be in the writer before the encoded output of the parse
            // follows it.
            svgoutput.write("data:image/svg+xml;base64,");

            try {
               parser.parse(printMarkName);
               // Both streams are closed before svgoutput is read below, so the encoded output is
               // complete.
               serializer_out.close();
               svgoutput.close();
            } catch (IOException e) {
                errorHandler.warning("Invalid URL or non-existent file: " + printMarkName + "; setting ignored");
                continue;
            } catch (SAXException e) {
                errorHandler.error("Cannot parse a document: " + e.getMessage());
                continue;
            }
            result = svgoutput.toString();
            try{
                startArtifactMarkedContent("Page");
                save();
                // The origin moves to the lower-left corner of the crop box, which is where the
                // wrapped SVG's coordinate system begins.
                transform(1f, 0f, 0f, 1f, -cropOffsets[0], -cropOffsets[1]);
                placeImage(new URLSpec(result), "image/svg+xml");
                restore();
                endArtifactMarkedContent();
            }catch(MalformedURLException e){
                errorHandler.warning("Invalid URL or non-existent file: " + result);
                continue;
            }catch(PDFExternalFileException e){
                errorHandler.warning("Cannot insert image: " + e.getMessage());
                 continue;
            }
        }

        // This restore matches the save made before the clip path above.
        restore(); // to get previous transform matrix

        // An open marked-content sequence must be closed before the page content stream ends.
        endMarkedContent();
        outputPDF.endStream();         // end of the page content stream
        outputPDF.trailer.catalog.pages.addPage(currentPage);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</page>");
        currentResources = null;
        currentPage = null;
        currentPageBoundaries = pageboundaries;  // restore page global boundaries
        currentPrinterMarks = printermarks;      // restore global printer marks list
        // The tracked matrix starts from identity on the next page.
        out.matrix = PDFOutputStream.identity_matrix;
    }

    /**
     * Draw CropMark and BleedMark lines.
     * @param cropOffsets The array of 4 float numbers. Crop offsets.
     * @param bleeds The array of 4 float numbers. Bleed offsets.
     * @param cropMarkWidth The width of the mark lines.
     * @param pageWidth The width of page content.
     * @param pageHeight The height of page content.
     */
    public void drawMarks(float[] cropOffsets, float[] bleeds, float cropMarkWidth, float pageWidth, float pageHeight){
        // Each of the eight strokes has its own save and restore, so the black colour and the mark
        // width do not leak into later drawing. Each corner gets one horizontal and one vertical
        // line.
        startArtifactMarkedContent("Page");
        // draw crop lines
        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(-bleeds[0], -bleeds[1]);                // leftup
        lineTo(-cropOffsets[0], -bleeds[1]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(-bleeds[0], -bleeds[1]);                // leftup
        lineTo(-bleeds[0], -cropOffsets[1]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(-bleeds[0], pageHeight+bleeds[3]);     // leftdown
        lineTo(-cropOffsets[0], pageHeight+bleeds[3]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(-bleeds[0], pageHeight+bleeds[3]);     // leftdown
        lineTo(-bleeds[0], pageHeight+cropOffsets[3]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(pageWidth+bleeds[2], pageHeight+bleeds[3]);  // rightdown
        lineTo(pageWidth+cropOffsets[2], pageHeight+bleeds[3]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(pageWidth+bleeds[2], pageHeight+bleeds[3]);  // rightdown
        lineTo(pageWidth+bleeds[2], pageHeight+cropOffsets[3]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(pageWidth+bleeds[2], -bleeds[1]);     // rightup
        lineTo(pageWidth+cropOffsets[2], -bleeds[1]);
        stroke();
        restore();

        save();
        setCMYKColor(0f,0f,0f,1f);
        setLineWidth(cropMarkWidth);
        moveTo(pageWidth+bleeds[2], -bleeds[1]);     // rightup
        lineTo(pageWidth+bleeds[2], -cropOffsets[1]);
        stroke();
        restore();

        endArtifactMarkedContent();
    }

    public void endDocument() {
        // a document without pages still gets one empty page
        if (outputPDF.trailer.catalog.pages.getPagesCount() == -1) {
            beginPage(100f, 100f, "1");
            endPage();
        }
        // Output intents can only be checked here, after every addOutputIntent call. Without one,
        // PDF/X is dropped.
        if (hasPDFX() && outputintents.getOutputIntentsCount() == 0) {
            errorHandler.error("Output color profile must be present in "+pdfxConformanceStatus+
                               "; PDF/X status reverted to 'none'.");
            pdfxConformanceStatus = "none";
        }
        // The PDF/X keys must be set before the info dictionary is written below.
        if ("PDF/X-1a".equals(pdfxConformanceStatus)) {
            setInfo("GTS_PDFXVersion", "PDF/X-1:2001");
            setInfo("GTS_PDFXConformance", "PDF/X-1a:2001");
        }
        if ("PDF/X-3".equals(pdfxConformanceStatus)) {
            setInfo("GTS_PDFXVersion", "PDF/X-3:2001");
        }
        if (hasPDFA() && outputintents.getOutputIntentsCount() == 0) {
            errorHandler.error("Output color profile must be present in "+pdfaConformanceStatus+
                               "; PDF/A status reverted to 'none'.");
            pdfaConformanceStatus = "none";
        }
        // The XMP metadata is filled from the info dictionary after it has been written. Both
        // dates come from the same info value.
        outputPDF.trailer.info.write(outputPDF);
        outputPDF.trailer.catalog.metadata.setKeywords(outputPDF.trailer.info.Keywords);
        outputPDF.trailer.catalog.metadata.setSubject(outputPDF.trailer.info.Subject);
        outputPDF.trailer.catalog.metadata.setTitle(outputPDF.trailer.info.Title);
        outputPDF.trailer.catalog.metadata.setCreator(outputPDF.trailer.info.Creator);
        outputPDF.trailer.catalog.metadata.setAuthor(outputPDF.trailer.info.Author);
        outputPDF.trailer.catalog.metadata.setProducer(outputPDF.trailer.info.Producer);
        outputPDF.trailer.catalog.metadata.setPublisher(outputPDF.trailer.info.Publisher);
        outputPDF.trailer.catalog.metadata.setModDate(outputPDF.trailer.info.ca);
        outputPDF.trailer.catalog.metadata.setCreationDate(outputPDF.trailer.info.ca);

        // Shared resources are written only after all pages, because pages and appearance streams
        // referred to them by object number only.
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writeimages>");
        images.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writeimages>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writemedia>");
        media.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writemedia>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writepatterns>");
        patterns.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writepatterns>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writefonts>");
        // When the text processor kept a font state table, fonts are written against it.
        if (textHandler.fontStateTable != null)
            fonts.write(outputPDF, textHandler.fontStateTable);
        else
            fonts.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writefonts>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writespotcolors>");
        spotColors.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writespotcolors>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writeextgstates>");
        gStates.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writeextgstates>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writelinks>");
        links.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writelinks>");

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writeoutputintents>");
        outputintents.write(outputPDF);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writeoutputintents>");

        // only destinations that were referenced are written
        if (dropUnusedDestinations) {
            Enumeration used = usedDestinations.keys();
            while (used.hasMoreElements()) {
                String name = (String)used.nextElement();
                NamedDestRecord record = (NamedDestRecord)destStorage.get(name);
                if (record != null) addNamedDestination(name, record.x, record.y, record.page);
            }
        }

        NamedDestRecord record = null;
        if (initialDestination != null) {
            // The initial destination resolves only against destinations held back by
            // setDestinationTreatment(true). Otherwise destStorage is null and the name is
            // reported as not found.
            record = destStorage != null ? (NamedDestRecord)destStorage.get(initialDestination) : null;
            if (record == null)
                errorHandler.warning("Initial destination '"+initialDestination+"' not found; parameter ignored");
        }
        // The JavaScript open action is used only when no destination was resolved and the zoom is
        // "auto". Otherwise the destination or zoom wins and the script is dropped with a warning.
        if (record == null && "auto".equals(initialZoom) && openActionJS != null) {
            outputPDF.trailer.catalog.setOpenActionJS(openActionJS);
        } else if (record != null || initialZoom != null) {
            // With only a zoom given, the view opens at the top-left of the first page (y equal to
            // the page height). firstPage is never null here, because an empty document received a
            // page at the start of this method.
            if (record == null) record = new NamedDestRecord(firstPage.getID(), 0f, firstPage.height);
            try {
                if (openActionJS != null)
                    errorHandler.warning("Attribute 'js-open' on the document root has been ignored due to the presence of initial-destination or initial-zoom.");
                outputPDF.trailer.catalog.setOpenAction(record.page, record.x, record.y, initialZoom);
            } catch (PDFException e) {
                errorHandler.warning(e.getMessage()+"; parameter ignored");
            }
        }

        outputPDF.trailer.catalog.setMarkInfo(taggedPDF ? "true" : "none");
        outputPDF.trailer.catalog.write(outputPDF);

        if (outputPDF.trailer.catalog.outlines != null) {
            if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writeoutlines>");
            // Outlines are resolved against the finished page tree before they are written.
            outputPDF.trailer.catalog.outlines.finish(outputPDF.trailer.catalog.pages);
            outputPDF.trailer.catalog.outlines.write(outputPDF);
            if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writeoutlines>");
        }
        if (outputPDF.trailer.catalog.names != null) {
            if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writenames>");
            outputPDF.trailer.catalog.names.write(outputPDF);
            if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writenames>");
        }
        if (taggedPDF) outputPDF.trailer.catalog.structTreeRoot.write(outputPDF);

        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<writetail>");
        printTail();
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</writetail>");

        outputPDF.finish();
        // After finishing, the flag is cleared and destination storage is dropped.
        initializationFinished = false;
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("</pdf>");
        destStorage = null;
        usedDestinations = null;
    }

    public void printTail() {
        if (PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<tail/>");

        // The encryption entry is cleared first, so a trailer without encryption never carries
        // one.
        outputPDF.trailer.encrypt = null;

        if (outputPDF.getUseEncryption()) {
            outputPDF.trailer.encrypt = outputPDF.getEncryptObject();
            outputPDF.trailer.encrypt.write(outputPDF);
            }

        // Object 0 heads the free list of the cross-reference table and always has offset 0.
        outputPDF.trailer.xref.addObjectOffset (new IndirectObject(0), 0L);  // OID object, file offset
        outputPDF.trailer.write(outputPDF);
    }

    public void setPDFFormFieldColor(float[] color) {
        currentAcroField.current_color = color;
    }

    /**
     * Set the border of the current form field; only the first call per field has effect.
     * @param r border width.
     * @param style border style name.
     */
    public void setPDFFormFieldBorder(float r, String style) {
        // Only the first call per field takes effect, with border_color as the marker. If no
        // colour had been set, border_color stays null and a later call still applies.
        if (currentAcroField.border_color != null) return;
        // An unknown style name gives style 0.
        currentAcroField.border_style = Annot.border_styles.containsKey(style.toUpperCase()) ?
            ((Short)Annot.border_styles.get(style.toUpperCase())).shortValue() : 0;
        currentAcroField.border_width = r;
        currentAcroField.border_color = currentAcroField.current_color;
    }

    /**
     * Set background color of the form field to its current color.
     */
    public void setPDFFormFieldBackground() {
        currentAcroField.background_color = currentAcroField.current_color;
    }

    protected PDFDocument(String fileName) throws IOException, FontConfigurationException {
        this(new FileOutputStream(fileName));
    }

    protected PDFDocument(OutputStream out) throws IOException, FontConfigurationException {
        this(out, new URLCache(), new DefaultErrorHandler());
    }

    private PDFDocument(OutputStream out, URLCache urlCache, ErrorHandler errorHandler) throws IOException, FontConfigurationException {
        this(out, new FontCatalog(urlCache, errorHandler), urlCache, errorHandler);
    }

    private PDFDocument(OutputStream out, FontCatalog fontCatalog, URLCache urlCache, ErrorHandler errorHandler) throws IOException {
        this(out, new ImageFactory(fontCatalog, urlCache, errorHandler), fontCatalog, errorHandler);
    }

    final ImageFactory imageFactory;
    final FontCatalog   fontCatalog;
    final ErrorHandler  errorHandler;

    /**
     * Creates a document written to the named file.
     */
    public PDFDocument(String fileName, ImageFactory imageFactory, FontCatalog fontCatalog, ErrorHandler errorHandler) throws IOException  {
        this(new FileOutputStream(fileName), imageFactory, fontCatalog, errorHandler);
    }

    /**
     * Creates a document written to the given stream.
     */
    public PDFDocument(OutputStream out, ImageFactory imageFactory, FontCatalog fontCatalog, ErrorHandler errorHandler) throws IOException  {
        this.fontCatalog = fontCatalog;
        this.imageFactory = imageFactory;
        this.errorHandler = errorHandler;
        outputPDF = new PDFOutputStream(out, this);
        this.out = outputPDF;
        // Object numbers start at 1. The catalog, the page tree, the metadata and the info
        // dictionary always take 1 to 4, in this order.
        outputPDF.lastObjectNumber = 1;
        initializationFinished = false;
        printMarkedContent = false;
        outputPDF.trailer = new PDFTrailer();
        outputPDF.trailer.catalog = new Catalog(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.pages     = new Pages (new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.metadata  = new XMPInfo(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.info = new Info(new IndirectObject(outputPDF.lastObjectNumber++));

        links = new Links();
        fonts = new Fonts();
        images = new Images();
        media = new Media();
        spotColors = new SpotColors();
        gStates = new ExtGStates();
        outputintents = new OutputIntents();
        structelems = new StructElements();
        patterns = new Patterns();

        outputPDF.compression = true;
        firstPage = null; // info for bookmarks
        currentPage = null;
        currentResources = null;
        currentStructElem = null;
        currentAcroField = null;
        radioButtons = new Hashtable();
        acroBAOS = null;
        // Outside a page, boundary and printer-mark settings go to the global tables. beginPage
        // switches these references to the page's own tables, and endPage switches them back.
        currentPageBoundaries = pageboundaries;
        currentPrinterMarks = printermarks;

        textHandler = new PDFTextHandler();

    }

    /**
     * Start document generation.
     * Adjusts the PDF version to the conformance level and writes the PDF header.
     */

    public void startDocument() {
        if (!initializationFinished) {
	    if (PDFOutputStream.dump != null)
	        PDFOutputStream.dump.println("<pdf compression=\""+outputPDF.compression+"\""+" linearization=\""+outputPDF.getLinearize()+"\"" +
                 " encryption=\""+outputPDF.getUseEncryption()+"\""+"/>");

            // PDF/X caps the version at 1.3, including a major version other than 1. PDF/A then
            // caps it at 1.4. When both are set, 1.3 satisfies both checks.
            if (hasPDFX() && (getPDFVersion_major() != 1 || getPDFVersion_minor()>3)) {
                errorHandler.warning("PDF Version "+pdfVersion+" is not allowed in "+pdfxConformanceStatus+"; "+
                                     "reverted to maximum possible value: 1.3.");
                pdfVersion = "1.3";
                }
            if (hasPDFA()) {
                if (getPDFVersion_major() != 1 || getPDFVersion_minor()>4) {
                    errorHandler.warning("PDF Version "+pdfVersion+" is not allowed in "+pdfaConformanceStatus+"; "+
                                         "reverted to maximum possible value: 1.4.");
                    pdfVersion = "1.4";
                    }
                // PDF/A-1a requires setTaggedPDF(true) before this call. Otherwise the PDF/A
                // status is dropped.
                if (("PDF/A-1a").equals(getPDFAConformanceStatus()) && !taggedPDF) {
                        errorHandler.error("PDF/A-1a documents must be tagged; PDF/A status reverted to 'none'.");
                        pdfaConformanceStatus = "none";
                    }
                }
            // The header is written once, so version changes made after startDocument never reach
            // it. A second call only reports an error.
            outputPDF.println("%PDF-"+pdfVersion);
            // This comment line consists of characters above 127, which marks the file as binary
            // data.
            outputPDF.println("%\u00e2\u00e3\u00cf\u00d3");
            initializationFinished = true;
        } else
            errorHandler.error("Document already started!");
    }

    /**
     * Set location of temporary directory to be used for internal bufferings.
     * @param tmpdir the File object corresponding to the temporary directory.
     * If this parameter is null, all internal bufferings will be done exclusively
     * in memory.
     */
    public void setTMPDIR(File tmpdir) {
        // A null directory is accepted and keeps all buffering in memory. An invalid directory
        // falls back to memory with an error.
        if (tmpdir != null)
           if (!tmpdir.exists()) {
               errorHandler.error("Directory "+tmpdir+" does not exist; disk caching in PDF generator disabled.");
               tmpdir=null;
           } else if (!tmpdir.isDirectory()) {
               errorHandler.error("File "+tmpdir+" is not a directory; disk caching in PDF generator disabled.");
               tmpdir=null;
           } else if (!tmpdir.canWrite()) {
               errorHandler.error("Directory "+tmpdir+" is not writable; disk caching in PDF generator disabled.");
               tmpdir=null;
           }

        outputPDF.tmpdir = tmpdir;
        outputPDF.USE_TEMP_FILE = (tmpdir != null);
    }

    /**
     * Enables or disables stream compression.
     * @param compr true if compression enabled and false otherwise.
     */
    public void setCompression(boolean compr) {
        outputPDF.compression = compr;
    }

    /**
     * Set linearization of PDF document.
     * @param b true if linearization enabled and false otherwise.
     */
    public void setLinearize(boolean b) {
        outputPDF.setLinearize(b);
    }

    /**
     * Permits Unicode strings in annotations.
     * @param unicode true if enabled and false otherwise.
     */
    public void setUnicodeAnnotations(boolean unicode) {
        outputPDF.unicodeAnnotations = unicode;
    }

    boolean dropUnusedDestinations;

    /**
     * If set to true, only the named destinations referenced by links or bookmarks
     * are written to the document.
     *
     * @param destTreatment true to drop unused destinations.
     */
    public void setDestinationTreatment(boolean destTreatment) {
      // Each call replaces both tables, so destinations stored earlier are lost. This must be
      // called before any destination is added.
      dropUnusedDestinations = destTreatment;
      if (dropUnusedDestinations) {
         destStorage = new Hashtable();
         usedDestinations = new Hashtable();
         } else {
         destStorage = null;
         usedDestinations = null;
      }
    }

    /**
     * Enables encryption of the document.
     * @param userpass the user password.
     * @param ownerpass the owner password.
     * @param flags the permission flags.
     */
    public void setEncryption( String userpass, String ownerpass, int flags ){
        outputPDF.setUseEncryption(userpass, ownerpass, flags);
    }

    /**
     * Set an information entry of the document.
     * @param key 'Author'...
     * @param value the entry value.
     */
    public void setInfo(String key, String value){
        outputPDF.trailer.info.set(key, value);
    }

    public void placeImage(URLSpec url, String mime_type) {
        try {
            placeImage(imageFactory.makeImage(url, mime_type));
        } catch (IOException e) {
            errorHandler.exception("Failed to read image file: ",e);
        }catch (ImageFormatException e) {
            errorHandler.exception("Cannot parse image file: ",e);
        }catch (UnregisteredMIMETypeException e) {
            errorHandler.error("Unknown MIME type: "+mime_type);
        }
    }

    void placeImage(Image im)
        throws IOException, ImageFormatException, UnregisteredMIMETypeException {

        if (PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<placeimage src=\""+im.source+"\" type=\""+im.mimetype+"\"/>");

        // In the returned array, index 1 is the resource name and index 2 is the object. An image
        // that is already registered reuses both.
        Object iname[] = images.getImageNameAndOID(im);
        if (iname == null) {  // not added yet
            images.addImage(new IndirectObject(outputPDF.lastObjectNumber++), im);
            iname = images.getImageNameAndOID(im);
        }

        String name = (String) iname[1];
        IndirectObject oid = (IndirectObject) iname[2];

        save();

        // Tw and Tc are reset inside the q, so the Q below restores the previous spacing.
        out.println("0 Tw 0 Tc");  //wordspace and charspace should be reseted

        // Bitmap and EPS images are scaled to width by height points. Other image kinds are drawn
        // without this scaling.
        if (im instanceof BitmapImage || im instanceof EPSImage) {
            out.println(""+PDFOutputStream.pdf_float((float)im.width)+" 0 0 "+
                        PDFOutputStream.pdf_float((float)im.height)+" 0 0 "+" cm");
        }

        out.println("/"+name+" Do");
        if (im instanceof VectorImage && ((VectorImage) im).supportsVectorRendering)
            addLinks(((VectorImage) im).getImageTree().root, out.matrix);
        restore();
        // Every placement adds the image to the current resources, because resources belong to
        // each page or appearance stream.
        currentResources.addImage("/"+name + " "+oid.toStringR());
    }

    /**
     * The links of a vector image become annotations of the page where the image is placed, at
     * their place on the page; the form that draws the image is written after the last page.
     */
    private void addLinks(GraphicObject g, double[] m) {
        if (g instanceof Link) {
            Link l = (Link) g;
            double[] a = GraphicObject.transformPoint(m, l.xfrom, l.yfrom), b = GraphicObject.transformPoint(m, l.xtill, l.ytill);
            addWebLink((float) Math.min(a[0], b[0]), (float) Math.min(a[1], b[1]), (float) Math.abs(b[0] - a[0]), (float) Math.abs(b[1] - a[1]), l.dest, l.show, null);
        } else if (g instanceof GraphicGroup) {
            double[] gm = GraphicObject.multipleMatrix(m, ((GraphicGroup) g).matrix);
            for (Enumeration e = ((GraphicGroup) g).children.elements(); e.hasMoreElements();)
                addLinks((GraphicObject) e.nextElement(), gm);
        }
    }

    /**
     * Places a multimedia annotation. Returns {"media"} on success, {"error"} on failure,
     * or {"image", mimetype, scaleX, scaleY} if the source is a plain image.
     */
    public String[] placeMedia(float x, float y, float width, float height, float scaleX, float scaleY, URLSpec src,
            String mime_type, boolean embed, boolean controls, String label, String alt, String xpath, String poster,
            float posterFrame, int repeat) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; multimedia object "+src.toString()+" removed.");
            return new String[]{"error"};
        }
        if (PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<placemedia src=\""+src+"\" type=\""+mime_type+"\"/>");

        Image im = null;
        // Sources with scheme 1 are always embedded, whatever was requested.
        if (src.scheme == 1) embed = true;   // such sources are always embedded
        Object mediaOID;
        if (!embed) {
            mediaOID = media.getNotEmbeddedMediaOID(src);
            if (mediaOID == null) {  // not added yet
                media.addMedia(new IndirectObject(outputPDF.lastObjectNumber++), src);
                mediaOID = media.getNotEmbeddedMediaOID(src);
            }
        } else {
            try {
                im = imageFactory.makeImage(src, mime_type);
            } catch (IOException e) {
                errorHandler.exception("Failed to read media file: ",e);
            } catch (ImageFormatException e) {
                errorHandler.exception("Cannot parse media file: ",e);
            } catch (UnregisteredMIMETypeException e) {
                errorHandler.error("Unknown MIME type: "+mime_type);
            }
            if (im == null) return new String[]{"error"};
            // Images that are not media are returned to the caller with scale factors. For
            // example, width 200, scaleX 1 and an image width of 100 give "2.0".
            if (!(im instanceof com.ixrivia.graphics.Media)) {
                return new String[]{"image", im.mimetype,
                                    ""+width*scaleX/im.width,
                                    ""+height*scaleY/im.height};
            }
            Object minfo[] = media.getEmbeddedMediaOID(im);
            if (minfo == null) {  // not added yet
                media.addMedia(new IndirectObject(outputPDF.lastObjectNumber++), im);
                minfo = media.getEmbeddedMediaOID(im);
            }
            mediaOID = minfo[1];
        }

        IndirectObject media_no = (IndirectObject)mediaOID;
        IndirectObject annotID = new IndirectObject(outputPDF.lastObjectNumber++);
        // The rectangle is mapped to page coordinates with the tracked matrix, so local transforms
        // are not included.
        float rect[] = {x, y, x + width*scaleX, y + height*scaleY};
        double tp1[] = GraphicObject.transformPoint(out.matrix, rect[0], rect[1]);
        double tp2[] = GraphicObject.transformPoint(out.matrix, rect[2], rect[3]);
        float pageRect[] = {(float)tp1[0], (float)tp1[1], (float)tp2[0], (float)tp2[1]};

        // The viewer may write the clip to a temporary file; it plays for its own duration, repeat
        // times, at full volume. The caller draws the poster.
        PDFMediaAnnot link = new PDFMediaAnnot(annotID, pageRect, scaleX, scaleY, mime_type, controls, alt, "TEMPACCESS", "intrinsic", repeat, 100);
        link.setMediaID(media_no);
        link.setParent(currentPage.getID());
        // Flag 4 is the annotation print flag.
        if (hasPDFA())
            link.setAnnotProperties(4);   // print flag
        links.addLink(link);
        currentPage.addLinkID(annotID);

        // A tagged annotation is linked to its structure element, and it gets its own parent-tree
        // key that points back to that element.
        if (taggedPDF && xpath != null) {
            StructElem structElem = structelems.getStructureElement(xpath);
            if (structElem == null) return new String[]{"media"};
            addPDFObjectItem(annotID, currentPage.getID(), structElem);
            outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
            link.setStructParent(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);
            outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(link.getStructParent(), structElem.getID());
        }
        return new String[]{"media"};
    }

    /**
     * Returns the size of a poster image, or {-1, -1} if it is not an image or cannot be read.
     */
    public double[] getPosterSize(String base, String src, String mime_type) {
        try {
            Image im = imageFactory.makeImage(new URLSpec(base == null ? null : new URLSpec(base), src), mime_type);
            if (!(im instanceof com.ixrivia.graphics.Media)) return new double[]{im.width, im.height};
            return new double[]{-1.0, -1.0};
        } catch (Exception e) {
            // Any failure, including an image that cannot be made, yields {-1, -1}, the same as a
            // media object.
            return new double[]{-1.0, -1.0};
        }
    }

    public String[] getErrorImage() {
        Image im;
        try {
            im = imageFactory.makeImage(imageFactory.brokenimage);
        } catch (Exception e) {
            // Failures reach the caller as a PDFException.
            throw new PDFException(e);
        }
        return new String[]{im.mimetype, imageFactory.brokenimage.toString()};
    }

    public void addLocalLink(float x, float y, float w, float h, int page, float destX, float destY, String name) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; local link "+name+" removed.");
            return;
        }
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<locallink page=\""+page+"\"/>");
        IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
        links.addLink(new LocalLink(oid, x, y, w, h, page, destX, destY, name));
        currentPage.addLinkID(oid);
    }

    public void addLocalLink(String destId, float x, float y, float w, float h, String name, String xpath) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; local link "+name+" removed.");
            return;
        }
        markDestination(destId);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<locallink dest_id=\""+destId+"\"/>");
        IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
        Annot link = new LocalLink(oid, destId, x, y, w, h, name);
        links.addLink(link);
        currentPage.addLinkID(oid);
        if (taggedPDF) {
            // In a tagged document this variant requires an xpath; addWebLink and placeMedia
            // instead skip tagging when xpath is null.
            if (xpath == null) throw new RuntimeException("XPath is empty");
            StructElem structElem = structelems.getStructureElement(xpath);
            if (structElem == null) return;
            addPDFObjectItem(oid, currentPage.getID(), structElem);
            outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
            link.setStructParent(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);
            outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(link.getStructParent(), structElem.getID());
        }
    }

    public void addPDFLink(float x, float y, float w, float h, int page, String file) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; PDF link "+file+" removed.");
            return;
        }
        if (PDFOutputStream.dump != null)
            PDFOutputStream.dump.println("<pdflink page=\""+page+"\" file=\""+file+"\"/>");
        IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
        Annot link = new PDFLink(oid, x, y, w, h, page, file);
        if (hasPDFA()) link.setAnnotProperties(4);   // print flag
        links.addLink(link);
        currentPage.addLinkID(oid);
    }

    public void addWebLink(float x, float y, float w, float h, String url, boolean newWindow, String xpath) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; external link "+url+" removed.");
            return;
        }
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<weblink url=\""+url+"\"/>");
        IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
        Annot link = new WebLink(oid, x, y, w, h, 0, url, newWindow);
        if (hasPDFA()) link.setAnnotProperties(4);   // print flag
        links.addLink(link);
        currentPage.addLinkID(oid);
        if (taggedPDF && xpath != null) {
            StructElem structElem = structelems.getStructureElement(xpath);
            if (structElem == null) return;
            addPDFObjectItem(oid, currentPage.getID(), structElem);
            outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
            link.setStructParent(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);
            outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(link.getStructParent(), structElem.getID());
        }
    }

    public void addTextAnnotation(float x, float y, float w, float h, String contents, String title, float[] color) {
        if (hasPDFX()) {
            errorHandler.warning("Annotations inside page area are not allowed in "+pdfxConformanceStatus+
                                 "; text annotation "+title+" removed.");
            return;
        }
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<textannotation txt=\""+contents+"\"/>");
        IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
        TextAnnot annot = new TextAnnot(oid, x, y, w, h);
        annot.title = title;
        annot.contents = contents;
        if (color != null && color.length == 3) {
            annot.border_red = color[0];
            annot.border_green = color[1];
            annot.border_blue = color[2];
        }
        links.addLink(annot);
        currentPage.addLinkID(oid);
    }

    public void addLocalBookmark(String label, int number, int parent, int page, float x, float y, boolean open) {
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<localbookmark label=\""+label+"\"/>");
        if (outputPDF.trailer.catalog.outlines == null)
            outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.outlines.addBookmark(new LocalBookmark(label, number, parent, page, x, y, open), outputPDF);
    }

    public void addLocalBookmark(String destId, String label, int number, int parent, boolean open) {
        markDestination(destId);
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<localbookmark label=\""+label+"\"/>");
        if (outputPDF.trailer.catalog.outlines == null)
            outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.outlines.addBookmark(new LocalBookmark(destId, label, number, parent, open), outputPDF);
    }

    public void addWebBookmark(String label, int number, int parent, String url, boolean open, boolean newWindow) {
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<webbookmark label=\""+label+"\"/>");
        if (outputPDF.trailer.catalog.outlines == null)
            outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.outlines.addBookmark(new ExternalBookmark(label, number, parent, url, open, newWindow), outputPDF);
    }

    public void addPDFBookmark(String label, int number, int parent, String file, boolean open, boolean newWindow) {
        if (PDFOutputStream.dump != null) PDFOutputStream.dump.println("<pdfbookmark label=\""+label+"\"/>");
        if (outputPDF.trailer.catalog.outlines == null)
            outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.outlines.addBookmark(new ExternalBookmark(label, number, parent, file, open, newWindow), outputPDF);
    }

    public void addNamedDestination(String name, float x, float y) {
        if (currentPage != null && currentPage.getID() != null) {
            // With unused destinations dropped, the destination is only stored: it is written at
            // endDocument if referenced. A second name replaces the first. Outside a page, only an
            // error is reported.
            if (dropUnusedDestinations)
                destStorage.put(name, new NamedDestRecord(currentPage.getID(), x, y));
            else
                addNamedDestination(name, x, y, currentPage.getID());
            return;
        }
        errorHandler.error("Named destination cannot be added, page is not initialized!");
    }

    public void addNamedDestination(String name, float x, float y, IndirectObject page) {
        if (outputPDF.trailer.catalog.names == null)
            outputPDF.trailer.catalog.names = new Names(new IndirectObject(outputPDF.lastObjectNumber++));
        if (outputPDF.trailer.catalog.names.dests == null)
            outputPDF.trailer.catalog.names.dests = new NameTree(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.names.dests.addName(name, page, x, y);
    }

    public void addJavaScript(String name, String script) {
        if (outputPDF.trailer.catalog.names == null)
            outputPDF.trailer.catalog.names = new Names(new IndirectObject(outputPDF.lastObjectNumber++));
        if (outputPDF.trailer.catalog.names.javascript == null)
            outputPDF.trailer.catalog.names.javascript = new NameTree(new IndirectObject(outputPDF.lastObjectNumber++));
        outputPDF.trailer.catalog.names.javascript.addName(name, script);
    }

    void markDestination(String name) {
        // This does nothing unless setDestinationTreatment(true) was called.
        if (!dropUnusedDestinations) return;
        usedDestinations.put(name, name);
    }

    public void addOutputIntent(String profile) {
        try {
            URLSpec url = new URLSpec(profile);
            InputStream stream = null;
            try {
                // The profile is opened only to prove that it can be read, and it is closed again
                // immediately.
                stream = url.openStream();   // checks that the profile can be read
            } finally {
                if (stream != null) stream.close();
            }
            IndirectObject oid = new IndirectObject(outputPDF.lastObjectNumber++);
            outputPDF.trailer.catalog.addOutputIntentID(oid);
            outputintents.addOutputIntent(new OutputIntent(oid, url, "/GTS_PDFX"));
            // For PDF/A, a second output intent with the PDF/A subtype refers to the same profile.
            // PDF/A must therefore be set before this call.
            if (hasPDFA()) {
                IndirectObject oidA = new IndirectObject(outputPDF.lastObjectNumber++);
                outputPDF.trailer.catalog.addOutputIntentID(oidA);
                outputintents.addOutputIntent(new OutputIntent(oidA, url, "/GTS_PDFA1"));
            }
        } catch (Exception e) {
            errorHandler.error("Invalid URL or non-existent file: "+profile+
                               "; setting ignored; PDF/X status reverted to 'none'.");
            // Any failure drops PDF/X status, but PDF/A status is kept.
            pdfxConformanceStatus = "none";
        }
    }

    // store pair (name, Image)
    Images images;

    String pdfVersion = DEFAULT_PDF_VERSION;                     // default PDF Version
    String pdfxConformanceStatus = DEFAULT_PDFX_CONFORMANCE_STATUS;            // default PDFX conformance status
    String pdfaConformanceStatus = DEFAULT_PDFA_CONFORMANCE_STATUS;            // default PDFA conformance status

    boolean taggedPDF;

    // store pair (name, Image)
    Media media;

    // store pair (name(string), Color space specification array)
    SpotColors spotColors;

    ExtGStates gStates; 
    Links links;

    OutputIntents outputintents;

    StructElements structelems;

    StructElem currentStructElem;

    Patterns patterns;

    Fonts fonts;

    Page firstPage,        // first page in documentContents. It is used for bookmarks and document level annotations.
         currentPage;      // current page
 
    // for AcroForms
    AcroField currentAcroField;             // current Acro Form
    Hashtable radioButtons;                 // radio button groups
    ByteArrayOutputStream acroBAOS;         // byte array output stream for duplicating
				    // of Acro Fields elements output
    Resources currentResources;

    PDFOutputStream outputPDF, out;

    /**
     * Initialization flag of PDF document.
     */
    boolean initializationFinished;

    String initialDestination=null, initialZoom=null;

    /**
     * Default PDF version
     */
    public static final String DEFAULT_PDF_VERSION = "1.4";      // default PDF Version

    /**
     * Default PDFX conformance status
     */
    public static final String DEFAULT_PDFX_CONFORMANCE_STATUS = "none";      // default PDFX conformance status

    /**
     * Default PDFA conformance status
     */
    public static final String DEFAULT_PDFA_CONFORMANCE_STATUS = "none";    // default PDFA conformance status

    /**
     * Set the name of destination.
     * @param URI_destination the name of destination.
     */
    public void setInitialDestination(String URI_destination) {
        this.initialDestination = URI_destination;
    }

    /**
     * Set the zoom of destination.
     * @param URI_zoom the zoom of destination.
     */
    public void setInitialZoom(String URI_zoom) {
        this.initialZoom = URI_zoom;
    }

    private String openActionJS=null;

    /**
     * Set the JavaScript to start when document opens.
     * @param script JavaScript.
     */
    public void setOpenActionJS(String script) {
        openActionJS=script;
    }

	  /**
     * Names of the document level additional actions.
     */
	  public static final String[] DocumentAdditionalAcrionNames = {"js-willclose", "js-willsave", "js-didsave",
                                                                  "js-willprint", "js-didprint"};

	  /**
     * Set the JavaScript for a document level additional action.
     * @param actionName additional action name.
     * @param script JavaScript.
     */
	  public void setDocumentAdditionalAction(String actionName, String script) {
      try { outputPDF.trailer.catalog.setAdditionalAction(actionName,script); }
      catch(PDFException e) {
        errorHandler.warning(e.getMessage()+"; parameter ignored");
      }
    }

    /**
     * Set the viewMode attribute.
     * @param viewMode the viewMode attribute.
     */
    public void setViewMode(String viewMode) {
      try { outputPDF.trailer.catalog.setViewMode(viewMode); }
      catch(PDFException e) {
        errorHandler.warning(e.getMessage()+"; parameter ignored");
      }
    }

    /**
     * Set is it necessary to number pages logically or not.
     * @param logicalPageNumbering is page numbering needed.
     */
    public void setPageNumbering(boolean logicalPageNumbering) {
    	outputPDF.trailer.catalog.setPageNumbering(logicalPageNumbering); 
    }

    /**
     * Set the PageLayout attribute.
     * @param pageLayout the PageLayout attribute.
     */
    public void setPageLayout(String pageLayout) {
      try { outputPDF.trailer.catalog.setPageLayout(pageLayout); }
      catch(PDFException e) {
        errorHandler.warning(e.getMessage()+"; parameter ignored");
      }
    }

    /**
     * Set the ViewerSetting attribute.
     * @param viewerSetting the ViewerSetting attribute.
     */
    public void setViewerSetting(String viewerSetting) {
      try {  outputPDF.trailer.catalog.setViewerSetting(viewerSetting);}
      catch(PDFException e) {
        errorHandler.warning(e.getMessage()+"; parameter ignored");
      }
    }

    /**
     * Set the PDF version; an unparsable value is ignored, versions below 1.3 become 1.3.
     * @param pdfVersion the PDF version in the form major.minor.
     */
    public void setPDFVersion(String pdfVersion) {
       // With no dot, substring(0, -1) throws and the version stays unchanged. Parsed numbers are
       // written back in normal form, so "1.04" is stored as "1.4".
       int pformindex = pdfVersion.indexOf('.');
       int major;
       int minor;
       try{
         major = Integer.valueOf(pdfVersion.substring(0, pformindex)).intValue();
         minor = Integer.valueOf(pdfVersion.substring(pformindex+1)).intValue();
       } catch (Exception e){
          errorHandler.warning("Unrecognized PDF Version number: "+pdfVersion+"; reverted to default value: "+DEFAULT_PDF_VERSION+".");
          return;
       }

        // Only 1.x versions below 1.3 are raised. Other major versions are accepted.
        if (major == 1 && minor < 3) {
            errorHandler.warning("Unsupported PDF Version: "+pdfVersion+"; "+
								 "reverted to the lowest possible value: 1.3.");
            this.pdfVersion = "1.3";
            return;
        }
        this.pdfVersion = String.valueOf(major).concat(".").concat(String.valueOf(minor));
    }

    public int getPDFVersion_major() {
       // The stored version always has the form major.minor, so the parse here does not fail.
       int pformindex = pdfVersion.indexOf('.');
       return (Integer.valueOf(pdfVersion.substring(0, pformindex))).intValue();
    }

    public int getPDFVersion_minor() {
       int pformindex = pdfVersion.indexOf('.');
       return (Integer.valueOf(pdfVersion.substring(pformindex+1))).intValue();
    }

    /**
     * Set the PDF/X conformance status
     * @param status the PDF/X conformance status
     */
    public void setPDFXConformanceStatus(String status ) {
        // Input names are lower-case keys, while the stored values are the display names that
        // hasPDFX compares.
        if (("pdf-x-1a").equals(status)) pdfxConformanceStatus = "PDF/X-1a";
        else if (("pdf-x-3").equals(status)) pdfxConformanceStatus = "PDF/X-3";
        else if (("none").equals(status)) pdfxConformanceStatus = "none";
        else {
            pdfxConformanceStatus = DEFAULT_PDFX_CONFORMANCE_STATUS;
            errorHandler.warning("Unsupported PDF/X version: "+status+"; "+
								 "reverted to default PDF/X status: "+DEFAULT_PDFX_CONFORMANCE_STATUS+".");
        }
    }

    public String getPDFXConformanceStatus() {
        return pdfxConformanceStatus;
    }

    public boolean hasPDFX() {
        if (("PDF/X-1a").equals(pdfxConformanceStatus) || ("PDF/X-3").equals(pdfxConformanceStatus))  return true;
        else return false;
    }

    /**
     * Set the PDF/A conformance status
     * @param status the PDF/A conformance status
     */
    public void setPDFAConformanceStatus(String status ) {
        // The same scheme applies as for PDF/X, and hasPDFA compares the display names.
        if (("pdf-a-1a").equals(status)) pdfaConformanceStatus = "PDF/A-1a";
        else if (("pdf-a-1b").equals(status)) pdfaConformanceStatus = "PDF/A-1b";
        else if (("none").equals(status)) pdfaConformanceStatus = "none";
        else {
            pdfaConformanceStatus = DEFAULT_PDFA_CONFORMANCE_STATUS;
            errorHandler.warning("Unsupported PDF/A version: "+status+"; "+
								 "reverted to default PDF/A status: "+DEFAULT_PDFA_CONFORMANCE_STATUS+".");
        }
    }
		
    public String getPDFAConformanceStatus() {
        return pdfaConformanceStatus;
    }

    public boolean hasPDFA() {
        if (("PDF/A-1a").equals(pdfaConformanceStatus) || ("PDF/A-1b").equals(pdfaConformanceStatus)) return true;
        else return false;
    }

    /**
     * Set Tagged PDF
     * @param taggedPDF
     */
    public void setTaggedPDF(boolean taggedPDF) {
        this.taggedPDF = taggedPDF;
        if (taggedPDF) {
            // Tagged PDF raises the version to 1.4. Each call with true creates a new structure
            // tree root and makes it current.
            if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
                errorHandler.warning("PDF version "+pdfVersion+" does not support Tagged PDF; PDF 1.4 will be generated.");
                pdfVersion = "1.4";
            }
            outputPDF.trailer.catalog.structTreeRoot =
              new StructTreeRoot(new IndirectObject(outputPDF.lastObjectNumber++));
            currentStructElem = outputPDF.trailer.catalog.structTreeRoot;
        }
    }

	  /**
     * Set the natural language for the document to the specified value.
     * @param lang natural language.
     */
    public void setLanguage(String lang) {
   	  outputPDF.trailer.catalog.setLanguage(lang);
    }

    /**
     * Hashtable that stores global boundaries of PDF document.
     * Key is a string value, object is an Object.
     */
    private final Hashtable pageboundaries = new Hashtable();

    /**
     * Hashtable that stores boundaries of the current page, or the global ones outside a page.
     * Key is a string value, object is an Object.
     */
    private Hashtable currentPageBoundaries = null;

    /**
     * Set boundary entry of the document or of the current page.
     * @param key key, 'BLEED'...
     * @param attValue value.
     */
    public void setPageBoundaryEntry(String key, Object attValue) {
        currentPageBoundaries.put(key,attValue);
    }

    /**
     * List that stores global printer marks for PDF document.
     */
    private final List printermarks = new List();

    /**
     * List that stores printer marks of the current page, or the global ones outside a page.
     */
    private List currentPrinterMarks = null;

    /**
     * Set printer mark entry of the document or of the current page.
     * @param filename the file name that contains svg image
     */
    public void setPrinterMarkEntry(String filename) {
       currentPrinterMarks.append(filename);
    }

    /**
     * Named destinations kept until the end of the document, and the names that were referenced.
     */
    private Hashtable destStorage = null;
    private Hashtable usedDestinations = null;

    /**
     * Start placing marked-content tag.
     * A marked-content tag  is a BDC operator.
     * @param tag the string representing a value of the  structure type associated with the current marked-content sequence.
     */
    public void startMarkedContent(String tag) {

        // startMarkedContent, startArtifactMarkedContent and endMarkedContent keep at most one
        // sequence open: a new one always closes the previous one first, so sequences never nest.
        // A text object that is still open raises an exception, because text objects and marked
        // content must nest properly.
        if (!taggedPDF) return;  // ignore all calls if the feature is turned off

        if (currentPage != null) {
            if (printMarkedContent) endMarkedContent();
            if (!printMarkedContent) {
                if (out.printText) throw new RuntimeException("Text operator isn't closed while opening '"+tag+"' marked-content");
                printMarkedContent = true;
                // The MCID is recorded in two places: in the parent tree under the page's
                // StructParents key, and as a child of the current structure element. A content
                // item is only found from the tree if both are present.
                int structParents = currentPage.getStructParents();
                IndirectObject oid = currentStructElem.getID();
                outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(structParents, oid);
                currentPage.setMarkedContentID();
                addMarkedContentItem(currentPage.getMarkedContentID(), currentPage.getID());
                out.println("/"+tag+" <</MCID "+currentPage.getMarkedContentID()+">>");
                out.println("BDC");
            }
        } else if (currentResources == null) throw new RuntimeException("Marked-content sequence is within invalid content stream.");
    }

    public void startArtifactMarkedContent(String type){
       if (!taggedPDF) return;  // ignore all calls if the feature is turned off

       if (currentPage != null) {
            if (printMarkedContent) endMarkedContent();
            if (!printMarkedContent) {
                if (out.printText) throw new RuntimeException("Text operator isn't closed while opening '"+type+"' marked-content");
                printMarkedContent = true;
                // An artifact gets no MCID and no parent-tree entry, so it stays outside the
                // structure tree.
                out.println("/Artifact <</Type /"+type+">>");
                out.println("BDC");
            }
        }
    }

    public void endArtifactMarkedContent(){
       endMarkedContent();
    }

    /**
     * End marked-content tag.
     */
    public void endMarkedContent() {
        if (!taggedPDF) return;  // ignore all calls if the feature is turned off

        if (printMarkedContent) {
            // The font is reset and the text object ended before EMC, so the next text opens a new
            // text object inside the next sequence and writes Tf there again.
            resetFont();
            out.endText();
            printMarkedContent = false;
            out.println("EMC");
        }
    }

    /**
     * Start structured element tag.
     * A element tag is a structure element.
     * @param type String representing a value of /S key in a element dictionary.
     * @param parentPageIndex the number of the page the element begins on; children keep the order they are made in, whatever it is.
     * @param id the string identifying the element
     */
    public void addStructElemItem(String type, int parentPageIndex, String id) {

        if (!taggedPDF) return;  // ignore all calls if the feature is turned off

        StructElem structElem = structelems.getStructureElement(id);

        // An id that is already known makes its element current again instead of creating a second
        // element.
        if (structElem != null) { // renew
            currentStructElem = structElem;
            return;
           }

        // find parent
        structElem = structelems.getParentStructureElement(id);
        if (structElem != null) currentStructElem = structElem;

        // add StructElem item
        structElem=new StructElem(new IndirectObject(outputPDF.lastObjectNumber++), type, currentStructElem);
        currentStructElem.addStructElemChild(structElem);
        currentStructElem = structElem;
        // New elements become current, so following marked content belongs to them until
        // closeStructElemItem.
        addRoleMap(StructElem.makeCaption(structElem.getElemName()));

        // add ID item
        structelems.addStructureElement(id,structElem);
    }

    /**
     * Add (child) pdf object item.
     * @param item the IndirectObject representing an annotation dictionary.
     * @param parentPage the IndirectObject representing a page dictionary to which this object dictionary belongs.
     * @param structElem the StructElem representing a structure element Dictionary.
     */
    public void addPDFObjectItem(IndirectObject item, IndirectObject parentPage, StructElem structElem) {
        if (!taggedPDF) return;
        structElem.addPDFObjectChild(item, parentPage);
    }

    /**
     * Add (child) marked content item.
     * @param mid Marked Content ID
     * @param parentPage the page that holds the marked content.
     */
    public void addMarkedContentItem(int mid, IndirectObject parentPage) {
        if (!taggedPDF) return;
        currentStructElem.addMarkedContentChild(mid, parentPage);
    }

    /**
     * Close structured element tag.
     */
    public void closeStructElemItem() {
        if (!taggedPDF) return;  // ignore all calls if the feature is turned off
        // Marked content still open is ended before the element closes, so its MCID stays with
        // this element.
        endMarkedContent();  // implicit end content tag
        currentStructElem = currentStructElem.closeStructElem();
    }

    /**
     * Sets optional key/value pairs for the element dictionaries.
     * @param key the string representing a optional key name.
     * @param attValue the string representing a optional key value.
     */
    public void setStructOptionalKey(String key, String attValue) {
        if (!taggedPDF) return;  // ignore all calls if the feature is turned off
        currentStructElem.setOptionalKey(key, attValue);
    }

    /**
     * Adds items to the RoleMap dictionary.
     * @param type a string representing the structure type.
     */
    public void addRoleMap(String type) {
        if (useCustomStructureTypes) {
            if (StructElem.structTypes.containsKey(type)) {
                outputPDF.trailer.catalog.structTreeRoot.roleMap.put(type, StructElem.structTypes.get(type));
            }
        }
    }

    private AppearanceStream setAppearanceStream(float[] rect, String AS, boolean selected) {
        AppearanceStream apStream = new AppearanceStream(new IndirectObject(outputPDF.lastObjectNumber++), rect, this);
        apStream.initiallySelected = selected;
        apStream.formResources = new Resources(new IndirectObject(outputPDF.lastObjectNumber++));
        apStream.streamName = AS;
        currentResources = apStream.formResources;
        try{
            // The field drawing buffered so far starts each appearance stream. Drawing then
            // continues in the appearance stream's own content stream.
            acroBAOS.writeTo(apStream.contentStream);  // copy the buffered field code into the appearance stream
           } catch(IOException e){}
        out = apStream.contentStream;
        return apStream;
    }

    private void addAppearanceStream(String caption, boolean selected) {
        String name;
        if (0 == currentAcroField.appearanceStreams.length()) {
            name = currentAcroField.getName();
            currentAcroField.caption = caption;
        } else {
            // A field has at most two appearance streams: one named after the field and one named
            // "Off".
            if (1 != currentAcroField.appearanceStreams.length())
                throw new PDFException("Acro Form '"+currentAcroField.getName()+"' has invalid appearance stream");
            name = "Off";
        }
        currentAcroField.appearanceStreams.append(setAppearanceStream(currentAcroField.rect, name, selected));
    }

    private void addAcroField(AcroField acroField) {
        outputPDF.trailer.catalog.addAcroField(acroField);
        currentPage.addAcroField(acroField);
    }

    /**
     * Construct guard acrofield.
     * @param name the full field name entry.
     * @param rect coordinates of a field's widget annotation on the page.
     * @param readonly
     * @param required
     * @param noexport
     * @param fieldNo field number.
     */
    public void addAcroField(String name, float[] rect, boolean readonly, boolean required, boolean noexport, boolean hidden, int fieldNo, boolean printable, String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9) {

      // A null rectangle becomes an empty one at the origin.
      if (rect == null) rect = new float[]{0f, 0f, 0f, 0f};

               // The field rectangle is mapped to page coordinates with the tracked matrix.
               double tp1[] = GraphicObject.transformPoint (out.matrix, rect[0], rect[1]);
               double tp2[] = GraphicObject.transformPoint (out.matrix, rect[2], rect[3]);
               float new_form_pos[]={(float)tp1[0], (float)tp1[1], (float)tp2[0], (float)tp2[1]};

      // This placeholder field collects the flags and actions, and the addAcroField... methods
      // that follow copy them into the real field.
      currentAcroField = new AcroField.Fake(name, new IndirectObject(outputPDF.lastObjectNumber++),new_form_pos[0],new_form_pos[1],new_form_pos[2],new_form_pos[3]); 
								// new_form_pos - is a field annotation rectangle
      if(readonly)
        currentAcroField.setProperties(1);
      if(required)
        currentAcroField.setProperties(2);
      if(noexport)
        currentAcroField.setProperties(4);

      if(printable)
        currentAcroField.setAnnotProperties(4);   // print flag
				     
      if(hidden)
        currentAcroField.setAnnotProperties(2);   // hidden flag

		if(fieldNo>0)
                currentAcroField.setFieldNo(fieldNo);
      
      if(a0!=null)
             currentAcroField.setAdditionalAction((short)0, a0);
      if(a1!=null)
             currentAcroField.setAdditionalAction((short)1, a1);
      if(a2!=null)
             currentAcroField.setAdditionalAction((short)2, a2);
      if(a3!=null)
             currentAcroField.setAdditionalAction((short)3, a3);
      if(a4!=null)
             currentAcroField.setAdditionalAction((short)4, a4);
      if(a5!=null)
             currentAcroField.setAdditionalAction((short)5, a5);
      if(a6!=null)
             currentAcroField.setAdditionalAction((short)6, a6);
      if(a7!=null)
             currentAcroField.setAdditionalAction((short)7, a7);
      if(a8!=null)
             currentAcroField.setAdditionalAction((short)8, a8);
      if(a9!=null)
             currentAcroField.setAdditionalAction((short)9, a9);

      // field content is buffered so it can be copied into the appearance streams
      try{
          // The buffer is shared by all fields and is reset in endAcroField. Drawing goes there
          // until endAcroField, so it can be copied into each appearance stream.
          if(acroBAOS==null) acroBAOS = new ByteArrayOutputStream(128);
        out = new PDFOutputStream(acroBAOS, this);
      } catch (IOException e) {
      }
    }

    /**
     * Construct text acrofield.
     * @param value the value of the field.
     * @param multiline
     * @param password
     * @param maxLength maximum length of characters.
     */
    public void addAcroFieldText(String value, boolean multiline, boolean password, int maxLength){

      // The placeholder is registered in the catalog and on the page before the text field is
      // built from it.
      addAcroField(currentAcroField); // currentAcroField is a guard

      AcroField.Text text = new AcroField.Text(currentAcroField, value, maxLength);
      text.setAnnotProperties(currentAcroField.getAnnotProperties());
      text.setProperties(currentAcroField.getProperties());

      // 4096 is the multiline flag and 8192 the password flag. processText checks 0x2000 (which
      // equals 8192) to mask the value.
      if (multiline) text.setProperties(4096);

      if (password) text.setProperties(8192);

      currentAcroField = text;
      links.addLink(text);
    }

    /**
     * Construct checkbox acrofield.
     */
    public void addAcroFieldCheckbox(){

      addAcroField(currentAcroField); // currentAcroField is a guard

      AcroField.Button.Checkbox checkbox = new AcroField.Button.Checkbox(currentAcroField);
      checkbox.setAnnotProperties(currentAcroField.getAnnotProperties());
      checkbox.setProperties(currentAcroField.getProperties());

      currentAcroField = checkbox;
      links.addLink(checkbox);
    }

    /**
     * Construct radio button acrofield within its group.
     * @param name the group name; the suffix "_NoToggleToOff" sets the NoToggleToOff flag.
     */
    public void addAcroFieldRadio(String name) {
     // Groups are keyed by the full name, suffix included. Only the first button of a group
     // creates it.
     AcroField.Button.RadioGroup parent = (AcroField.Button.RadioGroup)radioButtons.get(name);

     if (parent == null) {
         boolean noToggleToOff = name.endsWith("_NoToggleToOff");
         String trimName = name;
         // The suffix "_NoToggleToOff" is 14 characters long, and it is cut from the group's field
         // name.
         if (noToggleToOff) trimName = name.substring(0,name.length()-14);

         // the group takes over the guard's object id, the guard gets a new one
         IndirectObject groupID = currentAcroField.getID();
         currentAcroField.obj_id = new IndirectObject(outputPDF.lastObjectNumber++);
         parent = new AcroField.Button.RadioGroup(trimName,
                                             groupID,
                                             currentAcroField.rect[0],
                                             currentAcroField.rect[1],
                                             currentAcroField.rect[2],
                                             currentAcroField.rect[3]);

         parent.setAnnotProperties(currentAcroField.getAnnotProperties());
         parent.setProperties(currentAcroField.getProperties());

         // 32768 is the radio flag and 16384 the NoToggleToOff flag.
         parent.setProperties(32768);   // radio

         if (noToggleToOff) parent.setProperties(16384);   // no toggle to off

         radioButtons.put(name, parent);

         links.addLink(parent);

         outputPDF.trailer.catalog.addAcroField(parent);
        }

      parent.setAnnotProperties(currentAcroField.getAnnotProperties());
      parent.setProperties(currentAcroField.getProperties());

      // Each radio button is added to the page only; the group is registered in the catalog once,
      // when it is created.
      currentPage.addAcroField(currentAcroField);

      AcroField.Radio radio = new AcroField.Radio(currentAcroField, parent);
      radio.setAnnotProperties(currentAcroField.getAnnotProperties());

      parent.buttons.append(radio);
      currentAcroField = radio;
    }

    /**
     * Construct a Reset Form push button field.
     * @param name the full field name entry.
     * @param fieldRef the fields to reset.
     */
    public void  addAcroFieldResetButton(String name, List fieldRef) {
        addAcroField(currentAcroField);
        AcroField ResetForm =
            new AcroField.Button.Pushbutton.Reset(currentAcroField,fieldRef);
        ResetForm.setProperties(currentAcroField.getProperties());
        ResetForm.setProperties(65536);   // pushbutton
        currentAcroField = ResetForm;
        links.addLink(currentAcroField);
    }

    /**
     * Construct a Submit Form push button field.
     * @param name the full field name entry.
     * @param fieldRef the fields to submit.
     * @param FSAction the submit target.
     * @param SFormat the submit format.
     * @param SMethod the submit method.
     */
    public void  addAcroFieldSubmitButton(String name, List fieldRef, String FSAction, String SFormat, String SMethod) {
        addAcroField(currentAcroField);
        AcroField.Button.Pushbutton.Submit SubmitForm =
            new AcroField.Button.Pushbutton.Submit(currentAcroField,fieldRef, FSAction);
        SubmitForm.setProperties(currentAcroField.getProperties());
        SubmitForm.setProperties(65536);   // pushbutton
			
				// Without a format or method given, FDF and POST are used.
				Short fla = (Short)AcroField.submitActions.get(SFormat==null?"FDF":SFormat.toUpperCase());
				Short met = (Short)AcroField.submitActions.get(SMethod==null?"POST":SMethod.toUpperCase());
				
				switch(fla.shortValue()) {
				// The flags are 4 for ExportFormat, 32 for XFDF and 256 for SubmitPDF. XFDF and
				// PDF need version 1.4; below it, no format flag is set and a single warning is
				// given.
				case 1: SubmitForm.setSubmitActionFlags(4); 
					break;
				case 2: if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
										if (!unsupportedAcroFieldSubmitFormatXFDF) {
												errorHandler.warning("PDF version "+pdfVersion+" does not support 'XFDFD' "+
																						 "as a submit format for Acro Forms; please set PDF 1.4.");
												unsupportedAcroFieldSubmitFormatXFDF = true;
										}
								}
								else
										SubmitForm.setSubmitActionFlags(32); 
					break;
				case 3: if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
										if (!unsupportedAcroFieldSubmitFormatPDF) {
												errorHandler.warning("PDF version "+pdfVersion+" does not support 'PDF' "+
																						 "as a submit format for Acro Forms; please set PDF 1.4.");
												unsupportedAcroFieldSubmitFormatPDF = true;
										}
								}
								else
										SubmitForm.setSubmitActionFlags(256); 
					break;
				}
        switch(met.shortValue()) {
				// The GetMethod flag (8) is set only together with format code 1.
				case 1: if (fla.shortValue() == 1) SubmitForm.setSubmitActionFlags(8);
					break;
				}

        currentAcroField = SubmitForm;
        links.addLink(currentAcroField);
    }

    /**
     * Construct a choice field.
     * @param form_type the type of form field.
     * @param flag_multiselect true if multiselect flag available and false otherwise.
     * @param flag_edit set for combobox if true.
     */
    public void addAcroFieldChoice(short form_type, boolean flag_multiselect, boolean flag_edit) {

        addAcroField(currentAcroField);
				boolean ms=flag_multiselect;
				// Multiselect needs version 1.4. Below it, the property is dropped with a single
				// warning.
				if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
						if (!unsupportedAcroFieldMultiselect && flag_multiselect) {
								errorHandler.warning("PDF version "+pdfVersion+" does not support multi select "+
																		 " property for Interactive (Acro) Choice fields;"+
																		 " property ignored; please set PDF 1.4.");
								unsupportedAcroFieldMultiselect = true;
						}
						ms=false;
				}
		
        AcroField.Choice choice = new AcroField.Choice(currentAcroField, ms);
        choice.setProperties(currentAcroField.getProperties());
        // Form type 4 gets the combo flag 131072 and, when editable, 262144. 2097152 is the
        // multiselect flag.
        if(4==form_type){   // combo box
          choice.setProperties(131072);
          if(flag_edit) choice.setProperties(262144);
        }
        if(ms) choice.setProperties(2097152);
        choice.type = form_type;
        links.addLink(choice);
    		currentAcroField = choice;
    }

    /**
     * Construct an option of the field.
     * @param name export value or a label of the option.
     * @param check selection of the option.
     */
    public void addAcroFieldOption(String name, boolean check) {
        currentAcroField.addOption(name, check);
        // Fields whose properties have bit 2 set, and types 4 and 5, get no appearance stream per
        // option.
        if ((currentAcroField.getProperties()&2)==0
            && currentAcroField.type!=5
            && currentAcroField.type!=4)
            {
            // The first option's stream is named after the field and the second is named "Off". A
            // third option throws in addAppearanceStream.
            addAppearanceStream(name, check);
		        out.startMarkedText();
             save();
           }
    }

    public void endAcroFieldOption(){
        if((currentAcroField.getProperties()&2)==0
            && currentAcroField.type!=5
            && currentAcroField.type!=4){
          out.endText();
          restore();
          out.endMarkedText();
		    }
        try {
          // With out cleared, show stores the text as the field caption instead of writing it.
          if(currentAcroField.type==3||currentAcroField.type==2) {
              out = null;
              if(1==currentAcroField.appearanceStreams.length()) processText(currentAcroField.caption);
            }
        } catch (IOException e) {}
        }

    /**
     * Finish construction of the field and return to the page content stream.
     */
    public void endAcroField(){

        // out may be null after endAcroFieldOption.
        if(out!=null)
          out.endText();

        // Drawing returns to the page stream and page resources. A page must still be open.
        acroBAOS.reset();

	    out = outputPDF;

		currentResources = currentPage.resources;

        currentAcroField = null;

    }

    /**
     * Wraps the parsed SVG in an extra outer svg element with the given width and height, so the
     * mark is sized to the crop area. Every other event is forwarded unchanged.
     */
    class ImageSizeSetterHandler implements ContentHandler{
        private final ContentHandler parent;
	boolean firstElement = true;
        private final String width, height;

        ImageSizeSetterHandler(ContentHandler parent, String width, String height) {
            this.parent = parent;
            this.width = width;
            this.height = height;
        }
        public void startDocument() throws SAXException {
            parent.startDocument();

            AttributesImpl attrs = new AttributesImpl();
            String uri = "http://www.w3.org/2000/svg";
            parent.startPrefixMapping("svg", uri);
            attrs.addAttribute("", "width", "width", "CDATA", width);
            attrs.addAttribute("", "height", "height", "CDATA", height);
            parent.startElement(uri, "svg", "svg:svg", attrs);
        }
        public void endDocument() throws SAXException{
            String uri = "http://www.w3.org/2000/svg";
            parent.endElement(uri, "svg", "svg:svg");
            parent.endPrefixMapping("svg");
            parent.endDocument();
        }
        public void setDocumentLocator(Locator l) {
            parent.setDocumentLocator(l);
        }
        public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
                parent.startPrefixMapping(prefix, uri);
        }
        public void endPrefixMapping(String prefix) throws SAXException {
            parent.endPrefixMapping(prefix);
        }
        public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
            throws SAXException{
            parent.startElement(namespaceURI, localName, qualifiedName, atts);
        }
        public void endElement(String namespaceURI, String localName, String qualifiedName)
            throws SAXException {parent.endElement(namespaceURI, localName, qualifiedName);}

        public void characters(char ch[], int start, int length) throws SAXException {
            parent.characters(ch, start, length);
        }
        public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
            parent.ignorableWhitespace(ch, start, length);
        }
        public void processingInstruction(String target, String data) throws SAXException {
            parent.processingInstruction(target, data);
        }
        public void skippedEntity(String name) throws SAXException {parent.skippedEntity(name);}
    }

    /**
     * Text processor that writes the buffered text into the PDF content stream.
     */
    protected class PDFTextHandler extends TextHandler {

		PDFTextHandler(){
				super(PDFDocument.this.fontCatalog);
		}

    protected void flushTextBuffer() {           // may reset text position
        // Nothing is written when no text is pending, unless a font must be added anyway.
        if (itxt==0 && !forceAddFont) return;
        // The font is written lazily, just before the first text. One-byte fonts get the encoding
        // variant. A caption collected with out cleared is not written, nor is its font.
        if (!fontSpecified && PDFDocument.this.out != null) {
            if (isOneByteText(curFont.record)) {
                PDFDocument.this.setFont(curFont, PDFDocument.this.out.fontSize, fontEncoding);
            } else {
                PDFDocument.this.setFont(curFont, PDFDocument.this.out.fontSize);
            }
            fontSpecified = true;
        }
        String s = new String(txt,0,itxt);
        itxt=0;

        // The first flush after a position change writes a full text matrix; later flushes
        // continue with plain Tj.
        if(PDFDocument.this.newpos) {
            PDFDocument.this.showXY(s, PDFDocument.this.text_x, PDFDocument.this.text_y, PDFDocument.this.hscale);
            PDFDocument.this.newpos = false;
        } else {
            PDFDocument.this.show(s);
        }
    }

    protected boolean isOneByteText(FontRecord rec) {
        // Data types 1 and 3 are always one-byte, type 2 is one-byte only when not embedded, and
        // type 4 never is. Any other type throws.
        switch (rec.datatype) {
        case 1:
            return true;
        case 2:
            if (rec.embed) return false;
            return true;
        case 3:
            return true;
        case 4:
            return false;
        default:
            throw new RuntimeException("Invalid data type in font record");
        }
    }

    protected boolean isProcessAsUnicode(FontRecord record) {
	return false;
    }

    }

    /**
     * Holds a destination's page object and coordinates until endDocument.
     */
    class NamedDestRecord {
        IndirectObject page;
        float x;
        float y;

        NamedDestRecord(IndirectObject page, float x, float y) {
            this.page = page;
            this.x = x;
            this.y = y;
        }
    }

}
