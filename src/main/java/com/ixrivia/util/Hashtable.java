package com.ixrivia.util;

/**
 * The project's hash table, used raw. The inherited clone() returns a
 * shallow copy of this class. Null keys and values are rejected, as in
 * java.util.Hashtable.
 */
public class Hashtable extends java.util.Hashtable<Object, Object> {
}
