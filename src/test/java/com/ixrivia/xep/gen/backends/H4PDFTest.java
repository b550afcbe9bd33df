/*
 * Feeds hand-written XEPOUT through H4PDF and checks each PDF with command-line tools. The pdf
 * helpers parse the document with a SAX reader into a temporary out.pdf and return it only after
 * qpdf --check passes. run and json turn tool output into strings for substring assertions, while
 * pdftotext and pdfimages read back the text and images. The tools are started by name, so they
 * must be on the path.
 */
package com.ixrivia.xep.gen.backends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Hand-written XEPOUT through H4PDF, the PDF checked with qpdf and poppler. */
public class H4PDFTest {

    /**
     * Created fresh for each test; newFile fails on an existing name, so each test can call pdf
     * only once.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf(String body) throws Exception {
        return pdf("", body);
    }

    /** Writes the XEPOUT document with the attributes and body as PDF, checked by qpdf. */
    private File pdf(String attributes, String body) throws Exception {
        File f = tmp.newFile("out.pdf");
        Conf conf = new Conf(new Properties());
        try (OutputStream out = new FileOutputStream(f)) {
            XMLReader r = XMLReaderFactory.createXMLReader();
            r.setContentHandler(new H4PDF(out, new Session(conf, null), new Properties()));
            // The show-bookmarks view-mode PI is always added, which is why the catalog is
            // expected to hold /PageMode /UseOutlines.
            r.parse(new InputSource(new StringReader("<?xep-pdf-view-mode show-bookmarks?>"
                + "<xep:document xmlns:xep='http://www.ixrivia.com/XEP/xep'" + attributes + ">" + body + "</xep:document>")));
        }
        String check = run("qpdf", "--check", f.getPath());
        // run puts the exit code first, so a leading 0 means qpdf exited with 0; any warning also
        // fails the test.
        assertTrue(check, check.startsWith("0") && !check.contains("WARNING"));
        return f;
    }

    private static String run(String... cmd) throws Exception {
        // Merging stderr into stdout lets one read drain the process, so it cannot block on a full
        // error pipe before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns the exit code, a newline, then the output.
        return p.waitFor() + "\n" + out;
    }

    /** The objects of the PDF as qpdf's JSON, one line. */
    private static String json(File f) throws Exception {
        // Strips each line break with the spaces around it, so multi-line JSON such as "/Rect":
        // [72,600,...] can be matched as one line.
        return run("qpdf", "--json", f.getPath()).replaceAll("\\s*\n\\s*", "");
    }

    private static String image(String src, String type, int x, int y, int w, int h) {
        // type is left out when null, so the back end gets no format; base resolves relative src
        // names against examples/images.
        return "<xep:image src='" + src + "' base='" + new File("examples/images").toURI() + "'" + (type == null ? "" : " type='" + type + "'")
            + " x-from='" + x + "' y-from='" + y + "' scale-x='1' scale-y='1' width='" + w + "' height='" + h + "'/>";
    }

    @Test
    public void documentReadsBack() throws Exception {
        File f = pdf("""
            <xep:info name='title' value='H4PDF'/><xep:info name='__custom_field__KJSXM2LFO4QFG5DBOR2XG' value='draft'/>
            <xep:page page-number='1' page-id='i' width='595000' height='842000'>
            <xep:font family='Helvetica' weight='400' style='normal' variant='normal' size='24000'/>
            <xep:text x='72000' y='770000' value='Type one caf\u00e9'/>
            <xep:font family='DejaVu Sans' weight='400' style='normal' variant='normal' size='24000'/>
            <xep:text x='72000' y='700000' value='TrueType \u0416\u0438\u0437\u043d\u044c'/>
            <xep:internal-link x-from='72000' y-from='760000' x-till='300000' y-till='795000' destination='2' destination-x='0' destination-y='842000' destination-id='two'/>
            <xep:external-link x-from='72000' y-from='690000' x-till='300000' y-till='725000' destination='http://example.com/' show-destination='new'/>
            """ + image("photo.jpg", "image/jpeg", 72000, 400000, 36000, 24000) + image("logo.png", null, 300000, 400000, 12000, 8000) + """
            </xep:page><xep:page page-number='2' page-id='ii' width='595000' height='842000'>
            <xep:target name='two' x='0' y='842000'/><xep:text x='72000' y='700000' value='Second page'/></xep:page>
            <xep:internal-bookmark id='1' parent-id='0' label='First' destination='1' destination-x='0' destination-y='842000' collapse='false'/>
            <xep:internal-bookmark id='2' parent-id='1' label='Second' destination='2' destination-x='0' destination-y='842000' destination-id='two' collapse='true'/>
            <xep:external-bookmark id='3' parent-id='0' label='Web' destination='http://example.com/' collapse='false'/>
            """);
        // The text must read back in both the Type 1 and the TrueType font, including é and the
        // Cyrillic word.
        String text = run("pdftotext", f.getPath(), "-");
        assertTrue(text, text.contains("Type one caf\u00e9") && text.contains("TrueType \u0416\u0438\u0437\u043d\u044c") && text.contains("Second page"));
        String images = run("pdfimages", "-list", f.getPath());
        assertTrue(images, images.contains(" jpeg ") && images.contains(" image "));
        String j = json(f);
        // qpdf writes strings with a u: prefix. The named destination two, the link URI, two
        // bookmark titles, the custom info value, the page mode and page-id ii must all appear.
        for (String s : new String[] {"\"/Dest\": \"u:two\"", "\"/URI\": \"u:http://example.com/\"", "\"/Title\": \"u:Second\"",
                "\"/Title\": \"u:Web\"", "\"/Review Status\": \"u:draft\"", "\"/PageMode\": \"/UseOutlines\"", "\"/P\": \"u:ii\""})
            assertTrue(s, j.contains(s));
    }

