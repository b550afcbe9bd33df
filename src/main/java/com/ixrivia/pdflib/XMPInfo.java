/*
 * Collects document information through the setters and turns whichever values are set into an XMP
 * packet. writeBody gives the dictionary its /Subtype. writeTail then builds the XML, writes
 * /Length from the UTF-8 byte count and writes the data. Dates in the PDF form are turned into ISO
 * 8601 and any other date is dropped. When the document has PDF/A, the pdfaid part and conformance
 * are added.
 */
package com.ixrivia.pdflib;

import java.nio.charset.StandardCharsets;

/**
 * The XMP metadata stream, filled from the information dictionary; for PDF/A it names the part
 * and conformance level. It is written uncompressed, as PDF/A requires.
 */
public class XMPInfo extends PDFObject {

    private String keywords, subject, title, creator, author, producer, publisher, modDate, creationDate;

    XMPInfo(IndirectObject id) {
        super(id);
    }

    String getType() {
        return "Metadata";
    }

    void setKeywords(String s) { keywords = s; }
    void setSubject(String s) { subject = s; }
    void setTitle(String s) { title = s; }
    void setCreator(String s) { creator = s; }
    void setAuthor(String s) { author = s; }
    void setProducer(String s) { producer = s; }
    void setPublisher(String s) { publisher = s; }
    void setModDate(String s) { modDate = s; }
    void setCreationDate(String s) { creationDate = s; }

    void writeBody(PDFOutputStream out) {
        out.println("/Subtype /XML");
    }

    void writeTail(PDFOutputStream out) {
        String pdfa = out.doc.getPDFAConformanceStatus();
        StringBuilder x = new StringBuilder("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
            + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
            + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\""
            + " xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n"
            + "<dc:format>application/pdf</dc:format>\n");
        element(x, "dc:title", title, "Alt");
        element(x, "dc:creator", author, "Seq");
        element(x, "dc:description", subject, "Alt");
        element(x, "dc:publisher", publisher, "Bag");
        element(x, "pdf:Keywords", keywords, null);
        element(x, "pdf:Producer", producer, null);
        element(x, "xmp:CreatorTool", creator, null);
        element(x, "xmp:CreateDate", iso(creationDate), null);
        element(x, "xmp:ModifyDate", iso(modDate), null);
        if (out.doc.hasPDFA()) {
            element(x, "pdfaid:part", "1", null);
            // The conformance level is the last character of the status, upper-cased, so a status
            // ending in "b" gives "B"; the part is always written as 1.
            element(x, "pdfaid:conformance", pdfa.substring(pdfa.length() - 1).toUpperCase(), null);
        }
        x.append("</rdf:Description>\n</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>");
        // /Length counts UTF-8 bytes, not chars, because values and the packet's byte order mark
        // may take more than one byte.
        byte[] data = x.toString().getBytes(StandardCharsets.UTF_8);
        out.println("/Length " + data.length);
        out.printStreamData(data);
    }

    /** A property, its value in an rdf container of the given kind when that is not null. */
    private static void element(StringBuilder x, String name, String value, String container) {
        // Unset properties are left out of the packet.
        if (value == null) return;
        // & is escaped first, so that the &lt; entities added next are not escaped a second time.
        value = value.replace("&", "&amp;").replace("<", "&lt;");
        // Only Alt items get xml:lang="x-default": a title of A gives <rdf:Alt><rdf:li
        // xml:lang="x-default">A</rdf:li></rdf:Alt>, while Seq and Bag items have no language.
        if (container != null)
            value = "<rdf:" + container + "><rdf:li" + (container.equals("Alt") ? " xml:lang=\"x-default\"" : "") + ">" + value + "</rdf:li></rdf:" + container + ">";
        x.append("<" + name + ">" + value + "</" + name + ">\n");
    }

    /** D:YYYYMMDDHHmmSS+hh'mm' as YYYY-MM-DDThh:mm:ss+hh:mm, or null when it has another form. */
    static String iso(String d) {
        // The value must be D:, fourteen digits, a sign, then hh'mm with an optional closing
        // apostrophe; a Z offset or fewer digits gives null, and that element is skipped.
        if (d == null || !d.matches("D:\\d{14}[+-]\\d\\d'\\d\\d'?")) return null;
        // Index 16 is the sign and 17-18 the offset hours; index 19 is the apostrophe, so minutes
        // come from 20-21.
        String z = d.substring(16, 19) + ":" + d.substring(20, 22);
        return d.substring(2, 6) + "-" + d.substring(6, 8) + "-" + d.substring(8, 10) + "T" + d.substring(10, 12) + ":"
            + d.substring(12, 14) + ":" + d.substring(14, 16) + z;
    }
}
