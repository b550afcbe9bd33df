/*
 * Summarises a group of objects for a hint table: the number of objects and the sum of their
 * lengths, packed by getBytes as four fields through the four-byte helpers.
 */
package com.ixrivia.pdflib;

import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.util.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class GenericHintRecord extends AbstractHintRecord {
	public int firstID;
	public long firstLocation;
	public int numobjs; 
	public long lengthGroup;
	
	public GenericHintRecord(Hashtable hash, Hashtable lengths, PDFInstance pdfInstance) {
		this.numobjs = hash.size();
		int firstPageId = Integer.MAX_VALUE;
		lengthGroup = 0;
		
		for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			Integer objNum = (Integer) e.nextElement();
			if (firstPageId > pdfInstance.newID(objNum).intValue()) {
				firstPageId = pdfInstance.newID(objNum).intValue();
			}
			
			// Each key of hash needs an entry in lengths; for objects of 100 and 250 bytes
			// lengthGroup becomes 350.
			Long objLength = (Long) lengths.get(objNum);
			lengthGroup += objLength.longValue();
		}		
	}
	
	byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Field order is firstID, firstLocation, numobjs, lengthGroup.
		baos.write(int2FourBytes(firstID));
		baos.write(long2FourBytes(firstLocation));
		baos.write(int2FourBytes(numobjs));
		baos.write(long2FourBytes(lengthGroup));
		return baos.toByteArray();
	}
}
