/*
 * Builds one node of a PDF logical structure tree and writes it as a StructElem dictionary.
 * Callers append children in document order through the three add methods and climb back up with
 * closeStructElem. A child is a nested StructElem, an object reference (OBJR) or a marked-content
 * reference (MCR). At output, writeBody lists every child in /K, writing the two reference kinds
 * inline and nested elements by reference; writeSubObjects then writes each nested element, so the
 * whole subtree follows its parent. The /S name comes from getStructureType, which maps names
 * through the two static tables.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.StringTokenizer;

/**
 * Node of the structure tree. Children are kept in childElems under Integer keys 0..lastChild-1,
 * in the order they were added.
 */
public class StructElem extends PDFObject {

	/**
	 * Standard PDF structure type names; getStructureType only checks whether a caption-form name
	 * is a key here and then returns that name itself.
	 */
	static final Hashtable standardStructTypes = new Hashtable();
	static
	{
		standardStructTypes.put("Document", "Document");
		standardStructTypes.put("Part", "Part");
		standardStructTypes.put("Art", "Art");
		standardStructTypes.put("Div", "Div");
		standardStructTypes.put("Sect", "Sect");
		standardStructTypes.put("BlockQuote", "BlockQuote");
		standardStructTypes.put("Caption", "Caption");
		standardStructTypes.put("TOC", "TOC");
		standardStructTypes.put("TOCI", "TOCI");
		standardStructTypes.put("Index", "Index");
		standardStructTypes.put("NonStruct", "NonStruct");
		standardStructTypes.put("Private", "Private");
		standardStructTypes.put("H", "H");
		standardStructTypes.put("P", "P");
		standardStructTypes.put("H1", "H1");
		standardStructTypes.put("H2", "H2");
		standardStructTypes.put("H3", "H3");
		standardStructTypes.put("H4", "H4");
		standardStructTypes.put("H5", "H5");
		standardStructTypes.put("H6", "H6");
		standardStructTypes.put("L", "L");
		standardStructTypes.put("LI", "LI");
		standardStructTypes.put("Lbl", "Lbl");
		standardStructTypes.put("LBody", "LBody");
		standardStructTypes.put("Table", "Table");
		standardStructTypes.put("TR", "TR");
		standardStructTypes.put("TH", "Lbl");
		standardStructTypes.put("TD", "LBody");
		standardStructTypes.put("Span", "Span");
		standardStructTypes.put("Quote", "Quote");
		standardStructTypes.put("Note", "Note");
		standardStructTypes.put("Reference", "Reference");
		standardStructTypes.put("BibEntry", "BibEntry");
		standardStructTypes.put("Code", "Code");
		standardStructTypes.put("Link", "Link");
		standardStructTypes.put("Figure", "Figure");
		standardStructTypes.put("Formula", "Formula");
		standardStructTypes.put("Form", "Form");
	}
	
	/**
	 * Caption-form names of layout objects, each mapped to the standard type written when custom
	 * types are off. A name in both tables, such as Table, is caught by the standard check first,
	 * so it is written as is whatever the flag.
	 */
	static final Hashtable structTypes = new Hashtable();
	static
	{
		structTypes.put("Root", "Document");
		structTypes.put("PageSequence", "Part");
		structTypes.put("Flow", "Sect");
		structTypes.put("StaticContent", "Sect");
		structTypes.put("BlockContainer", "Div");
		structTypes.put("Block", "P");
		structTypes.put("Wrapper", "Span");
		structTypes.put("Inline", "Span");
		structTypes.put("Leader", "Span");
		structTypes.put("PageNumber", "Quote");
		structTypes.put("PageNumberCitation", "Quote");
		structTypes.put("PageNumberCitationLast", "Quote");
		structTypes.put("ExternalGraphic", "Figure");
		structTypes.put("InstreamForeignObject", "Figure");
		structTypes.put("BasicLink", "Link");
		structTypes.put("Footnote", "Note");
		structTypes.put("FootnoteLabel", "Span");
		structTypes.put("FootnoteBody", "Sect");
		structTypes.put("ListBlock", "L");
		structTypes.put("ListItem", "LI");
		structTypes.put("ListItemLabel", "Lbl");
		structTypes.put("ListItemBody", "LBody");
		structTypes.put("Table", "Table");
		structTypes.put("TableRow", "TR");
		structTypes.put("HeaderTableCell", "TH");
		structTypes.put("BodyTableCell", "TD");
		structTypes.put("FooterTableCell", "TD");
		structTypes.put("TableHeader", "THead");
		structTypes.put("TableBody", "TBody");
		structTypes.put("TableFooter", "TFoot");
	}
	
	/** Structure type name as given when the element was created. */
	protected final String structType;
	/**
	 * Null only for the tree root, which overrides writeBody and so never reads it for /P.
	 */
	StructElem parentElem;
	/** Text alternative for this structure element. */
	String altDesc;
	/** Language identifier. */
	String language;
	Hashtable childElems;
	/**
	 * Next free key in childElems, and so also the number of children added so far.
	 */
	int lastChild;
	/**
	 * Counts the marked-content children only, not the other kinds.
	 */
	int markedContentsCount;
	
	/**
	 * Splits on hyphens and capitalises the first letter of each part, dropping the hyphens:
	 * "page-number-citation" gives "PageNumberCitation". The tokenizer skips empty parts from
	 * doubled hyphens, and an empty name gives an empty caption.
	 */
	public static final String makeCaption(String name) {
		String capt = new String();
		StringTokenizer tok = new StringTokenizer(name,"-");
		String tmp;
		
		while (tok.hasMoreTokens()) {
			tmp = tok.nextToken();
			capt += 
			tmp.substring(0,1).toUpperCase()
			+tmp.substring(1);
		}
		
		return capt;
	}
	
