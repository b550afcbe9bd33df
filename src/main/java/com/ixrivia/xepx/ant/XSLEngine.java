package com.ixrivia.xepx.ant;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.FOTarget;
import com.ixrivia.xep.FOTransformer;
import com.ixrivia.xep.FormatterImpl;
import com.ixrivia.xep.lib.ConfigurationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Basic <format> functionality.
 * <pre>
 *
 * This class implements the usage of XEP TRaX interface.
 * </pre>
 */
public class XSLEngine {
    /**
     * Maps the task's format name to the output extension and formatter type. Keys are
     * case-sensitive, so "pdf" is rejected.
     */
    private static final Hashtable formats = new Hashtable();
    static {
        formats.put("PDF", "pdf");
        formats.put("PostScript", "ps");
        formats.put("XEP", "xep");
    }

    private FOTransformer transformer = null;
    private long styleLM = 0; // Timestamp of the current stylesheet.
    private FormatterImpl formatter = null;
    private String outputFormat = null;

    public XSLEngine() throws ConfigurationException {
        formatter = new FormatterImpl();
    }

    public XSLEngine(Properties pr) throws ConfigurationException {
        formatter = new FormatterImpl(pr);
    }

    public void cleanup() {
        formatter.cleanup();
    }

    /**
     * Create the "transformer", either a trivial Identity transformer
     *or an XSLT transformer.
     */
    public String createTransformer(String style, Vector params, String format)
        throws FileNotFoundException, MalformedURLException, SAXException, TransformerConfigurationException {
        if (!formats.containsKey(format)) {
            // Unchecked, so it reaches the caller through reflection rather than as a declared
            // exception.
            throw new RuntimeException("unknown output format '" + format + "'");
        }
        outputFormat = (String) formats.get(format);

        // Remember the timestamp of the stylesheet so that output files
        // older than the stylesheet get regenerated.
        styleLM = 0;
        // Without a stylesheet the input goes through unchanged, and only its own timestamp is
        // compared with the output.
        if (style != null) {
            File styleFile = new File(style);
            // A style that is not a local file, such as a URL, leaves the timestamp at 0, so it
            // never forces regeneration.
            if (styleFile.exists()) {
                styleLM = styleFile.lastModified();
            }
            String fileURL = new URLSpec(style).toString();
            XMLReader reader = XMLReaderFactory.createXMLReader();
            SAXSource stylesrc = new SAXSource(reader, new InputSource(fileURL));
            transformer = new FOTransformer(stylesrc, formatter);
            for (Enumeration e = params.elements(); e.hasMoreElements();) {
                Param p = (Param) e.nextElement();
                // Values are passed on as given, so string values need their own quotes.
                transformer.setParameter(p.name, p.value);
            }
        } else {
            transformer = new FOTransformer(formatter);
        }

        return outputFormat;
    }

    /**
     * Format the input file into the output file unless the output
     * file is up to date.
     *@param inFile input file
     *@param outFile output file
     *@param overwrite whether to overwrite an existing output file.
     *@exception Exception thrown if the formatting fails.
     */
    public void process(File inFile,
        File outFile,
        boolean overwrite
    )
        throws Exception
    {
        // A missing output file has lastModified 0, so any existing input regenerates it even when
        // overwrite is false.
        if (overwrite
            || inFile.lastModified() > outFile.lastModified()
            || styleLM > outFile.lastModified()) {
            // Create any missing directories!
            // (They may be missing because of nested directory structures of
            // destdir_file sets or because of structures of input files.)

            makeDir(outFile);

            // Transform the input file and write the formatted result
            // to the output file.

            FilterOutputStream fos = null;

            InputSource src = new InputSource(new URLSpec(inFile.toURL().toString()).toString());
            XMLReader reader = XMLReaderFactory.createXMLReader();
            SAXSource fileSrc = new SAXSource(reader, src);

            try {
                fos = new BufferedOutputStream(new FileOutputStream(outFile));
                transformer.transform(fileSrc, new FOTarget(fos, outputFormat));
            } catch (Exception e) {
                // The stream is closed before delete so the partial file can be removed; the
                // original exception is then rethrown.
                if (fos != null) {
                    fos.close();
                }
                outFile.delete(); // Try to delete a perhaps partially generated output file.
                throw e;
            }

            fos.close();
        }
    }

    // ---------------------------------------------------------------

    private void makeDir(File name) throws IOException, SecurityException {
        String dir = name.getParent();
        // An output path whose directory cannot be created fails before any output is opened; a bare
        // file name needs no directory.
        if (dir != null && !new File(dir).isDirectory() && !new File(dir).mkdirs()) {
            throw new IOException("directory '"
                + dir + "' for target file '"
                + name + "' cannot be created");
        }
    }

    private static URL toURL(File f) throws MalformedURLException {
        String frag = f.getAbsolutePath().replace(File.separatorChar, '/');
        if (!frag.startsWith("/")) {
            frag = "/" + frag;
        }
        if (f.isDirectory() && !frag.endsWith("/")) {
            frag += "/";
        }
        return new URL("file", /* host = */ "", frag);
    }
};
