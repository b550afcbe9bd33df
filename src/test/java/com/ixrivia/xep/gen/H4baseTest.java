/*
 * Checks the order in which H4base hands back-end options to a subclass. An anonymous subclass
 * records each resetDefaultOptions and setOption call in a list, and the test compares that list
 * after two processing instructions.
 */
package com.ixrivia.xep.gen;

import static org.junit.Assert.assertEquals;

import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;

public class H4baseTest {
    /** Back-end options: configured ones (prefix stripped) after the defaults, then prefixed PIs. */
    @Test
    public void optionsComeFromTheConfigurationThenFromPIs() throws Exception {
        Properties given = new Properties();
        // Carries this back end's property prefix, so it reaches setOption stripped to level=1.
        given.setProperty("com.ixrivia.xep.H4XEP.level", "1");
        // Has another prefix and does not reach setOption.
        given.setProperty("H4PDF.compress", "true");
        Conf conf = new Conf(given);
        List<String> set = new ArrayList<String>();
        H4base gen = new H4base(new ByteArrayOutputStream(), new Session(conf, null), conf.getBackendOptions("xep")) {
            protected void resetDefaultOptions() { set.add("reset"); }
            protected void setOption(String key, String value) { set.add(key + "=" + value); }
            protected String getProcessingInstructionPrefix() { return "xep-xep-"; }
            protected String getPropertyPrefix() { return "com.ixrivia.xep.H4XEP."; }
            public String outFormat() { return "xep"; }
            public void startElement(String uri, String localName, String qName, Attributes atts) {}
            public void endElement(String uri, String localName, String qName) {}
        };
        // The PI name matches the prefix, and its padded value arrives trimmed as level=2.
        gen.processingInstruction("xep-xep-level", " 2 ");
        // A PI for another back end, which leaves the list unchanged.
        gen.processingInstruction("xep-pdf-compress", "false");
        assertEquals("[reset, level=1, level=2]", set.toString());
    }
}
