package com.ixrivia.pdflib;

/**
 * A reference to an object of the PDF file by its number; the generation is always 0.
 */
public class IndirectObject {

    public final int num;

    public IndirectObject(int num) {
        this.num = num;
    }

    /** "n 0", as in the object header "n 0 obj". */
    public String toString() {
        return num + " 0";
    }

    /** "n 0 R", a reference to the object. */
    public String toStringR() {
        return num + " 0 R";
    }

    public boolean equals(Object o) {
        return o instanceof IndirectObject && ((IndirectObject)o).num == num;
    }

    public int hashCode() {
        return num;
    }
}
