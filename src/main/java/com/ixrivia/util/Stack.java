package com.ixrivia.util;

/**
 * A stack kept as a List whose first element is the top; elements()
 * enumerates from the top down. Null may be pushed.
 */
public class Stack extends List {

    public void push(Object o) { unshift(o); }

    public Object pop() { return shift(); }
}
