/*
 * Builds the root of the structure tree together with its parent tree, the number tree that maps
 * each key back to the objects listed for it. Only nested elements may be added as children; the
 * other two add methods throw. Keys are allocated in order by addNextParentTreeNode and filled by
 * addParentTreeChild. writeBody then writes /K, /ParentTree and /ParentTreeNextKey, and /RoleMap
 * when custom types are on.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

public class StructTreeRoot extends StructElem {

	/**
	 * Next key to allocate; allocated keys run 0..parentTreeNextKey-1 with no gaps.
	 */
	int parentTreeNextKey;
	Hashtable parentTreeNodes;
	/**
	 * Written as /RoleMap entries from type to role, only when custom structure types are on.
	 */
	public Hashtable roleMap;
	/** The keys of the pages: their values are arrays indexed by MCID, however many they hold. */
	final java.util.BitSet pageKeys = new java.util.BitSet();

	StructTreeRoot(IndirectObject id) {
		super(id, null, null);
		parentTreeNextKey = 0;
		parentTreeNodes = new Hashtable();
		roleMap=new Hashtable();
	}
	
	String getType() {
		return "StructTreeRoot";
	}

	void addPDFObjectChild(IndirectObject obj, IndirectObject page) throws PDFIOException {
		throw new PDFIOException("Structure tree root cannot have PDF object as a direct child.");
	}

	void addMarkedContentChild(int mcid, IndirectObject page) throws PDFIOException {
		throw new PDFIOException("Structure tree root cannot have marked-content sequence as a direct child.");
	}

	void addNextParentTreeNode() {
		List node = new List();
		parentTreeNodes.put(new Integer(parentTreeNextKey), node);
		parentTreeNextKey++;
	}

	/**
	 * The node for pageSeqNum must have been allocated by addNextParentTreeNode first.
	 */
	void addParentTreeChild(int pageSeqNum, IndirectObject obj) {
		List node = (List)parentTreeNodes.get(new Integer(pageSeqNum));
		node.append(obj); 
	}
	
	void writeBody(PDFOutputStream out) {
		out.print("/K [");
		for (int i = 0; i < lastChild; i++) {
			// The cast holds because the add methods for the other child kinds throw on the root.
			PDFObject child = (StructElem)childElems.get(new Integer(i));
			if (child != null) {
				out.print(child.getID().toStringR());
				if (i < lastChild - 1)
					out.print(" ");
			}
		}
		out.println("]");
		out.println("/ParentTree <</Nums [");
		for (int i = 0; i < parentTreeNextKey; i++) {
			List node = (List)parentTreeNodes.get(new Integer(i));
			// Empty nodes are left out of /Nums. An annotation's single object is written bare, and
			// a page's objects are wrapped in an array.
			if(node.length() == 0)
			  continue;
			out.print(""+i+" ");
			// A key holding one object is written as that bare reference unless its pageKeys bit
			// is set. A page key with one object, or any key with two or more, gets brackets.
			boolean array = node.length() > 1 || pageKeys.get(i);
			if(array)
			  out.print("[");
			Enumeration en = node.elements();
			while(en.hasMoreElements()) {
				out.print(((IndirectObject)en.nextElement()).toStringR());
				if(en.hasMoreElements())
				  out.print(" ");
			}
			if(array)
			  out.print("]");
			out.println();
		}
		out.print("]");
		out.println(">>");
		// Counts every allocated key, including the empty ones left out of /Nums.
		out.println("/ParentTreeNextKey " + parentTreeNextKey);
		if(PDFDocument.useCustomStructureTypes){
			out.println("/RoleMap <<");
			Enumeration en = roleMap.keys();
			String type, role;
			while(en.hasMoreElements())
			{
				type = (String) en.nextElement();
				role = (String) roleMap.get(type);
				out.println("/"+type+" /"+role);
			}
			out.println(">>");
		}
	}


}
