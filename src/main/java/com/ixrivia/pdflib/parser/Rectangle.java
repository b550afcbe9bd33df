package com.ixrivia.pdflib.parser;

/**
 * A page box, with its corners put in order (x1 <= x2, y1 <= y2)
 */
public class Rectangle {

	public float x1, y1, x2, y2;

	public Rectangle(float xa, float ya, float xb, float yb) {
		x1 = Math.min(xa, xb);
		y1 = Math.min(ya, yb);
		x2 = Math.max(xa, xb);
		y2 = Math.max(ya, yb);
	}

	public float getWidth() {
		return x2 - x1;
	}

	public float getHeight() {
		return y2 - y1;
	}

	public String toString() {
		return "[" + x1 + " " + y1 + " " + x2 + " " + y2 + "]";
	}
}
