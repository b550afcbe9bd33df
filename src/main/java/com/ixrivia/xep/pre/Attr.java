package com.ixrivia.xep.pre;

import java.util.Hashtable;

/**
 * A property value. Lengths are integer millipoints. The accessors are declared here for every
 * kind and cast to the kind that has them, so asking a value for the wrong kind throws
 * ClassCastException.
 */
public abstract class Attr {
    public String word() { return ((Word) this).w; }
    public int count() { return ((Count) this).n; }
    public double real() { return ((Real) this).d; }
    public double percent() { return ((Percent) this).p; }
    /** The value in millipoints; base is what a percentage is taken of. */
    public int length(int base) { return ((Length) this).v; }

    public abstract String getTypeName();

    /** Resolves what depends on the element: em lengths, context functions, arithmetic over them. */
    public Attr evaluate(ParserContext ctx, Attn attn) throws ParserException { return this; }

    /** False for values evaluate may still change. */
    boolean isConst() { return true; }

    private static final Hashtable<String, Word> words = new Hashtable<String, Word>();

    /** The interned word, so keywords can be compared with ==. */
    public static Attr newWord(String s) {
        synchronized (words) {
            Word w = words.get(s);
            if (w == null) words.put(s, w = new Word(s));
            return w;
        }
    }

    public static final Attr auto = newWord("auto");
    static final Attr INHERIT = newWord("inherit");

    public static class Word extends Attr {
        final String w;
        Word(String w) { this.w = w; }
        public static Attr create(String s) { return newWord(s); }
        public String getTypeName() { return "word"; }
        public String toString() { return w; }
    }

    public static class Count extends Attr {
        final int n;
        public Count(int n) { this.n = n; }
        public double real() { return n; }
        public String getTypeName() { return "count"; }
        public String toString() { return Integer.toString(n); }
    }

    public static class Real extends Attr {
        final double d;
        public Real(double d) { this.d = d; }
        public String getTypeName() { return "number"; }
        public String toString() { return Double.toString(d); }
    }

    public static class Length extends Attr {
        final int v;
        public Length(int v) { this.v = v; }
        public String getTypeName() { return "length"; }
        public String toString() { return v / 1000.0 + "pt"; }
    }

    /** A length in em of the font-size in force, known only when the element is compiled. */
    static class Em extends Length {
        final double f;
        Em(double f) { super(0); this.f = f; }
        public Attr evaluate(ParserContext ctx, Attn attn) { return new Length((int) Math.round(f * ctx.fontSize(attn))); }
        boolean isConst() { return false; }
        public String toString() { return f + "em"; }
    }

    public static class Percent extends Attr {
        final double p;
        public Percent(double p) { this.p = p; }
        public int length(int base) { return (int) Math.round(base * p / 100); }
        public String getTypeName() { return "percent"; }
        public String toString() { return p + "%"; }
    }

    /** Arithmetic that cannot be folded before the base of its percentages is known. */
    public static class Expr extends Attr {
        public final char op;
        public final Attr a, b;
        Expr(char op, Attr a, Attr b) { this.op = op; this.a = a; this.b = b; }
        public int length(int base) {
            switch (op) {
            case '+': return a.length(base) + b.length(base);
            case '-': return a.length(base) - b.length(base);
            case '*': return (int) Math.round(isLen(a) ? a.length(base) * b.real() : a.real() * b.length(base));
            default: return (int) Math.round(a.length(base) / b.real());
            }
        }
        public Attr evaluate(ParserContext ctx, Attn attn) throws ParserException {
            return op(op, a.evaluate(ctx, attn), b.evaluate(ctx, attn));
        }
        boolean isConst() { return false; }
        public String getTypeName() { return "expression"; }
        public String toString() { return "(" + a + (op == '/' ? " div " : " " + op + " ") + b + ")"; }
    }

    public static class Color extends Attr {
        public static final int RGB = 0, GRAY = 1, CMYK = 2, SPOT = 3, REGISTRATION = 4;
        public final int space;
        /** r,g,b / gray / c,m,y,k / tint, each 0..1 */
        public final double[] c;
        public final String colorant;
        public final Color alt;
        public Color(int space, double[] c, String colorant, Color alt) {
            this.space = space; this.c = c; this.colorant = colorant; this.alt = alt;
        }
        public String getTypeName() { return "color"; }
        public String toString() {
            if (space == RGB)
                return String.format("#%02x%02x%02x", Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
            return new String[] {"", "gray", "cmyk", "spot", "registration"}[space] + java.util.Arrays.toString(c)
                    + (colorant != null ? colorant + "/" + alt : "");
        }
    }

    /** A function call left to the layout (proportional-column-width, rect), or one not yet evaluated. */
    public static class Func extends Attr {
        public final String name;
        public final Attr[] args;
        Func(String name, Attr[] args) { this.name = name; this.args = args; }
        public Attr evaluate(ParserContext ctx, Attn attn) throws ParserException {
            Attr[] v = new Attr[args.length];
            for (int i = 0; i < v.length; i++) v[i] = args[i].evaluate(ctx, attn);
            return AttributeParser.call(name, v, ctx, attn);
        }
        boolean isConst() { return false; }
        public String getTypeName() { return "function"; }
        public String toString() {
            StringBuilder b = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) b.append(i > 0 ? ", " : "").append(args[i]);
            return b.append(')').toString();
        }
    }

    /** A Count when the result is whole and integers went in, else a Real. */
    static Attr num(double r, boolean whole) {
        return whole && r == Math.rint(r) ? new Count((int) r) : new Real(r);
    }

    private static boolean isNum(Attr a) { return a instanceof Count || a instanceof Real; }
    private static boolean isLen(Attr a) { return a instanceof Length || a instanceof Percent || a instanceof Expr || a instanceof Func; }

    /** a op b for op in + - * / (div) % (mod), folded where both sides are known. */
    static Attr op(char op, Attr a, Attr b) throws ParserException {
        if (isNum(a) && isNum(b)) {
            double x = a.real(), y = b.real();
            return num(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y,
                    a instanceof Count && b instanceof Count);
        }
        boolean add = op == '+' || op == '-';
        if (a.getClass() == Length.class && b.getClass() == Length.class) {
            if (add) return new Length(op == '+' ? a.length(0) + b.length(0) : a.length(0) - b.length(0));
            if (op == '/') return new Real((double) a.length(0) / b.length(0));
        }
        if (add && a instanceof Percent && b instanceof Percent)
            return new Percent(op == '+' ? a.percent() + b.percent() : a.percent() - b.percent());
        if (add && isLen(a) && isLen(b))
            return new Expr(op, a, b);
        if (op == '*' && (isNum(a) && isLen(b) || isLen(a) && isNum(b)) || op == '/' && isLen(a) && isNum(b)) {
            Attr l = isNum(a) ? b : a;
            double f = op == '/' ? 1 / b.real() : isNum(a) ? a.real() : b.real();
            if (l.getClass() == Length.class) return new Length((int) Math.round(l.length(0) * f));
            if (l instanceof Percent) return new Percent(l.percent() * f);
            return new Expr(op, a, b);
        }
        throw new ParserException("Invalid operands: " + a + " " + (op == '/' ? "div" : op == '%' ? "mod" : "" + op) + " " + b);
    }
}
