package com.ixrivia.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HintStream extends PDFObject {
		

		HintStream(IndirectObject oid){
			super(oid);
		}
		
		void setType() {
			// nothing to do here
		}	
		
		PageOffsetHintRecord pageOffset;
		SharedObjectsHintRecord sharedObjects;
		GenericHintRecord outlines;
		GenericHintRecord namedDestinations;
		GenericHintRecord pageLabel;
		int length;
		private ByteArrayOutputStream baos;
		byte[] bytes;
		

		/**
		 * Writes the dictionary entries and keeps the table bytes, deflated when compression is
		 * on, in bytes. writeTail must run afterwards to emit them.
		 */
		void writeBody(PDFOutputStream out) {
			
			baos = new ByteArrayOutputStream();
			
			long offset = 0;
			
			// pageOffset and sharedObjects are required; outlines and namedDestinations may be
			// null.
			try {
				// PageOffset hint table
				byte[] pageOffsetBytes = pageOffset.getBytes();
				
				if (pageOffsetBytes != null) {
					offset += pageOffsetBytes.length;
					baos.write(pageOffsetBytes);
				}
				
					
				
				// Shared Objects Hint Table
				byte[] sharedObjectBytes = sharedObjects.getBytes();
				
				if (sharedObjectBytes != null) {
					// Offsets count from the start of the stream data, so /S equals the page
					// offset table size: 40 bytes gives "/S 40".
					String sOffset = "/S " + offset + "\n";
					out.write(sOffset.getBytes());

					baos.write(sharedObjectBytes);
					offset += sharedObjectBytes.length;
				}
				
				
				
				// Outlines Hint Table
				if (outlines != null) {
					byte[] outlinesBytes = outlines.getBytes();
				
					if (outlinesBytes != null) {
						baos.write(outlinesBytes);
						// The offset is taken before this table's size is added, so it points at
						// the table's first byte.
						String oOffset = "/O " + offset + "\n";
						out.write(oOffset.getBytes());

						offset += outlinesBytes.length;
					}
				}
				
				
				// Named Destinations Hint Table
				if (namedDestinations != null) {
					byte[] namedDestBytes = namedDestinations.getBytes();
				
					if (namedDestBytes != null) {					
						baos.write(namedDestBytes);
						String eOffset = "/E " + offset + "\n";
						out.write(eOffset.getBytes());
						offset += namedDestBytes.length;
					}
				}
				
				// Length: the size of the data as writeTail writes it, deflated when compression is on
				bytes = out.flate(baos.toByteArray());
				String streamLength = "/Length " + bytes.length + "\n"; 
				out.write(streamLength.getBytes());
		
				if (out.compression) {
					out.write(("/Filter /FlateDecode\n").getBytes());
				}
				
				return;
			} catch(IOException e) {
				throw new PDFException(e);
			}
		}
		

		void writeSubObjects(PDFOutputStream out) { 
			return;
		}

		void writeTail(PDFOutputStream out) { 

			out.println(">>");
			out.println("stream");
			// Taken after the "stream" line, so length counts only the stream data.
			int offset = out.size();

			out.print(bytes);
			length = out.size() - offset;
			out.println("\nendstream");
			out.println("endobj");
		}
}
