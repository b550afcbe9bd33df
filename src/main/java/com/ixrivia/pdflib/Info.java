package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * The document information dictionary. The standard entries are also read for the XMP metadata;
 * ca holds the creation date, which is written as the modification date too.
 */
public class Info extends PDFObject {

    String Keywords, Subject, Title, Creator, Author, Producer, Publisher;
    String ca = new SimpleDateFormat("'D:'yyyyMMddHHmmssZ").format(new Date()).replaceFirst("(\\d\\d)$", "'$1'");
    private final Hashtable custom = new Hashtable();

    Info(IndirectObject id) {
        super(id);
    }

    /** Keys are matched without regard to case; other keys become entries of their own. */
    void set(String key, String value) {
        switch (key.toLowerCase()) {
        case "keywords": Keywords = value; break;
        case "subject": Subject = value; break;
        case "title": Title = value; break;
        case "creator": Creator = value; break;
        case "author": Author = value; break;
        case "producer": Producer = value; break;
        case "publisher": Publisher = value; break;
        case "creationdate": ca = value; break;
        default: custom.put(key, value);
        }
    }

    void writeBody(PDFOutputStream out) {
        String[] std = {"Keywords", Keywords, "Subject", Subject, "Title", Title, "Creator", Creator, "Author", Author,
            "Producer", Producer, "Publisher", Publisher, "CreationDate", ca, "ModDate", ca};
        for (int i = 0; i < std.length; i += 2) entry(out, std[i], std[i + 1]);
        for (Enumeration e = custom.keys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            entry(out, com.ixrivia.util.URLUtil.urlEncode(k), (String)custom.get(k));
        }
    }

    private static void entry(PDFOutputStream out, String key, String value) {
        if (value == null) return;
        out.print("/" + key + " ");
        out.print_annotation(value);
        out.println();
    }
}