    /** A document without pages gets one empty page; its open script runs at the default zoom. */
    @Test
    public void emptyDocumentGetsAPageAndItsOpenScript() throws Exception {
        String j = json(pdf(" js-open='app.alert(1)'", ""));
        // /Count 1 is the page tree holding the one added page; the js-open script becomes an
        // /OpenAction JavaScript action.
        assertTrue(j, j.contains("\"/Count\": 1,") && j.contains("\"/OpenAction\": {\"/JS\": \"u:app.alert(1)\""));
    }

    /** Sound and video become screen annotations over their area; a JPEG and a missing file are drawn. */
    @Test
    public void mediaClipsAreEmbedded() throws Exception {
        // Raw bytes for the audio and video files; the audio's bytes are compared with its
        // embedded stream below.
        byte[] mp3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xfb, (byte)0x90, 0x64};
        byte[] mp4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0, 'i', 's', 'o', 'm'};
        Files.write(tmp.newFile("a.mp3").toPath(), mp3);
        Files.write(tmp.newFile("b.mp4").toPath(), mp4);
        String dir = tmp.getRoot().toURI().toString();
        File f = pdf("<xep:page page-number='1' page-id='1' width='595000' height='842000'>"
            + image(dir + "a.mp3", "audio/x-mp3", 72000, 600000, 100000, 50000) + "<xep:translate x='10000' y='20000'/>"
            + image(dir + "b.mp4", null, 72000, 400000, 160000, 120000) + image("photo.jpg", null, 300000, 400000, 72000, 48000)
            + image("missing.png", "image/png", 450000, 400000, 50000, 50000) + "</xep:page>");
        String j = json(f);
        // The audio's box runs from x 72000 to 172000 and y 600000 to 650000 millipoints, which
        // gives [72,600,172,650] in points.
        assertTrue(j, j.contains("\"/Rect\": [72,600,172,650],\"/Subtype\": \"/Screen\""));
        // The translate before the video shifts it: 72+10 and 400+20 give 82 and 420, and adding
        // its 160×120 size gives 242 and 540.
        assertTrue(j, j.contains("\"/Rect\": [82,420,242,540],\"/Subtype\": \"/Screen\""));
        // Splitting on the action gives three parts, so there are exactly two renditions, one per
        // clip; the video's content type is found without a type attribute.
        assertTrue(j, j.split("\"/S\": \"/Rendition\"").length == 3 && j.contains("\"/CT\": \"u:video/mp4\""));
        // Captures the object number of the embedded file stream for a.mp3.
        Matcher m = Pattern.compile("\"/EF\": \\{\"/F\": \"(\\d+) 0 R\"\\},\"/F\": \"u:" + Pattern.quote(dir) + "a.mp3\"").matcher(j);
        assertTrue(j, m.find());
        Process p = new ProcessBuilder("qpdf", "--show-object=" + m.group(1), "--filtered-stream-data", f.getPath()).start();
        // The decoded stream must equal the written bytes exactly.
        assertArrayEquals(mp3, p.getInputStream().readAllBytes());
        String images = run("pdfimages", "-list", f.getPath());
        // Five lines: run's exit code, two header lines, and one row each for the JPEG and the
        // missing PNG; the audio and video add none.
        assertTrue(images, images.contains(" jpeg ") && images.split("\n").length == 5);
    }
}
