package com.ixrivia.xep.lib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The formatter's configuration. Values come from the bundled xep.properties, then the file
 * named by the system property com.ixrivia.xep.CONFIG, then the system properties
 * com.ixrivia.xep.NAME, then the Properties handed to the formatter; a later source overrides
 * an earlier one. Keys are read without the com.ixrivia.xep. prefix.
 */
public class Conf {
    public static final String PREFIX = "com.ixrivia.xep.";

    /** All configured values, prefix stripped. */
    public final Properties props;

    public boolean VALIDATE;
    public int STRICTNESS;
    public boolean DISCARD_IF_NOT_VALID;
    public URLSpec VALIDATOR_STYLESHEET;
    public boolean SUPPORT_XSL11;
    public URLSpec XSL11_TO_XSL10RX_STYLESHEET;
    public boolean FOOTNOTE_REORDERING;
    public URLSpec FOOTNOTE_REORDERING_STYLESHEET;
    /** Default page size in points, for default-page-width() and default-page-height(). */
    public double PAGE_WIDTH;
    public double PAGE_HEIGHT;
    /** The picture drawn for an image that is missing or cannot be shown. */
    public URLSpec BROKENIMAGE;
    public boolean PUT_STAMP;
    /** Text drawn on every page instead of the default stamp; null for none. */
    public String CUSTOM_STAMP;
    /** Licence flags for the XPS back end. Nothing in the program sets them. */
    public boolean XPS = false;
    public boolean XPSTrial = false;

    public URLCache cache;
    public FontCatalog fontCatalog;
    public ImageFactory imageFactory;

    public Conf(Properties given) throws ConfigurationException {
        props = load();
        if (given != null)
            for (Enumeration e = given.propertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                props.setProperty(k.startsWith(PREFIX) ? k.substring(PREFIX.length()) : k, given.getProperty(k));
            }
        try {
            VALIDATE = flag("VALIDATE");
            STRICTNESS = Integer.parseInt(props.getProperty("STRICTNESS", "1").trim());
            DISCARD_IF_NOT_VALID = flag("DISCARD_IF_NOT_VALID");
            VALIDATOR_STYLESHEET = url("VALIDATOR_STYLESHEET");
            SUPPORT_XSL11 = flag("SUPPORT_XSL11");
            XSL11_TO_XSL10RX_STYLESHEET = url("XSL11_TO_XSL10RX_STYLESHEET");
            FOOTNOTE_REORDERING = flag("FOOTNOTE_REORDERING");
            FOOTNOTE_REORDERING_STYLESHEET = url("FOOTNOTE_REORDERING_STYLESHEET");
            PAGE_WIDTH = Double.parseDouble(props.getProperty("PAGE_WIDTH", "612").trim());
            PAGE_HEIGHT = Double.parseDouble(props.getProperty("PAGE_HEIGHT", "792").trim());
            BROKENIMAGE = url("BROKENIMAGE");
            PUT_STAMP = flag("PUT_STAMP");
            CUSTOM_STAMP = props.getProperty("CUSTOM_STAMP");
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Invalid number in the configuration", e);
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Invalid location in the configuration", e);
        }
        caches();
    }

    /** Makes a new resource cache with the font catalog and image factory that read through it. */
    private void caches() throws ConfigurationException {
        cache = new URLCache();
        try {
            fontCatalog = new FontCatalog(cache, new DefaultErrorHandler());
            imageFactory = new ImageFactory(fontCatalog, cache, new DefaultErrorHandler());
        } catch (FontConfigurationException e) {
            throw new ConfigurationException(e.getMessage(), e);
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Invalid location in the configuration", e);
        }
        imageFactory.brokenimage = BROKENIMAGE;
    }

    private boolean flag(String key) {
        return Boolean.valueOf(props.getProperty(key, "false").trim()).booleanValue();
    }

    private URLSpec url(String key) throws MalformedURLException {
        String v = props.getProperty(key);
        return v == null ? null : new URLSpec(v.trim());
    }

    /**
     * Reads the configuration sources that do not depend on the caller: the bundled file, the
     * CONFIG file and the system properties.
     */
    public static Properties load() throws ConfigurationException {
        Properties p = new Properties();
        try {
            read(p, Conf.class.getResourceAsStream("/com/ixrivia/xep/xep.properties"));
            String file = System.getProperty(PREFIX + "CONFIG");
            if (file != null)
                read(p, new FileInputStream(file));
        } catch (IOException e) {
            throw new ConfigurationException("Cannot read the configuration", e);
        }
        for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (k.startsWith(PREFIX))
                p.setProperty(k.substring(PREFIX.length()), System.getProperty(k));
        }
        return p;
    }

    private static void read(Properties p, InputStream in) throws IOException {
        try {
            p.load(in);
        } finally {
            in.close();
        }
    }

    /** The generator class of an output format (backend.FORMAT in the configuration), or null. */
    public static String getBackendClassName(String format) throws ConfigurationException {
        return load().getProperty("backend." + format);
    }

    /**
     * The configured options of a format's back end: the keys CLASS.NAME, CLASS the short name
     * of its class (H4PDF.compress), as NAME (compress).
     */
    public Properties getBackendOptions(String format) throws ConfigurationException {
        String c = getBackendClassName(format);
        String prefix = c.substring(c.lastIndexOf('.') + 1) + ".";
        Properties options = new Properties();
        for (String k : props.stringPropertyNames())
            if (k.startsWith(prefix))
                options.setProperty(k.substring(prefix.length()), props.getProperty(k));
        return options;
    }

    /** Drops the cached resources: fonts, images and the files read for them. */
    public void cleanup() {
        try {
            caches();
        } catch (ConfigurationException e) {
            throw new IllegalStateException(e); // the same calls succeeded in the constructor
        }
    }
}
