package com.ixrivia.pdflib.parser;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Array;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import junit.framework.TestCase;

/**
 * an instance of PDF image to be included into the PDF stream
 */
public class PDFInstance extends Image implements Cloneable {

	/** Lexer to read tokens from the image */
	Lexer input = null;

	/** Cross-reference table */
	public XRefTable xRefTable = null;
	
	/** Number of the object of the document (source image) root */
	int root_obj = 0;

	/** Number of the object of the document pages tree root */
	int pages_obj = 0;

	/** The number of pages */
	public int countPages = 0;

	/** The renumber option */
	public boolean renumber = true;

	/** The PDF image page rotation angle */
	public int angle = 0;

	/** Flag to indicate that the page content is LZW-compressed */
	private boolean isLZW = false;
    
	/** Hashtable where number of a page is a key and number of an object (representing the page in PDF) is the value */
	Hashtable pagestoobj = new Hashtable();

	/** Hashtable for graph to parent from the tree */
	Hashtable pagesparent = new Hashtable();

	/** Hashtable for renumbering (number of object from the source image is key and number in the destination image is value) */
	public Hashtable converObjects = new Hashtable();

	/** Numbers (as Strings) of the source objects referenced by what was written and not yet copied into the output document */
	public List pendingObjects = new List();

	/** The container for fonts that is used in the last parsed page */
	Hashtable lastPageFonts = new Hashtable();

	/** The container for images that is used in the last parsed page */
	Hashtable lastPageImages = new Hashtable();

	public PDFInstance() {
		mimetype = "application/pdf";
	}

	public void parse()
			throws IOException, ImageFormatException {
		try {
			
			parse(openSeekableImageStream());

		} finally {
			close();
		}
	}

	///////////////////////////
	// 		parsing			 //
	///////////////////////////

	public void parse(SeekableInput in)
			throws IOException, ImageFormatException {
        
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<parsepdf>");
		}
		
		open(in);

		init();
		
