/*
 * Tests the XPS backend H4XPS by running XEPOUT markup through it, either hand-written pages fed
 * straight to it or a whole FO document formatted by FormatterCore, and then opening the zip
 * package it writes. parts() unzips the package and checks its relationships; run() wraps pages in
 * an xep:document and parses them into H4XPS; glyphs() parses one page and checks where its Glyphs
 * sit. The tests cover refusal without a licence, a formatted block, canvases closed at the end of
 * a clip, spot colours and trial stamping.
 */
package com.ixrivia.xep.gen.backends;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.FormatterCore;
import com.ixrivia.xep.FormatterImpl;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Logger;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class H4XPSTest {

	/**
	 * Placed ahead of the xep:text elements in these pages so the text has a font set; the
	 * spot-colour test draws no text and leaves it out.
	 */
	private static final String FONT = "<xep:font family='Helvetica' weight='400' style='normal' variant='normal' size='12000'/>";

	/** The parts of the package, after checking that each part a relationship names is there */
	private static Map<String, byte[]> parts(ByteArrayOutputStream out) throws Exception {
		// Keys get a leading slash so they match the absolute part names that relationship Target
		// attributes use.
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			// getNextEntry moves to the next entry and returns null after the last one;
			// readAllBytes then reads only the current entry.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				parts.put("/" + e.getName(), zip.readAllBytes());
		}
		// A package without the content-types part or the root relationships part fails here,
		// before any target is looked at.
		assertTrue(parts.containsKey("/[Content_Types].xml") && parts.containsKey("/_rels/.rels"));
		// Every Target in every .rels part must be a key of the map, so a target written as a
		// relative path or naming an absent part fails with that target as the message.
		for (String name : parts.keySet())
			if (name.endsWith(".rels"))
				for (Matcher m = Pattern.compile("Target=\"([^\"]+)\"").matcher(new String(parts.get(name), UTF_8)); m.find();)
					assertTrue(m.group(1), parts.containsKey(m.group(1)));
		return parts;
	}

	/** Hand-written XEPOUT pages run through H4XPS */
	private static Map<String, byte[]> run(Conf conf, String pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(new H4XPS(out, new Session(conf, null), new Properties()));
		// The pages are wrapped in a root carrying the xep namespace, so page() strings need no
		// declaration of their own.
		reader.parse(new InputSource(new StringReader(
				"<xep:document xmlns:xep='http://www.ixrivia.com/XEP/xep'>" + pages + "</xep:document>")));
		return parts(out);
	}

	private static String page(int n, String content) {
		return "<xep:page page-number='" + n + "' width='612000' height='792000'>" + content + "</xep:page>";
	}

	/** The page's Glyphs, each checked to sit in its text canvas right inside the page's flip */
	private static NodeList glyphs(Map<String, byte[]> parts, int page) throws Exception {
		// The path /Documents/1/Pages/<n>.fpage is fixed here, so only the first document's pages
		// can be read.
		NodeList g = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(parts.get("/Documents/1/Pages/" + page + ".fpage")))
				.getElementsByTagName("Glyphs");
		for (int i = 0; i < g.getLength(); i++) {
			// The Glyphs element's parent is its text canvas and the grandparent must be the flip
			// canvas; the negative fourth matrix entry in its transform turns the y axis over.
			Element flip = (Element) g.item(i).getParentNode().getParentNode();
			assertTrue(flip.getAttribute("RenderTransform").startsWith("0.0013333334,0,0,-0.0013333334,"));
			// The flip must be a direct child of FixedPage, so any canvas left open around the
			// text would make it fail.
			assertEquals("FixedPage", flip.getParentNode().getNodeName());
		}
		return g;
	}

	@Test
	public void refusedWithoutLicence() throws Exception {
		try {
			new FormatterImpl().createGenerator(new ByteArrayOutputStream(), "xps", null, (Logger) null);
			fail();
		} catch (ConfigurationException e) {
			// The licence failure is expected two causes down the ConfigurationException; a cause
			// of any other type, or a call that returns, fails the test.
			assertTrue(e.getCause().getCause() instanceof LicenseException);
		}
	}

	@Test
	public void formattedTextAndRectangle() throws Exception {
		Conf conf = new Conf(new Properties());
		conf.XPS = true;
		FormatterCore f = new FormatterCore(conf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		f.render(new InputSource(new StringReader("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
				+ "<fo:layout-master-set><fo:simple-page-master master-name='m'><fo:region-body/></fo:simple-page-master>"
				+ "</fo:layout-master-set><fo:page-sequence master-reference='m'><fo:flow flow-name='xsl-region-body'>"
				+ "<fo:block background-color='#FF0000'>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>")),
				XMLReaderFactory.createXMLReader(), f.createGenerator(out, "xps", null, (Logger) null), null);
		Map<String, byte[]> parts = parts(out);
		String fpage = new String(parts.get("/Documents/1/Pages/1.fpage"), UTF_8);
		// The block's red background must come out as a closed path, with data starting at M and
		// ending at Z, filled #FF0000.
		assertTrue(fpage, fpage.matches(".*<Path Data=\"M [^\"]+ Z\" Fill=\"#FF0000\"/>.*"));
		Element g = (Element) glyphs(parts, 1).item(0);
		assertEquals("Hello", g.getAttribute("UnicodeString"));
		// Helvetica is a Type 1 face: the text is shown in an embedded TrueType face
		assertEquals(0x00010000, ByteBuffer.wrap(parts.get(g.getAttribute("FontUri"))).getInt());
	}

	@Test
	public void canvasesUnwindAtTheEndOfTheirClip() throws Exception {
		Conf conf = new Conf(new Properties());
		conf.XPS = true;
		// an XEPOUT image whose transform is left open, as page content leaves it
		String image = "<xep:document xmlns:xep='http://www.ixrivia.com/XEP/xep'><xep:page width='50000' height='50000'>"
				+ "<xep:translate x='1000' y='1000'/><xep:rectangle x-from='0' y-from='0' x-till='9000' y-till='9000'/>"
				+ "</xep:page></xep:document>";
		// Inside the clip a rotation and a red colour are set; after it come the embedded page,
		// drawn through a translation it never closes, and then the text.
		Map<String, byte[]> parts = run(conf, page(1, FONT + "<xep:clip x-from='72000' y-from='72000' x-till='300000' y-till='300000'><xep:rotate phi='30'/>"
				+ "<xep:rgb-color red='1' green='0' blue='0'/>"
				+ "<xep:rectangle x-from='72000' y-from='100000' x-till='200000' y-till='200000'/></xep:clip>"
				+ "<xep:image src='data:application/xml;base64," + Base64.getEncoder().encodeToString(image.getBytes(UTF_8))
				+ "' type='application/xepout' x-from='300000' y-from='300000' scale-x='1' scale-y='1' width='50000' height='50000'/>"
				+ "<xep:text x='72000' y='600000' value='After'/>"));
		NodeList g = glyphs(parts, 1);
		// Exactly one Glyphs, the text after both, which glyphs() has already found right inside
		// the flip, so neither the clip's rotation nor the image's translation is still open
		// around it.
		assertEquals(1, g.getLength());
		// the color the clip set ends with it
		assertEquals("#000000", ((Element) g.item(0)).getAttribute("Fill"));
	}

	@Test
	public void spotColorsGoFromWhiteToTheirGrayOrRGBAlternate() throws Exception {
		Conf conf = new Conf(new Properties());
		conf.XPS = true;
		String rect = "<xep:rectangle x-from='72000' y-from='100000' x-till='200000' y-till='200000'/>";
		// The first spot colour is at full tint with a red alternate; the second is at tint 0.5
		// with a gray alternate of 0.6.
		Map<String, byte[]> parts = run(conf, page(1, "<xep:spot-color colorant='Red' tint='1' alt-red='1' alt-green='0' alt-blue='0'/>" + rect
				+ "<xep:spot-color colorant='Gray' tint='0.5' alt-gray='0.6'/>" + rect));
		String fpage = new String(parts.get("/Documents/1/Pages/1.fpage"), UTF_8);
		// Full tint gives the alternate itself, #FF0000; tint 0.5 goes halfway from white to 0.6
		// gray, 1 - 0.5 * 0.4 = 0.8, and 0.8 * 255 = 204 = CC. The pattern also requires the two
		// fills in this order.
		assertTrue(fpage, fpage.matches(".*Fill=\"#FF0000\"/>.*Fill=\"#CCCCCC\"/>.*"));
	}

	@Test
	public void trialBlanksOddPagesPastTenAndStamps() throws Exception {
		Conf conf = new Conf(new Properties());
		// Only the trial flag is set here, not conf.XPS.
		conf.XPSTrial = true;
		StringBuilder pages = new StringBuilder();
		for (int n = 1; n <= 12; n++)
			pages.append(page(n, FONT + "<xep:text x='72000' y='700000' value='Page " + n + "'/>"));
		Map<String, byte[]> parts = run(conf, pages.toString());
		// Page 11 must keep only the stamp, a single Glyphs; pages 10 and 12 keep their own text
		// plus the stamp. On each of the three, the last Glyphs is the stamp.
		for (int n = 10; n <= 12; n++) {
			NodeList g = glyphs(parts, n);
			assertEquals(n == 11 ? 1 : 2, g.getLength());
			assertTrue(((Element) g.item(g.getLength() - 1)).getAttribute("UnicodeString").startsWith("Formatted by"));
		}
	}
}
