package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

/**
 * Contains font objects that appear in PDF file.
 * 
 */
public class Fonts {
	
	
	// all three tables are keyed by "<fontName>+<subtype>"; fontsName maps the key to the PDF font name
	int fontsCount = -1;
	Hashtable fontsName = new Hashtable();
	Hashtable fontsOID = new Hashtable();
	Hashtable fontsDesc = new Hashtable(); 
	boolean enableFontsSubset = true;

	Fonts() {}

 /**
  * Enabling/disabling embedded fonts subsetting.
  */
	public void setEnableFontsSubset(boolean enableFontsSubset){
		this.enableFontsSubset = enableFontsSubset;
	}

 /**
  * Returning current status of embedded fonts subsetting enabling/disabling.
  * 
  * @return true if embedded fonts subsetting is enabled.
  */
	public boolean getEnableFontsSubset(){
		return this.enableFontsSubset;
	}

	void addFont(FontDescriptor fd, int subtype, IndirectObject oid){
		// The counter starts at -1, so the first font is named F0. It grows on every call, so
		// adding an existing font and subtype again replaces all three entries under a new, higher
		// name.
		fontsCount++;
		// Key example: font name ABC with subtype 2 gives "ABC+2".
		String fontname = fd.record.getMetric().fontName + "+" + subtype;
		fontsName.put(fontname,"F" + fontsCount);
		fontsOID.put(fontname,oid);
		fontsDesc.put(fontname, fd);
	}
	
 /**
  * Returning font name using in PDF page markup (like F0) that is assigned to the font 
  * that is addressed with given FontDescriptor and subtype parameters combination.
  *  
  * @param fd Font descriptor (see {@link com.ixrivia.fonts.FontDescriptor})
  * @param subtype A font's subtype. 
  * @return A string with PDF font name.
  */
	String getPDFFontName(FontDescriptor fd, int subtype){
		return (String)fontsName.get(fd.record.getMetric().fontName + "+" + subtype);
	}

	IndirectObject getFontOID(FontDescriptor fd, int subtype){
		return (IndirectObject)fontsOID.get(fd.record.getMetric().fontName + "+" + subtype);
	}

	void write(PDFOutputStream out){
		write(out, null);
	}

	void write(PDFOutputStream out, Hashtable hashtable){
	// sort keys so that fonts are written in name order
		Array sortBuff = new Array();
		
		// Insertion sort by String.compareTo: each key goes before the first stored key greater
		// than it. The order is textual, so "ABC+10" comes before "ABC+2".
		Enumeration en = fontsName.keys();
		int sb_count = 0;
		while(en.hasMoreElements()){
			int i=0;
			Object key = en.nextElement();
			int j;
			for (j = 0 ; j < sb_count; j++){
				 if(sortBuff.get(j).toString().compareTo(key.toString()) > 0)break;
			}
			for(i = sb_count; i > j; i--){
				sortBuff.put(i,sortBuff.get(i-1));
			}
			sortBuff.put(j,key);
			sb_count++;
		}
		for(int sb_i = 0 ; sb_i < sortBuff.length(); sb_i++){
			String fname = (String)sortBuff.get(sb_i);
			// The subtype is read after the last "+", so font names that themselves contain "+"
			// still parse.
			int subtype = new Integer(fname.substring(fname.lastIndexOf("+") + 1)).intValue();
			FontDescriptor fd = (FontDescriptor)fontsDesc.get(fname);
			// Datatypes 1 and 3 both go through T1Font and 4 through TTFont; a descriptor with any
			// other datatype writes nothing.
			if(fd.record.datatype == 1){
				T1Font type1font = new T1Font((IndirectObject)fontsOID.get(fname), fd, subtype);
				type1font.setEnableSubset(this.enableFontsSubset);
				type1font.write(out);
			}else if(fd.record.datatype == 2){
				if(fd.record.embed == false){
					OneByteTTFont onebytettf = new OneByteTTFont((IndirectObject)fontsOID.get(fname), fd, subtype);
					onebytettf.write(out);
					if(fd.hasUnmappedChars) {
						out.warning("Some characters from '" + fd.record.getMetric().fullName + "' font cannot be represented if the font is unembedded.");
						// Cleared so the warning is not repeated for the same descriptor under its
						// other subtypes.
						fd.hasUnmappedChars = false;
					}
				}else{
					TTFont twobytettf = new TTFont((IndirectObject)fontsOID.get(fname), fd, subtype);
					twobytettf.setEnableSubset(this.enableFontsSubset);
					twobytettf.write(out);
				}
			}else if(fd.record.datatype == 3){
				T1Font type3font = new T1Font((IndirectObject)fontsOID.get(fname), fd, subtype);
				type3font.setEnableSubset(this.enableFontsSubset);
				type3font.write(out);
			}else if(fd.record.datatype == 4){
				TTFont truetype = new TTFont((IndirectObject)fontsOID.get(fname), fd, subtype);
				truetype.setEnableSubset(this.enableFontsSubset);
				truetype.write(out);
			}
		}
	}

}
