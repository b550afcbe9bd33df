package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * The configured font families, and the choice of a face for a font-family list, weight and
 * style as CSS matches them. The families come from the configuration (Conf.load()):
 * <ul>
 * <li>FONT.&lt;family&gt; lists the faces, separated by ";". A face is its weight (100-900),
 * its style (normal, italic, oblique), its font file (an AFM file followed by the Type 1
 * program, or a TrueType or OpenType file), then options embed=false, subset=false and
 * slant=&lt;degrees&gt;. Files are resolved against FONT_BASE.</li>
 * <li>FONT_ALIAS.&lt;name&gt; names a family under another name (generic families).</li>
 * <li>DEFAULT_FONT_FAMILY is used when no family of a list is configured.</li>
 * </ul>
 * Family names are matched without regard to case or quotes.
 */
public class FontCatalog {

	final URLCache cache;

	final ErrorHandler errorHandler;

	/** Family name in lower case to the Array of its FontRecords */
	private final Hashtable families = new Hashtable();

	/** Family lists already reported as not found */
	private final Hashtable reported = new Hashtable();

	private final Array defaultFaces;

	public FontCatalog(URLCache cache, ErrorHandler errorHandler)
			throws FontConfigurationException {
		this.cache = cache;
		this.errorHandler = errorHandler;
		try {
			Properties p = Conf.load();
			URLSpec base = new URLSpec(p.getProperty("FONT_BASE", "."));
			for (String k : p.stringPropertyNames())
				if (k.startsWith("FONT."))
					families.put(key(k.substring(5)), faces(base, p.getProperty(k)));
			for (String k : p.stringPropertyNames())
				if (k.startsWith("FONT_ALIAS.") && families.get(key(p.getProperty(k))) != null)
					families.put(key(k.substring(11)), families.get(key(p.getProperty(k))));
			defaultFaces = (Array) families.get(key(p.getProperty("DEFAULT_FONT_FAMILY", "")));
		} catch (ConfigurationException | MalformedURLException | RuntimeException e) {
			throw new FontConfigurationException("Bad font configuration: " + e.getMessage(), e);
		}
		if (defaultFaces == null)
			throw new FontConfigurationException("DEFAULT_FONT_FAMILY names no configured font family");
	}

	private static String key(String family) {
		return family.trim().replaceAll("^[\"']|[\"']$", "").trim().toLowerCase();
	}

	private Array faces(URLSpec base, String spec) throws MalformedURLException {
		Array faces = new Array();
		for (String face : spec.split(";")) {
			String[] t = face.trim().split("\\s+");
			FontRecord r = new FontRecord(this, Integer.parseInt(t[0]), t[1]);
			for (int i = 2; i < t.length; i++) {
				String v = t[i].substring(t[i].indexOf('=') + 1);
				if (t[i].startsWith("embed="))
					r.embed = Boolean.parseBoolean(v);
				else if (t[i].startsWith("subset="))
					r.subset = Boolean.parseBoolean(v);
				else if (t[i].startsWith("slant="))
					r.extraSlantAngle = Double.parseDouble(v);
				else if (t[i].toLowerCase().endsWith(".afm")) {
					r.datatype = 1;
					r.metricfile = new URLSpec(base, t[i]);
				} else {
					r.fontfile = new URLSpec(base, t[i]);
					if (r.datatype == 0)
						r.datatype = t[i].toLowerCase().endsWith(".otf") ? 3 : 2;
				}
			}
			if (r.fontfile == null)
				r.embed = false;
			faces.put(faces.length(), r);
		}
		return faces;
	}

	byte[] read(URLSpec url) throws IOException {
		try (InputStream in = cache.openStream(url, errorHandler)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Finds the face for the first configured family of the list (or else the default family)
	 * that comes closest to the style and weight: the style first (italic and oblique stand in
	 * for each other, and an upright face for both), then the weight as CSS orders it.
	 * 
	 * @param familyList
	 *            comma-separated family names
	 * @param weight
	 *            100 to 900
	 * @param style
	 *            normal, italic or oblique
	 * @param variant
	 *            normal or small-caps; no face is small-caps, so the variant does not choose
	 * @return the face, never null
	 */
	public FontRecord getFontRecord(String familyList, int weight, String style, String variant) {
		for (String f : familyList.split(",")) {
			Array faces = (Array) families.get(key(f));
			if (faces != null)
				return match(faces, weight, style);
		}
		if (reported.put(familyList, familyList) == null)
			errorHandler.warning("Font family '" + familyList + "' is not configured; the default family is used");
		return match(defaultFaces, weight, style);
	}

	private static FontRecord match(Array faces, int weight, String style) {
		FontRecord best = null;
		int bestCost = Integer.MAX_VALUE;
		for (int i = 0; i < faces.length(); i++) {
			FontRecord r = (FontRecord) faces.get(i);
			int s = r.style.equals(style) ? 0 : r.style.equals("normal") ? 2 : "normal".equals(style) ? 3 : 1;
			int cost = 10000 * s + weightCost(weight, r.weight);
			if (cost < bestCost) {
				best = r;
				bestCost = cost;
			}
		}
		return best;
	}

	/**
	 * CSS order: 400 tries 500 first and 500 tries 400, then lighter weights; other weights
	 * below 400 try lighter ones first, weights above 500 heavier ones first.
	 */
	private static int weightCost(int want, int have) {
		int d = have - want;
		if (want >= 400 && want <= 500 && have >= 400 && have <= 500)
			return Math.abs(d) / 2;
		return (d >= 0) == (want > 500) ? Math.abs(d) : 1000 + Math.abs(d);
	}
}
