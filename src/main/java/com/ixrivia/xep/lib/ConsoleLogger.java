package com.ixrivia.xep.lib;

import java.io.PrintStream;

/**
 * Logger for the command-line tools: prints the session to standard error, one line per state
 * and message.
 */
public class ConsoleLogger implements Logger {
    private final PrintStream out = System.err;

    public void openDocument() {}
    public void closeDocument() {}
    public void event(String name, String value) { out.println("[" + name + " " + value + "]"); }
    public void openState(String state) { out.println("(" + state); }
    public void closeState(String state) { out.println(state + ")"); }
    public void warning(String message) { out.println("[warning] " + message); }
    public void error(String message) { out.println("[error] " + message); }
    public void exception(String message, Exception e) { out.println("[error] " + message + ": " + e); }
}
