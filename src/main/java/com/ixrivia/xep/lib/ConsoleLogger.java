package com.ixrivia.xep.lib;

import com.ixrivia.util.DefaultErrorHandler;

/**
 * Logger for the command-line tools: prints the session to standard error, one line per state
 * and message.
 */
public class ConsoleLogger extends DefaultErrorHandler implements Logger {
    public void openDocument() {}
    public void closeDocument() {}
    public void event(String name, String value) { System.err.println("[" + name + " " + value + "]"); }
    public void openState(String state) { System.err.println("(" + state); }
    public void closeState(String state) { System.err.println(state + ")"); }
}