		{
			Rectangle rect = getMediaBox();
			if ((angle != 0) && (angle != 180)) {
				width = rect.getHeight();
				height = rect.getWidth();	
 
			}
			else {
				width = rect.getWidth();
				height = rect.getHeight();
			}
		 }
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("</parsepdf>");
		}
	}

	/**
	 * initialization: finding root
	 */
	private void init() throws IOException, ImageFormatException {
		
		checkHeader ();
		xRefTable = new XRefTable(input.raf);
	
		readRoot(xRefTable.getRoot());

		//go through pages in order to fill pagestoobj
		readPages(pages_obj, -1);
	}

	private void checkHeader() throws IOException, ImageFormatException {

		// seek to the beginning of the stream
		input.seek(0);
		byte[] header = new byte[6];

		input.raf.readFully (header);

		// test that the document header is appropriate
		if (!(header[0] == '%' && header[1] == 'P' && header[2] == 'D'
				&& header[3] == 'F' && header[4] == '-' && header[5] == '1'))
			throw new ImageFormatException("Wrong PDF file header");
	}

	///////////////////
	// read root		//
	///////////////////

	public void readRoot(int obj_num)
		throws IOException, ImageFormatException {
			
		PDFDictionary root = getDictionary(getObject(obj_num));

		//read pages_obj from root
		if (root.dict.containsKey("/Pages")
			&& (pages_obj == 0)) {
			pages_obj =
				ParseUtils.getIntFromIndirectObject(
					(PDFElement) root.dict.get("/Pages"));
		}
	}

	/////////////////////////////
	// read pages from the tree		//
	////////////////////////////

	/**
	 * read pages from the tree
	 * 
	 * @param obj_num
	 * 		number of the object - tree part
	 * @param parent_obj
	 * 		number of the object of the parent node, or -1 for the root (for --> pagesparent)
	 */
	public void readPages(int obj_num, int parent_obj)
		throws IOException, ImageFormatException {
	
		if (parent_obj != -1) {
			pagesparent.put(new Integer(obj_num), new Integer(parent_obj));
		}

		PDFDictionary kids = getDictionary(getObject(obj_num));

		if ("/Page".equals(kids.getType())) {
			pagestoobj.put(new Integer(countPages), new Integer(obj_num));
			countPages++;
		} else if (kids.dict.containsKey("/Kids")) {

			PDFArray array = (PDFArray) kids.dict.get("/Kids");

			int i, obj;

			for (i = 0; i < array.array.length(); i++) {

				obj = ParseUtils.getIntFromIndirectObject((PDFElement)(array.array.get(i)));

				readPages(obj, obj_num);
			}
		}
	}

	/////////////////////////////
	// read resources from a PDF page		//
	////////////////////////////
	public PDFDictionary getResources() throws IOException, ImageFormatException {
		return getResources(0);
	}

	/**
	 * get page resources
	 * 
	 * @param i
	 * 			page number
	 */
	public PDFDictionary getResources(int i)
		throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getResources page=\"" + i + "\"/>");
		}
		//read resources from a page dictionary
		int obj = ParseUtils.getIntFromHash(pagestoobj, i);
		return getResourcesByObject(obj, i);
	}

	public PDFDictionary getResourcesByObject(int page_obj, int i)
		throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getResources page_obj=\"" + page_obj + "\"/>");
		}

		//read resources from a page dictionary

		//an instance of PDF
		PDFElement obj = getObject(page_obj).objdata;

		PDFDictionary dict;

		if (obj instanceof PDFDictionary) {
			dict = (PDFDictionary) obj;
		} else {
			throw new ImageFormatException(
				"Broken page "
					+ i
					+ "(object "
					+ ParseUtils.getIntFromHash(pagestoobj, i)
					+ ")");
		}

		PDFDictionary res = null;

		if (dict.dict.containsKey("/Resources")) {
			res =
				(PDFDictionary) readTillUnIndirectObject(
					(PDFElement) dict.dict.get("/Resources"));

		} else if (pagesparent.get(new Integer(page_obj)) != null) {
			// inherited attribute
			return getResourcesByObject(
				ParseUtils.getIntFromHash(pagesparent, page_obj),
				i);

		} else {
			res = new PDFDictionary();
		}
		return res;
	}

	public Rectangle getMediaBox() throws IOException, ImageFormatException {
		return getMediaBox(0);
	}

	/**
	 * get page MediaBox
	 * 
	 * @param i
	 * 			page number
	 */
	public Rectangle getMediaBox(int i)
		throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getMediaBox page=\"" + i + "\"/>");
		}
		//read MediaBox from a page dictionary
		int obj = ParseUtils.getIntFromHash(pagestoobj, i);
		return getMediaBoxByObject(obj, i);
	}

	public Rectangle getMediaBoxByObject(int page_obj, int i)
		throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getMediaBoxByObject page_obj=\"" + page_obj + "\"/>");
		}
		//read MediaBox from a page dictionary

		//an instance of PDF
		PDFElement obj = getObject(page_obj).objdata;

		PDFDictionary dict;

		if (obj instanceof PDFDictionary) {
			dict = (PDFDictionary) obj;
		} else {
			throw new ImageFormatException(
				"Broken page "
					+ i
					+ "(object "
					+ ParseUtils.getIntFromHash(pagestoobj, i)
					+ ")");
		}

		PDFArray res = null;
		// /Rotate is inherited: on the page, take its own or the nearest parent node's, else 0
		PDFDictionary rotDict = "/Page".equals(dict.getType()) ? dict : null;
		if (rotDict != null) angle = 0;
		for (int p = page_obj; rotDict != null && !rotDict.dict.containsKey("/Rotate") && pagesparent.get(new Integer(p)) != null;)
			rotDict = getDictionary(getObject(p = ParseUtils.getIntFromHash(pagesparent, p)));
		if (rotDict != null && rotDict.dict.containsKey("/Rotate")) {
			PDFElement rotateElement = (PDFElement) rotDict.dict.get("/Rotate");
			if (rotateElement instanceof PDFNumeric) {
				angle = new Integer(((PDFNumeric) rotateElement).value);
				angle = angle % 360;
				angle = 
					angle < 0 ?
						360 + angle :
						angle; 
				if (!( (angle == 0) || (angle == 90) 
				|| (angle == 180) || (angle == 270) )) {
					throw new ImageFormatException
						("Broken pdf file " + toDisplayString() 
							+ ". Wrong rotate paremeter for page " + i
							+ " (object " + ParseUtils.getIntFromHash(pagestoobj, i) + ").");	
				}	
			}
			else {
				throw new ImageFormatException
					("Broken pdf file " + toDisplayString() 
						+ ". Wrong rotate paremeter for page " + i
						+ " (object " + ParseUtils.getIntFromHash(pagestoobj, i) + ").");
			}
		} 

		if (dict.dict.containsKey("/CropBox")) {
			res =
				(PDFArray) readTillUnIndirectObject(
					(PDFElement) dict.dict.get("/CropBox"));
		} else if (dict.dict.containsKey("/MediaBox")) {
			res =
				(PDFArray) readTillUnIndirectObject(
					(PDFElement) dict.dict.get("/MediaBox"));
		} else if (dict.dict.containsKey("/ArtBox")) {
			res =
				(PDFArray) readTillUnIndirectObject(
					(PDFElement) dict.dict.get("/ArtBox"));
		} else if (pagesparent.get(new Integer(page_obj)) != null) {
			return getMediaBoxByObject(
				ParseUtils.getIntFromHash(pagesparent, page_obj),
				i);
		} else {
			throw new ImageFormatException
				("Broken pdf file " + toDisplayString() 
					+ ". None of /ArtBox, /CropBox, or /MediaBox for page " + i
					+ " (object " + ParseUtils.getIntFromHash(pagestoobj, i) + ") is found.");
		}

		return 
			new Rectangle(
				new Float(readTillUnIndirectObject((PDFElement) res.array.get(0)).toString()),
				new Float(readTillUnIndirectObject((PDFElement) res.array.get(1)).toString()),
				new Float(readTillUnIndirectObject((PDFElement) res.array.get(2)).toString()),
				new Float(readTillUnIndirectObject((PDFElement) res.array.get(3)).toString()));

	}

	/**
	 * Get the content of the first page
	 * @param out output stream
	 */
	public void getContent(OutputStream out)
		throws IOException, ImageFormatException {
		getContent(0, out);
	}
	public void parsePageHeader() throws IOException, ImageFormatException {
		parsePageHeader(0);
	}
	public PDFUniversalObject getPage(int pageNumber) throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getPage number=\"" + pageNumber + "\">");
		}
        
		PDFUniversalObject pdfuo = getObject(ParseUtils.getIntFromHash(pagestoobj, pageNumber));
        
		PDFDictionary dict = getDictionary(pdfuo);
        
		String filterName = null;
        
		if (dict.dict.containsKey("/Contents")) {
        
			PDFElement objContent =
					(PDFElement) dict.dict.get("/Contents");
			if (objContent instanceof PDFArray) {
				filterName = checkFilters(objContent);
                
			} else if (objContent instanceof PDFIndirectObject) {
				PDFElement objContent1 = readTillUnIndirectObject(objContent);
                
				if (objContent1 instanceof PDFDictionary) {
					PDFDictionary dictContent = getDictionary(objContent1);		
                    
					if (dictContent.dict.containsKey("/Filter")) {
						filterName = dictContent.dict.get("/Filter").toString();
					}
					
				} else if (objContent1 instanceof PDFArray) {
					filterName = checkFilters(objContent1);
				}
			}
		}
        
        if (filterName == null || filterName.equals("/FlateDecode")) {
        }
		else if (filterName.equals("/LZWDecode")) {
			dict.dict.put("/Filter", filterName);
        
        }
		else if (filterName.equals("/ASCIIHexDecode")) {
        }
		else if (filterName.equals("/ASCII85Decode")) {
        }
        else if (filterName.equals("/RunLengthDecode")) {
        }
        
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("</getPage>");
		}
        
		return pdfuo;
    }
	public String checkFilters(PDFElement obj) throws IOException, ImageFormatException {
        
		boolean prevZip = false;
        
		boolean curZip = false;
        
		for (int i = 0; i < ((PDFArray) obj).array.length(); i++) {
		
			PDFDictionary dict = getDictionary(readTillUnIndirectObject((PDFElement) ((PDFArray) obj).array.get(i)));
            
			curZip = false;
        
			if (dict.dict.containsKey("/Filter")) {	
            
				PDFElement currentFilter = readTillUnIndirectObject((PDFElement) dict.dict.get("/Filter"));
            
				if (currentFilter instanceof PDFName) {	
                
					curZip =
						((PDFName) currentFilter)
							.value
							.equals("/LZWDecode");
                    
				} else if (currentFilter instanceof PDFArray) {
                
					PDFArray filterArray = ((PDFArray) currentFilter);
                
					for (int j = 0; j < filterArray.array.length()
							&& !curZip; j++)	{
                
						Object elem =
							filterArray.array.get(j);
                
						if (elem instanceof PDFName) {
                
							curZip = ((PDFName) elem).value.equals("/LZWDecode");
                
						} else throw new ImageFormatException("Filter array contains objects that are not names");
                
					}
				}
			}
            
			if (i == 0) {
            
				prevZip = curZip;
			} else if (prevZip != curZip) {
				throw new ImageFormatException("LZW and non-LZW compression mixed in the content array of a page");
			}
		}
        
        return prevZip ? "/LZWDecode" : null;
    }


    /////////////////////////
    // read objects				//
    ////////////////////////

    /**
        * read an object by its number, also one inside an object stream
        *
        * @param number
        * number of the object to read
        */
	public PDFUniversalObject getObject(int number) throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<readObject number=\"" + number + "\">");
		}

		long start;
		
		// index of the object inside a compressed object stream, if any
		int indexInStream = Integer.MIN_VALUE;
		// try the standard way first
		try {
			start = xRefTable.getOffset(number);
		} catch (ImageFormatException e) {

			// seek to the beginning of the containing stream
			List l = (List) xRefTable.compressed_objects.get(new Integer(number));
			if (l == null) throw e;
			start = xRefTable.getOffset(((Integer) l.car()).intValue());
			indexInStream = ((Integer) l.last()).intValue();
		}
		input.raf.seek(start);
		
		input.needReadNext = true;
		
		PDFUniversalObject uo = new PDFUniversalObject (number);

		// skip the "n g obj" header, then read object data
		input.nextToken();
		input.nextToken();
		input.nextToken();
		PDFElement objval = ElementParser.parse(input);
		uo.objdata = objval;

		//if PDF stream: setup the length
		if (objval instanceof PDFStream) {
			PDFStream stream = (PDFStream) objval;
			if (!stream.dict.containsKey("/Length"))
				throw new ImageFormatException(
					"Object " + number + " with stream has not length");
			stream.streamLength =
				readLength((PDFElement) stream.dict.get("/Length"));
			
			// uo is an object stm
			if (indexInStream != Integer.MIN_VALUE) {
				if (!"/ObjStm".equals(stream.getType())) {
					throw new ImageFormatException("Invalid object stream; object stream offset " + start);
				}

				PDFStream pdf_stream = getStream(uo);
				pdf_stream.decompress();
				
				int first = Integer.parseInt(((PDFNumeric) pdf_stream.dict.get("/First")).value);
				if (first < 0 || first > pdf_stream.array.length) {
					throw new ImageFormatException("Invalid object stream; object stream offset " + start);
				}
				
				// read the header portion containing the offsets
				byte[] headerBytes = new byte[first];
				System.arraycopy(pdf_stream.array, 0, headerBytes, 0, first);
				StringTokenizer offsets = new StringTokenizer(new String(headerBytes, "UTF-8"));
				
				// the read offsets
				int objNumber = -1;
				int desiredOffset = -1;
				int nextOffset = -1;
				// read up to the point in the xref offset pairs where the object we care about is
				for (int i = 0; i <= indexInStream; ++i) {
					objNumber = Integer.parseInt(offsets.nextToken());
					desiredOffset = Integer.parseInt(offsets.nextToken()) + first;
				}
				if (indexInStream + 1 == Integer.parseInt(((PDFNumeric) pdf_stream.dict.get("/N")).value)) {
					nextOffset = pdf_stream.array.length;
				} else {
					// pop the object#N off the list and then read the following offset
					offsets.nextToken();
					nextOffset = Integer.parseInt(offsets.nextToken()) + first;
				}
				if (desiredOffset < first || nextOffset < desiredOffset
						|| nextOffset > pdf_stream.array.length) {
					throw new ImageFormatException("Invalid object stream; object stream offset " + start);
				}

				// copy the object data and terminate it with an endobj keyword for the parser
				byte[] freshArray = new byte[nextOffset - desiredOffset + 8];
                System.arraycopy(pdf_stream.array, desiredOffset, freshArray, 0, nextOffset - desiredOffset);
				freshArray[freshArray.length - 8] = '\n';
				freshArray[freshArray.length - 7] = 'e';
				freshArray[freshArray.length - 6] = 'n';
				freshArray[freshArray.length - 5] = 'd';
				freshArray[freshArray.length - 4] = 'o';
				freshArray[freshArray.length - 3] = 'b';
				freshArray[freshArray.length - 2] = 'j';
				freshArray[freshArray.length - 1] = '\n';
				SeekableByteArrayInputStream in = new SeekableByteArrayInputStream(freshArray);
				Lexer lex = new Lexer(in);

				// position at the beginning
				lex.seek(0);
				
				objval = ElementParser.parse(lex);
								
				uo.objdata = objval;
			}
		}
		if (PDFOutputStream.dump != null) {
			PDFOutputStream.dumpprintln("</readObject>");
		}
		
		return uo;
	}

	public void parsePageHeader(int i) throws IOException, ImageFormatException {
		getObject(ParseUtils.getIntFromHash(pagestoobj, i));
	}
	/**
        * Get the content stream of a page
        *
        * @param i
        * page number
        * @param out
        * output stream
        */
	public void getContent(int i, OutputStream out)
		throws IOException, ImageFormatException {
		// set again below if this page's content streams are LZW-compressed
		isLZW = false;
		PDFUniversalObject pdfo = getObject(ParseUtils.getIntFromHash(pagestoobj, i));

		PDFDictionary dict = getDictionary(pdfo);

		Array array = new Array(0);

		if (dict.dict.containsKey("/Contents")) {

			PDFElement obj = (PDFElement) dict.dict.get("/Contents");

			if (obj instanceof PDFArray) {
				//content is an array of streams
				array = composeArray(obj, out);

			} else if (obj instanceof PDFIndirectObject) {

				PDFUniversalObject pdfouniv =
					getObject(((PDFIndirectObject) obj).intValue());

				if (pdfouniv.objdata instanceof PDFDictionary) {
					//a stream
					PDFStream stream = getStream(pdfouniv);

					stream.decompress();

					array.put(0, stream);

					if (stream.minFilter().equals("/LZWDecode")) isLZW = true;

				} else if (pdfouniv.objdata instanceof PDFArray) {
					//stream array of streams
					array = composeArray(pdfouniv.objdata, out);
				}
			} else {

				throw new ImageFormatException(
					"Broken pdf file "
						+ toDisplayString()
						+ ". "
						+ "Wrong page contents value");
			}
		}

		if (!isLZW)
			for (int j = 0; j < array.length(); j++) {
				out.write(((PDFStream) array.get(j)).array);
			}
		else 
			copyLZWStrips(out, array);

	}

	Array composeArray(PDFElement obj, OutputStream out)
		throws IOException, ImageFormatException {

		Array ret = new Array(0);

		PDFStream stream;

		int c = 0;

		for (int j = 0; j < ((PDFArray) obj).array.length(); j++) {

			PDFElement item = (PDFElement) ((PDFArray) obj).array.get(j);
			if (item instanceof PDFIndirectObject)
			{
				stream = getStream(getObject(((PDFIndirectObject)item).intValue()));
			}
			else
			{
				throw new ImageFormatException(
					"Broken pdf file "
						+ toDisplayString()
						+ ". "
						+ "Wrong page contents array");
			}

			stream.decompress();

			if (stream.minFilter().equals("/LZWDecode")) isLZW = true;

			ret.put((c++), stream);
		}
		return ret;
	}

	// argument is an Array of LZW-compressed streams; they are joined into one bit-aligned LZW stream
	private void copyLZWStrips (OutputStream out, Array streams) throws IOException, ImageFormatException {

		byte[] buffer;
		
		byte leaveOnTheEdge = 0;
		int av_msls = 0; 
		
		for (int index = 0; index < streams.length(); ++index) {
									
			int currentLen = ((PDFStream) streams.get(index)).array.length;
			if (currentLen < 4) throw new ImageFormatException("An LZW-encoded strip " + 
				"is too short, only " + currentLen + " bytes long - data format error in PDF file " + toDisplayString());
			buffer = ((PDFStream) streams.get(index)).array;
			
			if ((((buffer[0] & 0xFF) << 1) + ((buffer[1] & 0xFF) >> 7)) != 0x100) 
				throw new ImageFormatException("An LZW-encoded strip does not start with ClearCode pattern (100000000) " + 
				"- data format error in PDF image " + toDisplayString());
			
			// last four bytes of the strip
			long aBuffer = 
				((buffer[currentLen - 4] << 24) & 0xFFFFFF00) | 
				((buffer[currentLen - 3] << 16) & 0x00FF0000) |
				((buffer[currentLen - 2] << 8) & 0x0000FF00) | 
				(buffer[currentLen - 1] & 0x000000FF);

			int termOffset = 0;
			for (int i = 0; i < 24; ++i) {
				if (((aBuffer >> i) & 0x1FF) == 0x101) {
					break;
				} else {
					++termOffset;
				}
			}
			if (termOffset == 24) throw new ImageFormatException("An LZW-encoded strip does not end " + 
				"with EOI pattern (100000001) - data format error in PDF file " + toDisplayString());

			// shift the strip to continue the bits left over from the previous one
			if (av_msls != 0) {
				byte firstByte = (byte) (leaveOnTheEdge | (buffer[0] & 0x0FF) >>> av_msls);
				buffer[0] <<= (8 - av_msls);
				for (int iii = 0; iii < currentLen - 1; ++iii) {
					buffer[iii] |= (buffer[iii + 1] & 0x0FF) >>> av_msls;
					buffer[iii + 1] <<= (8 - av_msls);
				}
				out.write(firstByte);
			}
			
			int endat = 8 * currentLen - 9 - termOffset - ((8 - av_msls) % 8);
			int wh = endat / 8;
			av_msls = endat % 8;
			leaveOnTheEdge = (byte) (buffer[wh] & (0x0FF << 8 - av_msls));
			out.write(buffer, 0, wh);
		}
		
		byte b =  (byte) (leaveOnTheEdge | (byte) ((1 << 7) >>> av_msls));
		byte stub = (byte) ((1 << 7) >>> av_msls);
		out.write(b);
		out.write(stub);
	}

	//////////////
	// getDictionary
	//////////////

	/**
	 * getDictionary for PDFUniversalObject
	 * 
	 * @param obj
	 */
	public PDFDictionary getDictionary(PDFUniversalObject obj)
		throws ImageFormatException {

		if (obj.objdata instanceof PDFDictionary) {
			return (PDFDictionary) obj.objdata;
		} else {
			throw new ImageFormatException(
				"Broken page tree object " + obj.obj_id);
		}
	}


	//////////////
	// getDictionary
	//////////////

	/**
	 * getDictionary for PDFElement
	 * 
	 * @param obj
	 */
	public PDFDictionary getDictionary(PDFElement obj)
		throws ImageFormatException {

		if (obj instanceof PDFDictionary) {
			return (PDFDictionary) obj;
		} else {
			throw new ImageFormatException(
				"Broken page dictionary " + obj);
		}

	}

	//////////////
	// readTillUnIndirectObject
	//////////////
	public PDFElement readTillUnIndirectObject(PDFElement obj)
		throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<readTillUnIndirectObject/>");
		}

		PDFUniversalObject res;

		if (obj instanceof PDFIndirectObject) {
			//read objects till we get a direct one
			int objNum = ((PDFIndirectObject) obj).intValue();

			res = getObject(objNum);

			while (res.objdata instanceof PDFIndirectObject) {

				objNum = ((PDFIndirectObject) res.objdata).intValue();
	
				res = getObject(objNum);

			}
			return res.objdata;
		} else {
			return obj;
		}
	}

	//////////////
	// readLength
	//////////////

	/**
        * return stream /Length, following indirect references
        *
        * @param obj
        */
	long readLength(PDFElement obj) throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<readLength/>");
		}
		obj = readTillUnIndirectObject (obj);

		if (obj instanceof PDFNumeric && ((PDFNumeric)obj).isUnsignedInteger) {
			return ParseUtils.readDigits(((PDFNumeric)obj).value);
		} else {
			throw new ImageFormatException("Wrong Length element " + obj);
		}

	}

	public PDFStream getStream(PDFUniversalObject uo) throws IOException, ImageFormatException {
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("<getStream>");
		}
		PDFStream retStream = ((PDFStream) uo.objdata);
		retStream.filters = readTillUnIndirectObject((PDFElement) retStream.dict.get("/Filter"));
	
		retStream.array = ParseUtils.getStreamData(input.raf, retStream.streamOffset, retStream.streamLength);
		
		if (retStream.minFilter().equals("/LZWDecode")) {
			isLZW = true;
		}
		
		if (PDFOutputStream.dump != null)	{
			PDFOutputStream.dumpprintln("</getStream>");
		}

		return retStream;
	}
	
	///////////////////
	// renumbering	//
	/////////////////
	
	public Integer newID(Object key) { 
		return newID((Integer)key);
	}
	
	public Integer newID(Integer key) { 
		return (Integer) converObjects.get(key + "");
	}

	public Integer newID(int key) { 
		return (Integer) converObjects.get(key + "");
	}
	
	public int addNewID(String key, Integer idNum) {

		if (!converObjects.containsKey(key)) {
				
			converObjects.put(key, idNum);
			
			return idNum.intValue() + 1;
		} else {
			return idNum.intValue();
		}
	
	}
		
	public int addNewID(int key, int idNum) {
		return addNewID(key + "", new Integer(idNum));
	}

	public int addNewID(Integer key, int idNum) {
		return addNewID(key + "", new Integer(idNum));
	}

	///////////
	// open	//
	///////////

	public void open() throws IOException {
		open(openSeekableImageStream());
	}

	public void open(SeekableInput s) throws IOException {
		input = new Lexer(s);
	}

	public void close() throws IOException {
		if (input == null) return;
		input.raf.close();
		this.input = null;
	}

	public Object clone() {
		PDFInstance result = new PDFInstance();
		result.xRefTable = this.xRefTable;
		result.root_obj = this.root_obj;
		result.pages_obj = this.pages_obj;
		result.countPages = this.countPages;
		result.renumber = this.renumber;
		result.angle = this.angle;
		result.width = this.width;
		result.height = this.height;
		result.isLZW = this.isLZW;
		result.pagestoobj = this.pagestoobj;
		result.pagesparent = this.pagesparent;
		result.converObjects = (Hashtable) this.converObjects.clone();
		result.pendingObjects = (List) this.pendingObjects.clone();
		result.lastPageFonts = this.lastPageFonts;
		result.lastPageImages = this.lastPageImages;
		result.factory = this.factory;
		result.source = this.source;
		return result;
	}

	////////////
	// tests	 //
	////////////

	public final static class Test extends TestCase {

	
		ErrorHandler errorHandler = new DefaultErrorHandler();
		URLCache urlCache;
		FontCatalog catalog;
		ImageFactory imgf;

		public void setUp() {

			try {
				urlCache = new URLCache(errorHandler);
				catalog = new FontCatalog(urlCache, errorHandler);
				imgf = new ImageFactory(catalog, urlCache, errorHandler);
			} catch (IOException e) {
				assertTrue("Cannot create font catalog or image factory: "
					+ e, false);
			} catch (FontConfigurationException e) {
				assertTrue("Cannot create font catalog: " + e, false);
			}

		}

		public void testMediaBoxSimple() {
			try {
				//copy to file

				resourceToFile(
					"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxSimple.pdf",
					"1.tst");

				PDFInstance img =
					(PDFInstance) imgf.makeImage(
						new URLSpec("1.tst"),
						"application/pdf");

				img.open();
				//get the MediaBox

				Rectangle mb = img.getMediaBox();

				NameHashtable ht =
					new NameHashtable(
						"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxSimple.test");

				assertTrue(
					ht.ht.get("MediaBox").equals(mb.toString()));
			} catch (Exception e) {
                e.printStackTrace(System.err);
				assertTrue(false);
			}

		}
		public void testMediaBoxComplicaded() {
			try {
				//copy to file
				resourceToFile(
					"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxComplicaded.pdf",
					"1.tst");
				PDFInstance img =
					(PDFInstance) imgf.makeImage(
						new URLSpec("1.tst"),
						"application/pdf");
				img.open();
				//get the MediaBox
				Rectangle mb = img.getMediaBox();

				//load from test constants
				NameHashtable ht =
					new NameHashtable(
						"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxComplicaded.test");
				assertTrue(
					ht.ht.get("MediaBox").equals(mb.toString()));
			} catch (Exception e) {
                e.printStackTrace(System.err);
				assertTrue(false);
			}

		}

		public void testMediaBoxMoreComplicaded() {
			try {
				//copy to file
				resourceToFile(
					"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxMoreComplicaded.pdf",
					"1.tst");
				PDFInstance img =
					(PDFInstance) imgf.makeImage(
						new URLSpec("1.tst"),
						"application/pdf");
				img.open();
				//get the MediaBox
				Rectangle mb = img.getMediaBox();

				NameHashtable ht =
					new NameHashtable(
						"com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxMoreComplicaded.test");
				assertTrue(
					ht.ht.get("MediaBox").equals(mb.toString()));
			} catch (Exception e) {
                e.printStackTrace(System.err);
				assertTrue(false);
			}

		}

		private void resourceToFile(String resource, String file)
			throws IOException {

			ClassLoader ld = ClassLoader.getSystemClassLoader();

			try (InputStream intestfile = ld.getResourceAsStream(resource);
				FileOutputStream pfile = new FileOutputStream(file)) {

				int sz = 1024;
				int processed;
				byte[] buf = new byte[1024];
				while (true) {
					processed = intestfile.read(buf, 0, sz);
					if (processed < 0)
						break;

					pfile.write(buf, 0, processed);
				}
			}
		}
		/**
		 * Load hahstable from a file..
		 * 
		 * 							...
		 * BoxType BOXSTRING
		 * 
		 * keywords: MediaBox,CropBox,BleedBox,TrimBox,ArtBox
		 */

		class NameHashtable {
			Hashtable ht;
			NameHashtable(String file) throws Exception {
				DataInputStream fin =
					new DataInputStream(
						ClassLoader.getSystemResourceAsStream(file));

				String s;
				ht = new Hashtable();
				while (((s = fin.readLine()) != null)) {
					ht.put(
						s.substring(0, s.indexOf(" ")),
						s.substring(s.indexOf(" ") + 1));
				}
				fin.close();
			}
			/**
			 * returns true if this have the same names and equals values
			 */
			boolean equals(Hashtable h) {
				if (ht.size() != h.size())
					return false;
				Enumeration keys = ht.keys();
				String key;
				while (keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					if (!h.containsKey(key))
						return false;
					else if (
						!(((String) ht.get(key)).equals((String) h.get(key))))
						return false;
				}
				return true;
			}
		}
	}

}
