package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames the data a handler copies out in records: copyData writes pieces of at most
 * getRecordLength() bytes, each between beginRecord and endRecord. A null coordinator means no
 * framing.
 */
public interface ObjectRecordCoordinator {

	int getRecordLength();

	void beginRecord(OutputStream out, int length) throws IOException;

	void endRecord(OutputStream out, int length) throws IOException;
}
