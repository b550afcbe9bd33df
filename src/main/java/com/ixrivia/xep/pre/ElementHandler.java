package com.ixrivia.xep.pre;

/** Receives the compiled formatting objects: element ids with their property lists. */
public interface ElementHandler {
    public void startElement(short id, AttList atl) throws CompilerException;
    public void endElement(short id) throws CompilerException;
}
