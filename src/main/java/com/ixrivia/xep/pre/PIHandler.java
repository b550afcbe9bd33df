package com.ixrivia.xep.pre;

/** An ElementHandler that also wants the processing instructions. */
public interface PIHandler {
    public void processingInstruction(String target, String data) throws CompilerException;
}
