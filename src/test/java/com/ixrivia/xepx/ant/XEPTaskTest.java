/*
 * Runs the xep task through an Ant Project on FO and XML files under examples/, always formatting
 * to XEPOUT, and reads the text values back from the pages written. task() makes a task bound to a
 * fresh, initialised Project; each test sets input, output or destination folder, then calls
 * execute. The cases are a single file, default output names, a fileset with overwrite off, an
 * XSLT step with a parameter, and failures that must leave no output file.
 */
package com.ixrivia.xepx.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The xep task run through Ant's Project on the examples, formatting to XEPOUT. */
public class XEPTaskTest {
    /**
     * TemporaryFolder removes everything made in it after each test; the one file written to the
     * working folder is deleted by hand.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static XEPTask task(String format) {
        Project project = new Project();
        project.init();
        XEPTask t = new XEPTask();
        t.setProject(project);
        t.setFormat(format);
        return t;
    }

    /** The text values on the pages of an XEPOUT file, each followed by a space. */
    private static String text(File xep) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Only xep:text inside xep:page is read, page by page in document order.
        NodeList pages = f.newDocumentBuilder().parse(xep).getElementsByTagNameNS("http://www.ixrivia.com/XEP/xep", "page");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pages.getLength(); i++) {
            NodeList texts = ((Element) pages.item(i)).getElementsByTagNameNS("http://www.ixrivia.com/XEP/xep", "text");
            for (int j = 0; j < texts.getLength(); j++)
                b.append(((Element) texts.item(j)).getAttribute("value")).append(' ');
        }
        return b.toString();
    }

    @Test
    public void formatsOneFile() throws Exception {
        XEPTask t = task("XEP");
        File out = new File(tmp.getRoot(), "hello.xep");
        t.setIn(new File("examples/fo/hello.fo"));
        t.setOut(out);
        t.execute();
        String s = text(out);
        assertTrue(s, s.contains("Hello") && s.contains("formatter."));
    }

    @Test
    public void outputNamedFromInputWithoutExtensionOrFolder() throws Exception {
        // The folder name has a dot and the file none, so the output must be the input path plus
        // .xep instead of being cut at the folder's dot.
        File in = new File(tmp.newFolder("my.docs"), "hello");
        Files.copy(new File("examples/fo/hello.fo").toPath(), in.toPath());
        XEPTask t = task("XEP");
        t.setIn(in);
        t.execute();
        assertTrue(text(new File(in.getPath() + ".xep")).contains("Hello"));
        // A relative name with no folder, so the output goes to the working folder; the finally
        // block removes it even when the assertion fails.
        File bare = new File("XEPTaskTest-bare.xep");
        try {
            // The same task runs a second time with only the output changed.
            t.setOut(bare);
            t.execute();
            assertTrue(text(bare).contains("Hello"));
        } finally {
            bare.delete();
        }
    }

    @Test
    public void filesetSkipsUpToDateOutputAndKeepsSubfolders() throws Exception {
        File dest = tmp.newFolder();
        File upToDate = new File(dest, "hello.xep");
        // Written just now, so it is newer than the example source and counts as up to date; with
        // overwrite off it must keep its content.
        Files.writeString(upToDate.toPath(), "kept");
        XEPTask t = task("XEP");
        t.setDestdir(dest);
        t.setOverwrite(false);
        FileSet fs = new FileSet();
        fs.setDir(new File("examples/fo"));
        fs.setIncludes("**/*.fo");
        t.addFileset(fs);
        t.execute();
        assertEquals("kept", Files.readString(upToDate.toPath()));
        // The input letters/two-pages.fo must land in the same subfolder under the destination
        // folder.
        assertTrue(text(new File(dest, "letters/two-pages.xep")).contains("second"));
    }

    @Test
    public void styleWithParamTransformsFirst() throws Exception {
        XEPTask t = task("XEP");
        File out = new File(tmp.getRoot(), "report.xep");
        t.setIn(new File("examples/xml/report.xml"));
        t.setOut(out);
        t.setStyle("examples/xml/report.xsl");
        Param p = t.createParam();
        p.setName("title");
        // The value is an XPath expression, hence the inner quotes that make it a string literal.
        p.setExpression("'Annual summary'");
        t.execute();
        String s = text(out);
        assertTrue(s, s.contains("Annual") && s.contains("Costs"));
    }

    @Test
    public void failuresLeaveNoOutput() throws Exception {
        File out = new File(tmp.getRoot(), "x.xep");
        // The lowercase format name must be rejected as an unknown output format before any output
        // file exists.
        XEPTask lower = task("pdf");
        lower.setIn(new File("examples/fo/hello.fo"));
        lower.setOut(out);
        try {
            lower.execute();
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown output format"));
        }
        assertFalse(out.exists());

        File broken = tmp.newFile("broken.fo");
        // The root and layout-master-set are never closed, so parsing fails and no partial output
        // may be left behind.
        Files.writeString(broken.toPath(), "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>");
        XEPTask t = task("XEP");
        t.setIn(broken);
        t.setOut(out);
        try {
            t.execute();
            fail();
        } catch (BuildException e) {
            assertFalse(out.exists());
        }
    }
}
