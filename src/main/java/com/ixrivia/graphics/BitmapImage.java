package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the raster image handlers. It is not a {@link Media}: PDFDocument (placeMedia,
 * getPosterSize) takes every Media for a multimedia clip, so a bitmap repeats here the members of
 * Media it needs (pixel size, resolution, copyData). The pixel size is an int, as H4XPS reads it.
 */
public abstract class BitmapImage extends Image {

	public int pxWidth = 0;
	public int pxHeight = 0;
	/** Resolution in dpi; 120 when the file gives none */
	public double horzResolution = 120;
	public double vertResolution = 120;
	public boolean noResolution = true;
	/** The stored data can be copied as it is (copyData); otherwise it is expanded (expandData) */
	public boolean canCopyData = false;
	/** Written by JPEGImage; no output reads them */
	public boolean canExpandData, usesBigEndian;

	/**
	 * Compression of the data copyData gives: 1 RunLength, 2 Flate, 3 DCT, 4/5/6 CCITT with K
	 * 0/1/-1, 7 LZW with EarlyChange 0, 8 LZW
	 */
	public int compressionMethod = 0;
	/** Predictor of Flate or LZW data: 0 none, 1 TIFF, 2 PNG */
	public int predictor = 0;
	public int bitsPerComponent = 8;
	/**
	 * 1 RGB, 2 CMYK, 3 CMYK with inverted samples (Adobe JPEG), 4 Gray, 5 Gray inverted, 6 indexed
	 * over the RGB triples of colorTable
	 */
	public short colorSpace = 0;
	public byte[] colorTable = null;
	/** The colour key (one sample per component, or the palette index) drawn transparent; or null */
	public byte[] transparentColor = null;
	/** expandData(out, null, true) of a PNGImage gives an alpha plane for a soft mask */
	public boolean separatedAlphaChannel = false;

	/** Size in points from the pixel size and the resolution */
	protected void setDimensions() {
		width = pxWidth / horzResolution * 72.;
		height = pxHeight / vertResolution * 72.;
	}

	public final void copyData(OutputStream out) throws IOException, ImageFormatException {
		copyData(out, null);
	}

	/** Writes the stored data, compressed as compressionMethod says */
	public abstract void copyData(OutputStream out, ObjectRecordCoordinator hnd)
			throws IOException, ImageFormatException;

	public final void expandData(OutputStream out) throws IOException, ImageFormatException {
		expandData(out, null);
	}

	/** Writes the samples uncompressed, in colorSpace and bitsPerComponent, rows padded to bytes */
	public abstract void expandData(OutputStream out, ObjectRecordCoordinator hnd)
			throws IOException, ImageFormatException;
}
