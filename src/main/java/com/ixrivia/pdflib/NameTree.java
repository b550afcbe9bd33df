/*
 * Maps names to page positions or to JavaScript and writes them as a PDF name tree. When any value
 * is a script, writeBody writes a flat list of scripts; otherwise it numbers and sorts the
 * destinations and writes the root as a leaf or as /Kids. writeSubObjects must follow it, writing
 * the Subtree nodes and then the destination objects from sortbuffer.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class NameTree extends PDFObject {

	/**
	 * Most entries in one leaf and most /Kids in one node.
	 */
	public static final int NODESIZE = 16;

	Hashtable names;
	/**
	 * Destinations in name order, indexed by each Subtree's range; writeBody sets it and
	 * writeSubObjects clears it.
	 */
	NamedDestination sortbuffer[];
	Subtree kids[];

	static class Target {

		IndirectObject page;
		float x, y;

		Target(IndirectObject page, float x, float y) {
			this.page = page;
			this.x = x;
			this.y = y;
		}
	}

	static class JavaScript
	{
		String script;

		JavaScript(String script)
		{
			this.script = script;
		}
		
		void print(PDFOutputStream out)
		{
			out.print("<</JS");
			out.printStringPDFEncoding(script);
			out.print("/S/JavaScript>>");
		}
	}	
	
	static class NamedDestination extends PDFObject {

		String name;
		Target target;

		NamedDestination(IndirectObject oid, String name, Target target) {
			super(oid);
			this.name = name;
			this.target = target;
		}

		void writeBody(PDFOutputStream out) {
			// Zoom 0 in an /XYZ destination keeps the viewer's current zoom.
			out.print("/D ["
					+ target.page.toStringR()
					+ " /XYZ "
					+ PDFOutputStream.pdf_float_coarse(target.x)
					+ " "
					+ PDFOutputStream.pdf_float_coarse(target.y)
					+ " 0]");
		}

		void writeSubObjects(PDFOutputStream out) {
		}
	}

	class Subtree extends PDFObject {

		int start = -1, end = -1;
		Subtree kids[] = null;

		Subtree(IndirectObject oid, int start, int end) {
			super(oid);
			this.start = start;
			this.end = end;
		}

		void writeBody(PDFOutputStream out) {
			out.print("/Limits [");
			out.print_annotation(sortbuffer[start].name);
			out.print(" ");
			out.print_annotation(sortbuffer[end].name);
			out.println("]");
			kids = enumerateKids(out, start, end);
		}

		void writeSubObjects(PDFOutputStream out) {
			if (kids != null) {
				for (int i = 0; i < kids.length; i++)
					kids[i].write(out);
				kids = null;
			}
		}
	}

	NameTree(IndirectObject oid) {
		super(oid);
		names = new Hashtable();
	}

	/**
	 * A repeated name keeps its first value.
	 */
	public void addName(String name, IndirectObject page, float x, float y) {
		if (!names.containsKey(name))
			names.put(name, new Target(page, x, y));
	}

	public void addName(String name, String script) {
		if (!names.containsKey(name))
			names.put(name, new JavaScript(script));
	}
	
		
	
	void writeBody(PDFOutputStream out) {

		// JavaScript names tree support: a table that holds scripts is one leaf of all its scripts,
		// sorted by name
		if(names.values().stream().anyMatch(JavaScript.class::isInstance)){
			// Only script entries are written here, so destinations stored beside scripts are left
			// out; TreeSet gives the keys in string order.
			out.print("/Names[");
			for (Object key : new java.util.TreeSet<Object>(names.keySet())) {
				Object val = names.get(key);
				if(val instanceof JavaScript){
					out.printStringPDFEncoding((String)key);
					((JavaScript)val).print(out);//print JS code
				}
			}
			out.print("]");
			return;
		}
		
		sortbuffer = new NamedDestination[names.size()];
		int i = 0;
		for (Enumeration en = names.keys(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			IndirectObject oid = new IndirectObject(out.lastObjectNumber++);
			Target target = (Target) names.get(name);
			sortbuffer[i++] = new NamedDestination(oid, name, target);
		}
		
		// Finds the greatest name to seed the sort; this path expects at least one name.
		String x = sortbuffer[0].name;
		for (i = 1; i < sortbuffer.length; i++) {
			String y = sortbuffer[i].name;
			if (x.compareTo(y) < 0)
				x = y;
		}		
		sortTargets(0, sortbuffer.length - 1, x);
		kids = enumerateKids(out, 0, sortbuffer.length - 1);
	}

	private Subtree[] enumerateKids(PDFOutputStream out, int start, int end) {
		if (end - start < NODESIZE) {
			out.println("/Names [");
			for (int i = start; i <= end; i++) {
				out.print_annotation(sortbuffer[i].name);
				out.println(" " + sortbuffer[i].getID().toStringR());
			}
			out.println("]");
			return null;
		} else {
			int k, groupSize = NODESIZE, cnt;

			// cnt is the group count, ceil(n/16), regrouped until it is at most 16: 40 entries
			// give 3 groups of 16 (0-15, 16-31, 32-39); 300 give 19, then 2 groups of 256 (0-255,
			// 256-299).
			for (cnt = (end - start + NODESIZE) / NODESIZE; cnt > NODESIZE; cnt = (cnt
					+ NODESIZE - 1)
					/ NODESIZE)
				groupSize *= NODESIZE;

			out.print("/Kids [");
			Subtree subtree[] = new Subtree[cnt];
			for (k = 0; k < cnt; k++) {
				int stop = start + groupSize - 1;

				if (stop > end)
					stop = end;
				subtree[k] = new Subtree(
						new IndirectObject(out.lastObjectNumber++), start, stop);
				start += groupSize;
				out.print(" " + subtree[k].getID().toStringR());
			}
			out.println("]");

			return subtree;
		}
	}

	void writeSubObjects(PDFOutputStream out) {
		// JavaScript names tree support: writeBody wrote the scripts and sorted no destinations
		if(sortbuffer == null){
			return;
		}
		
		// Each Subtree writes its own children after its body, so nodes go out depth-first.
		if (kids != null) {
			for (int i = 0; i < kids.length; i++)
				kids[i].write(out);
			kids = null;
		}
		for (int i = 0; i < sortbuffer.length; i++)
			sortbuffer[i].write(out);
		sortbuffer = null;
	}

	/**
	 * A quicksort that relies on sep being the greatest name in the range: the pivot x is the
	 * first name unlike sep, so it is smaller, and both scans stop inside the range.
	 */
	private void sortTargets(int start, int end, String sep) {

		if (start >= end)
			return;

		if (start == end - 1) {
			String x = sortbuffer[start].name;
			String y = sortbuffer[end].name;

			if (x.compareTo(y) > 0) {
				NamedDestination tmp = sortbuffer[start];
				sortbuffer[start] = sortbuffer[end];
				sortbuffer[end] = tmp;
			}
			return;
		}
		// Split items with "sep".
		//
		// a[start ... i-1] <= sep,
		// a[end ... j+1] > sep
		//
		int i, j;
		String x = null;
		for (i = start; i <= end; i++) {
			x = sortbuffer[i].name;
			if (!x.equals(sep))
				break;
		}
		if (i > end) {
			// No items to be split
			//
			return;
		} else
			x = sortbuffer[i].name;

		// For c, a, b with sep c, x is a; c and a swap to give a, c, b, and the call for 1..2
		// swaps its two names to give a, b, c.
		i = start;
		j = end;
		while (true) {
			while (sortbuffer[i].name.compareTo(x) <= 0)
				i++;
			while (sortbuffer[j].name.compareTo(x) > 0)
				j--;

			// Now the inequalities
			//
			// a[start ... i-1] <= x,
			// a[end ... j+1] > x,
			//
			// hold.
			//
			if (i >= j)
				break;
			else {
				NamedDestination tmp = sortbuffer[i];
				sortbuffer[i] = sortbuffer[j];
				sortbuffer[j] = tmp;
			}
			i++;
			j--;
		}

		// Both halves keep the rule: x is the greatest name on the left and sep the greatest on
		// the right.
		sortTargets(start, j, x);
		sortTargets(i, end, sep);
	}
}
