package com.ixrivia.xep.lib;

import com.ixrivia.util.Stack;

/**
 * State of one formatting run: the configuration it uses, the open change bars, and the logger
 * that every stage reports to. A null logger drops the messages.
 */
public class Session implements Logger {
    public final Conf config;
    private final Logger logger;

    /** Change bars begun and not yet ended (Item.ChangeBar), innermost first. */
    public final Stack cbStack = new Stack();

    /** The system id of the document being compiled (relative image sources resolve against it), or null. */
    public String systemId;

    public Session(Conf config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public void openDocument() { if (logger != null) logger.openDocument(); }
    public void closeDocument() { if (logger != null) logger.closeDocument(); }
    public void event(String name, String value) { if (logger != null) logger.event(name, value); }
    public void openState(String state) { if (logger != null) logger.openState(state); }
    public void closeState(String state) { if (logger != null) logger.closeState(state); }
    public void warning(String message) { if (logger != null) logger.warning(message); }
    public void error(String message) { if (logger != null) logger.error(message); }
    public void exception(String message, Exception e) { if (logger != null) logger.exception(message, e); }
}