	/**
	 * A standard name is returned unchanged. A mapped name gives its caption form when
	 * useCustomStructureTypes is set (the RoleMap maps it), otherwise its standard type. Any other
	 * name gives "Private". For example, "list-item" gives "ListItem" with the flag set and "LI"
	 * without it.
	 */
	public static final String getStructureType(String type){
		// Both tables are matched on the caption form, so lower-case hyphenated names find their
		// entries.
		String ret = makeCaption(type);

	   if(standardStructTypes.containsKey(ret))
		  return ret;

	   if(structTypes.containsKey(ret)){
		 if(PDFDocument.useCustomStructureTypes)
		   return ret;
		 else
	       return (String) structTypes.get(ret);
	   }
	   return "Private";
	}

	StructElem(IndirectObject id, String structType, StructElem parentElem) {
		super(id);
		this.structType = structType;    
		this.parentElem = parentElem;
		childElems = new Hashtable();
		lastChild = 0;
		markedContentsCount = 0;
	}

	String getType() {
		return "StructElem";
	}

	public final String getElemName(){
		return structType;
	}
	
	/**
	 * Appended after all existing children: the elements are made in document order.
	 */
	void addStructElemChild(StructElem elem) {
		childElems.put(new Integer(lastChild), elem);
		lastChild++;
	}

	void addPDFObjectChild(IndirectObject obj, IndirectObject page) {
		PDFObjectElem pElem = new PDFObjectElem(obj, page);
		childElems.put(new Integer(lastChild), pElem);
		lastChild++;
	}

	/**
	 * Appended after all existing children; the marked content is counted too.
	 */
	void addMarkedContentChild(int mcid, IndirectObject page) {
		MarkedContentElem cElem = new MarkedContentElem(mcid, page);
		childElems.put(new Integer(lastChild), cElem);
		markedContentsCount++;
		lastChild++;
	}

	/**
	 * Returns the parent so the caller's current element moves one level up; an element made with
	 * a null parent gives null.
	 */
	StructElem closeStructElem() {
		return parentElem;
	}

	/**
	 * Null keys or values and keys other than Alt and Lang are ignored; a repeated key overwrites
	 * the earlier value.
	 */
	void setOptionalKey(String key, String value) {
		if (key == null)
			return;
		if (value == null)
			return;
		if (key.equals("Alt"))
			altDesc = new String(value);
		else if (key.equals("Lang"))
			language = new String(value);
	}

	void writeBody(PDFOutputStream out) {
		// /S holds the mapped type and /P the parent's reference, so a nested element needs a
		// non-null parent here.
		out.println("/S /" + getStructureType(structType));
		out.println("/P " + parentElem.getID().toStringR());
		out.print("/K [");
		// Children are read by key 0..lastChild-1, so /K keeps the order they were added in.
		// Nested elements are written as references and the other kinds as inline dictionaries;
		// any other kind stops output with an exception.
		for (int i = 0; i < lastChild; i++) {
			Object child = childElems.get(new Integer(i));
			if (child != null) {
				if (child instanceof StructElem)
					out.print(((StructElem)child).getID().toStringR());
				else if (child instanceof PDFObjectElem)
					((PDFObjectElem)child).writePDFObject(out);
				else if (child instanceof MarkedContentElem)
					((MarkedContentElem)child).writeMarkedContent(out);
				else
					throw new PDFIOException("Structure element contains content item of unknown type");
				// A space follows every child except the last index, so entries are separated with
				// no trailing space.
				if (i < lastChild - 1)
					out.print(" ");
			}
		}
		out.println("]");
		if (altDesc != null) {
			out.print("/Alt ");
			out.print_annotation(altDesc);
			out.println();
		}
		if (language != null) {
			out.print("/Lang ");
			out.print_annotation(language);
			out.println();
		}
	}

	/**
	 * Only nested StructElem children are objects of their own. Each write here recurses into that
	 * child's children, so the subtree is emitted depth-first after this element.
	 */
	void writeSubObjects(PDFOutputStream out) {
		for (int i = 0; i < lastChild; i++) {
			Object o = childElems.get(new Integer(i));
			if (o != null && o instanceof StructElem) {
				StructElem child = (StructElem)o;
				child.write(out);
			}
		}
	}

	protected class PDFObjectElem  {

		IndirectObject page;
		IndirectObject obj;

		PDFObjectElem(IndirectObject obj, IndirectObject page) {
			this.page = page;
			this.obj = obj;
		}

		/**
		 * Inline object-reference dictionary naming the object and the page it appears on.
		 */
		void writePDFObject(PDFOutputStream out) {
			out.print("<<");
			out.print("/Type /OBJR ");
			out.print("/Pg " + page.toStringR() + " ");
			out.print("/Obj " + obj.toStringR());
			out.print(">>");
		}

	}

	protected class MarkedContentElem  {

		int mcid;
		IndirectObject page;

		MarkedContentElem(int mcid, IndirectObject page) {
			this.mcid = mcid;
			this.page = page;
		}

		/**
		 * Inline marked-content reference naming the page whose content holds the sequence with
		 * this MCID.
		 */
		void writeMarkedContent(PDFOutputStream out) {
			out.print("<<");
			out.print("/Type /MCR ");
			out.print("/Pg " + page.toStringR() + " ");
			out.print("/MCID " + mcid);
			out.print(">>");
		}

	}

}
