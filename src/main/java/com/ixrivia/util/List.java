package com.ixrivia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A Lisp-style singly linked list of cells. It serves as a list (car/cdr),
 * a queue (snoc/append at the end, shift at the front) and a vector
 * (elements, length). cdr() shares the cells of this list, so the rest of a
 * one-element list is an empty list, never null.
 */
public class List implements Cloneable {

    private static final class Cell {
        Object car;
        Cell cdr;
        Cell(Object car, Cell cdr) { this.car = car; this.cdr = cdr; }
    }

    private Cell head, tail;

    /** First element, or null for an empty list. */
    public Object car() { return head == null ? null : head.car; }

    /** The list without its first element; its cells are shared with this one. */
    public List cdr() {
        List l = new List();
        if (head != null && head.cdr != null) { l.head = head.cdr; l.tail = tail; }
        return l;
    }

    /** Adds an element at the end. */
    public void snoc(Object o) {
        Cell c = new Cell(o, null);
        if (tail == null) head = c; else tail.cdr = c;
        tail = c;
    }

    /** Adds an element at the end and returns this list, so calls can be chained. */
    public List append(Object o) { snoc(o); return this; }

    /** Adds an element at the front. */
    public void unshift(Object o) {
        head = new Cell(o, head);
        if (tail == null) tail = head;
    }

    /** Removes and returns the first element. */
    public Object shift() {
        Object o = head.car;
        if ((head = head.cdr) == null) tail = null;
        return o;
    }

    /** Last element, or null for an empty list. */
    public Object last() { return tail == null ? null : tail.car; }

    public int length() {
        int n = 0;
        for (Cell c = head; c != null; c = c.cdr) n++;
        return n;
    }

    public boolean isPair() { return head != null; }

    public boolean isEmpty() { return head == null; }

    public boolean contains(Object o) {
        for (Cell c = head; c != null; c = c.cdr) if (Objects.equals(o, c.car)) return true;
        return false;
    }

    public void clear() { head = tail = null; }

    /** Enumerates the elements from the first to the last. */
    public Enumeration elements() {
        return new Enumeration() {
            Cell c = head;
            public boolean hasMoreElements() { return c != null; }
            public Object nextElement() {
                if (c == null) throw new NoSuchElementException();
                Object o = c.car;
                c = c.cdr;
                return o;
            }
        };
    }

    /** A shallow copy: new cells holding the same elements. */
    public Object clone() {
        try {
            List l = (List) super.clone();
            l.clear();
            for (Cell c = head; c != null; c = c.cdr) l.snoc(c.car);
            return l;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
