package com.ixrivia.xep;

import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;

import java.util.Properties;

/**
 * The formatter. Its configuration is the bundled one with the system properties
 * com.ixrivia.xep.NAME over it, and the given Properties over those.
 */
public class FormatterImpl extends FormatterCore {
    public FormatterImpl() throws ConfigurationException {
        this(null);
    }

    public FormatterImpl(Properties options) throws ConfigurationException {
        super(new Conf(options));
    }
}
