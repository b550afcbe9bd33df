package com.ixrivia.xep;

import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.ConsoleLogger;
import com.ixrivia.xep.lib.Logger;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A TrAX transformer whose result is a formatted document: the source goes through an XSLT
 * stylesheet (JAXP), or unchanged, into the formatter, and the formatted pages go to the
 * generator of the FOTarget's format. Messages go to the console.
 */
public class FOTransformer extends Transformer {
    private final FormatterImpl formatter;
    /** The stylesheet's transformer; without one, an identity that holds the parameters. */
    private final Transformer xslt;
    private final boolean identity;

    public FOTransformer(Source stylesheet, FormatterImpl formatter) throws TransformerConfigurationException {
        this.formatter = formatter;
        xslt = TransformerFactory.newInstance().newTransformer(stylesheet);
        identity = false;
    }

    /** Formats the source as it is. */
    public FOTransformer(FormatterImpl formatter) throws TransformerConfigurationException {
        this.formatter = formatter;
        xslt = TransformerFactory.newInstance().newTransformer();
        identity = true;
    }

    /**
     * The result must be an FOTarget; without a stylesheet the source must be a SAXSource with
     * its reader, whose events then go straight into the formatter.
     */
    public void transform(Source source, Result result) throws TransformerException {
        FOTarget target = (FOTarget) result;
        Logger logger = new ConsoleLogger();
        try {
            ContentHandler generator = formatter.createGenerator(target.out, target.format, null, logger);
            if (identity) {
                SAXSource in = (SAXSource) source;
                formatter.render(in.getInputSource(), in.getXMLReader(), generator, logger);
            } else {
                xslt.transform(source, new SAXResult(formatter.createContentHandler(source.getSystemId(), generator, logger)));
            }
        } catch (ConfigurationException | SAXException | IOException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * A String value is an XPath expression, as the Ant task's param gives it: "'Hello'" passes
     * the string Hello, "1+2" passes 3. Other values go to the stylesheet as they are.
     */
    public void setParameter(String name, Object value) {
        try {
            xslt.setParameter(name, value instanceof String ? XPathFactory.newInstance().newXPath().evaluate((String) value, (Object) null) : value);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid expression for parameter " + name + ": " + value, e);
        }
    }

    public Object getParameter(String name) { return xslt.getParameter(name); }

    public void clearParameters() { xslt.clearParameters(); }

    public void setURIResolver(URIResolver resolver) { xslt.setURIResolver(resolver); }

    public URIResolver getURIResolver() { return xslt.getURIResolver(); }

    public void setOutputProperties(Properties format) { xslt.setOutputProperties(format); }

    public Properties getOutputProperties() { return xslt.getOutputProperties(); }

    public void setOutputProperty(String name, String value) { xslt.setOutputProperty(name, value); }

    public String getOutputProperty(String name) { return xslt.getOutputProperty(name); }

    public void setErrorListener(ErrorListener listener) { xslt.setErrorListener(listener); }

    public ErrorListener getErrorListener() { return xslt.getErrorListener(); }
}
