package com.ixrivia.fonts;

/**
 * The text encoder the output generators extend: FontTextEncoder with its constructor open to
 * subclasses in other packages.
 */
public abstract class U28 extends FontTextEncoder {

	protected U28(FontCatalog catalog) {
		super(catalog);
	}
}
