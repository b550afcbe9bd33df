package com.ixrivia.fonts;

/**
 * The font text encoder that the output generators extend for their text: PDFDocument's text
 * handler and the PostScript generator's Text.
 */
public abstract class TextHandler extends FontTextEncoder {

	protected TextHandler(FontCatalog catalog) {
		super(catalog);
	}
}
