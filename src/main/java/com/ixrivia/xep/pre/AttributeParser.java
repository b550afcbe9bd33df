/*
 * Turns an XSL property string into Attr values through recursive descent: sum reads product
 * terms, product reads unary terms, unary reads primary, and all of them advance the shared cursor
 * p over s. Operators are combined through Attr.op as soon as both operands are read, so constant
 * arithmetic is folded while parsing. A function call whose name is in the first group of FUNCS
 * and whose arguments are all constant is run at once by call with no context. Any other call is
 * kept as an Attr.Func, and Attr.evaluate later runs it through call with the element's context.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.pre.att.Alias;

import java.util.Arrays;
import java.util.Vector;

/**
 * The expression language of XSL property values: numbers, lengths with units, percentages,
 * colours, words, strings, + - * div mod, parentheses and function calls. What needs the element
 * (em, from-parent() ...) is left in the value and resolved by Attr.evaluate.
 */
public class AttributeParser {
    /**
     * UNITS and FACTORS are parallel arrays. The first six units give millipoints (2.54cm is 2.54
     * * 72000 / 2.54 = 72000), em and ex give a fraction of the font size, angles are scaled to
     * degrees, times to milliseconds and frequencies to hertz.
     */
    private static final String[] UNITS = {"pt", "pc", "in", "cm", "mm", "px", "em", "ex", "deg", "grad", "rad", "ms", "s", "Hz", "kHz"};
    private static final double[] FACTORS = {1000, 12000, 72000, 72000 / 2.54, 7200 / 2.54, 750, 1, .5, 1, .9, 180 / Math.PI, 1, 1000, 1, 1000};
    /** Known functions; those after '|' need the element. */
    private static final String FUNCS = " rgb rgb-icc abs floor ceiling round min max proportional-column-width rect"
            + " | from-parent inherited-property-value default-page-width default-page-height body-start label-end ";

    private final String s;
    /**
     * Each parsing method leaves p just past what it consumed.
     */
    private int p = 0;

    private AttributeParser(String s) { this.s = s; }

    /** Builds the property registry. */
    public static void init() throws InternalException {
        try {
            Attn.init();
        } catch (Exception e) {
            throw new InternalException("Cannot build the property table: " + e);
        }
    }

    /**
     * Splits a value into its space-separated expressions (Token.VALUE) and any stray punctuation
     * (a token whose type is the character). A minus after a space and before a non-space is a sign,
     * so "1pt -2pt" is two values and "1pt - 2pt" one.
     */
    public static Vector parseShorthand(String s) throws ParserException {
        AttributeParser ap = new AttributeParser(s);
        Vector v = new Vector();
        while (ap.skip()) {
            char c = s.charAt(ap.p);
            // These characters cannot start a value, so each one becomes a token of its own and
            // scanning goes on after it.
            if (",)*+/".indexOf(c) >= 0) {
                ap.p++;
                v.add(new Token(c, null));
            } else
                v.add(new Token(Token.VALUE, ap.sum(true)));
        }
        return v;
    }

    /** The values of s, which must hold nothing else. */
    static Attr[] values(String s) throws ParserException {
        Vector v = parseShorthand(s);
        Attr[] a = new Attr[v.size()];
        for (int i = 0; i < a.length; i++) {
            Token t = (Token) v.get(i);
            // Only VALUE tokens are allowed here, so a stray comma or operator is an error.
            if (t.type != Token.VALUE)
                throw new ParserException("Unexpected " + t.getTypeName() + " in \"" + s + "\"");
            a[i] = t.value;
        }
        return a;
    }

    /** A string-valued property: uri (url(...) and quotes removed), font family list, or text as is. */
    static Attr string(char kind, String t) {
        // For a uri, "url('a.png')" loses url( ) and then its quotes, giving a.png. For a font
        // list, "'Times', serif" gives Times,serif.
        if (kind == 'u')
            t = unquote(t.startsWith("url(") && t.endsWith(")") ? t.substring(4, t.length() - 1) : t);
        else if (kind == 'f') {
            StringBuilder b = new StringBuilder();
            for (String f : t.split(",")) b.append(b.length() > 0 ? "," : "").append(unquote(f));
            t = b.toString();
        }
        return new Attr.Word(t);
    }

    private static String unquote(String t) {
        t = t.trim();
        // A quote is removed only when the same quote both starts and ends the text, so a lone
        // quote character is kept.
        return t.length() > 1 && (t.charAt(0) == '\'' || t.charAt(0) == '"') && t.endsWith(t.substring(0, 1))
                ? t.substring(1, t.length() - 1) : t;
    }

    private boolean skip() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        return p < s.length();
    }

    private static boolean nameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.';
    }

    private boolean keyword(String k) {
        // The word must end at the end of s or before a character that cannot be part of a name,
        // so "divx" does not match div.
        return s.startsWith(k, p) && (p + k.length() == s.length() || !nameChar(s.charAt(p + k.length())));
    }

    private Attr sum(boolean list) throws ParserException {
        Attr a = product();
        // q marks p before the whitespace that skip passes over, so a break can rewind to it. It
        // also lets p > q detect a space before '-'. In "1pt -2pt" the '-' has a space before it
        // and '2' after it, so the sum stops and -2pt becomes the next value. "1pt - 2pt" and
        // "1pt-2pt" are both subtractions.
        for (int q = p; skip(); q = p) {
            char c = s.charAt(p);
            if (c != '+' && c != '-'
                    || c == '-' && list && p > q && p + 1 < s.length() && !Character.isWhitespace(s.charAt(p + 1))) {
                p = q;
                break;
            }
            p++;
            a = Attr.op(c, a, product());
        }
        return a;
    }

    private Attr product() throws ParserException {
        Attr a = unary();
        for (int q = p; skip(); q = p) {
            char op = s.charAt(p) == '*' ? '*' : keyword("div") ? '/' : keyword("mod") ? '%' : 0;
            if (op == 0) {
                p = q;
                break;
            }
            p += op == '*' ? 1 : 3;
            a = Attr.op(op, a, unary());
        }
        return a;
    }

    private Attr unary() throws ParserException {
        if (skip() && s.charAt(p) == '-') {
            p++;
            // A minus sign is applied as multiplication by Count -1, so -2pt folds to
            // Length(-2000) and --1 folds to Count 1.
            return Attr.op('*', new Attr.Count(-1), unary());
        }
        return primary();
    }

    private Attr primary() throws ParserException {
        if (!skip())
            throw new ParserException("Value expected in \"" + s + "\"");
        char c = s.charAt(p);
        int b = p;
        if (Character.isDigit(c) || c == '.') {
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
            String num = s.substring(b, p);
            double n = Double.parseDouble(num);
            // Only a '%' that directly follows the digits makes a percentage.
            if (s.startsWith("%", p)) {
                p++;
                return new Attr.Percent(n);
            }
            while (p < s.length() && Character.isLetter(s.charAt(p))) p++;
            String unit = s.substring(b + num.length(), p);
            // With no unit, "3" gives Count 3 and "3.0" gives Real 3.0.
            if (unit.isEmpty())
                return Attr.num(n, num.indexOf('.') < 0);
            int u = Arrays.asList(UNITS).indexOf(unit);
            if (u < 0)
                throw new ParserException("Unknown unit '" + unit + "' in \"" + s + "\"");
            n *= FACTORS[u];
            // Indexes below 6 are absolute lengths rounded to millipoints, so 1.5pt gives 1500 and
            // 1px gives 750. Indexes 6 and 7 keep a font-size factor in an Em, so 2ex gives
            // Em(1.0). Any other unit gives a Real, so 1s gives Real 1000.
            return u < 6 ? new Attr.Length((int) Math.round(n)) : u < 8 ? new Attr.Em(n) : new Attr.Real(n);
        }
        if (c == '(') {
            p++;
            // Inside parentheses the list rule is off, so a '-' there always subtracts.
            Attr a = sum(false);
            if (!skip() || s.charAt(p++) != ')')
                throw new ParserException("Missing ')' in \"" + s + "\"");
            return a;
        }
        if (c == '\'' || c == '"') {
            // The string ends at the next matching quote, and there are no escapes. When indexOf
            // returns -1, p becomes 0, which marks a string with no closing quote.
            p = s.indexOf(c, p + 1) + 1;
            if (p == 0)
                throw new ParserException("Unterminated string in \"" + s + "\"");
            return new Attr.Word(s.substring(b + 1, p - 1));
        }
        if (c == '#') {
            for (p++; p < s.length() && nameChar(s.charAt(p)); p++);
            String h = s.substring(b + 1, p);
            // Three or six hex digits make a colour. Anything else stays a word that keeps its
            // '#', as with the profile names that rgb-icc reads.
            return h.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}") ? hex(h) : Attr.newWord(s.substring(b, p));
        }
        if (!Character.isLetter(c) && c != '_')
            throw new ParserException("Unexpected '" + c + "' in \"" + s + "\"");
        while (p < s.length() && nameChar(s.charAt(p))) p++;
        String n = s.substring(b, p);
        if (!s.startsWith("(", p))
            return Attr.newWord(n);
        if (n.equals("url")) {
            // the argument may be an unquoted URI
            p = s.indexOf(')', p) + 1;
            if (p == 0)
                throw new ParserException("Missing ')' in \"" + s + "\"");
            return string('u', s.substring(b, p));
        }
        Vector args = new Vector();
        // A comma is skipped only before an argument after the first. The loop ends at ')'.
        for (p++; !(skip() && s.charAt(p) == ')'); ) {
            if (!args.isEmpty() && s.charAt(p) == ',') p++;
            args.add(sum(true));
        }
        p++;
        Attr[] a = (Attr[]) args.toArray(new Attr[0]);
        // FUNCS starts and ends with a space, so searching for " name " matches whole names only.
        int i = FUNCS.indexOf(" " + n + " ");
        if (i < 0)
            throw new ParserException("Unknown function " + n + "() in \"" + s + "\"");
        // A call that needs the element, or that has an argument that evaluate may still change,
        // stays a Func. For example, max(1em, 2pt) is kept because Em is not constant.
        boolean known = i < FUNCS.indexOf('|');
        for (Attr x : a) known &= x.isConst();
        return known ? call(n, a, null, null) : new Attr.Func(n, a);
    }

    static Attr.Color hex(String h) {
        if (h.length() == 3)
            h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
        int v = Integer.parseInt(h, 16);
        // "ff00aa" splits into the bytes 255, 0 and 170, which give the components 1.0, 0.0 and
        // about 0.667.
        return new Attr.Color(Attr.Color.RGB, new double[] {(v >> 16) / 255.0, (v >> 8 & 255) / 255.0, (v & 255) / 255.0}, null, null);
    }

    /** A function on evaluated arguments; ctx is null while parsing, when only the first group is called. */
    static Attr call(String n, Attr[] a, ParserContext ctx, Attn attn) throws ParserException {
        try {
            switch (n) {
            case "rgb":
                return rgb(a);
            case "rgb-icc":
                return icc(a);
            case "abs":
                return a[0] instanceof Attr.Length ? new Attr.Length(Math.abs(a[0].length(0)))
                        : Attr.num(Math.abs(a[0].real()), a[0] instanceof Attr.Count);
            case "floor":
                return Attr.num(Math.floor(a[0].real()), true);
            case "ceiling":
                return Attr.num(Math.ceil(a[0].real()), true);
            case "round":
                // Rounding is floor(x + .5), so 2.5 gives 3 and -2.5 gives -2.
                return Attr.num(Math.floor(a[0].real() + .5), true);
            case "min":
            case "max": {
                // Both arguments are compared as millipoints when the first is a Length, and as
                // reals otherwise. The winning argument itself is returned. On a tie, min returns
                // the second argument and max returns the first.
                boolean l = a[0] instanceof Attr.Length;
                double x = l ? a[0].length(0) : a[0].real(), y = l ? a[1].length(0) : a[1].real();
                return (x < y) == n.equals("min") ? a[0] : a[1];
            }
            case "from-parent":
                return ctx.parent.get(property(a, ctx, attn));
            case "inherited-property-value": {
                Attn t = property(a, ctx, attn);
                return t.inherited ? ctx.parent.get(t) : t.defaultValue;
            }
            case "default-page-width":
                // The configured size is multiplied by 1000, so it is treated as points and
                // converted to millipoints.
                return new Attr.Length((int) Math.round(ctx.session.config.PAGE_WIDTH * 1000));
            case "default-page-height":
                return new Attr.Length((int) Math.round(ctx.session.config.PAGE_HEIGHT * 1000));
            case "body-start":
                return Attr.op('+', ctx.listBlock.get(Attn.$start_indent), ctx.listBlock.get(Attn.$provisional_distance_between_starts));
            case "label-end":
                // label-end is 100% - (body-start - provisional-label-separation). A percentage
                // mixed with lengths stays an Expr until length(base) supplies the base.
                return Attr.op('-', new Attr.Percent(100), Attr.op('-', call("body-start", a, ctx, attn),
                        ctx.listBlock.get(Attn.$provisional_label_separation)));
            default:
                // Names that reach this point, such as proportional-column-width and rect, are
                // left to the layout as Func values.
                return new Attr.Func(n, a);
            }
        } catch (RuntimeException e) {
            // Errors from unsuitable arguments, such as ClassCastException from an accessor of the
            // wrong kind or an index past the end of the argument array, are reported as a
            // ParserException.
            throw new ParserException("Cannot evaluate " + new Attr.Func(n, a));
        }
    }

    /** The property a function names, or the one being computed; an alias stands for its target. */
    private static Attn property(Attr[] a, ParserContext ctx, Attn attn) {
        // A call with no arguments refers to the property being computed.
        Attn t = a.length == 0 ? attn : Attn.byName(a[0].word());
        return t instanceof Alias ? ((Alias) t).resolveAlias(ctx) : t;
    }

    private static double unit(Attr x, double max) {
        // A percentage is read out of 100 and a number out of max, so 50% gives 0.5 and 128 out of
        // 255 gives about 0.502.
        return x instanceof Attr.Percent ? x.percent() / 100 : x.real() / max;
    }

    private static Attr.Color rgb(Attr[] a) {
        return new Attr.Color(Attr.Color.RGB, new double[] {unit(a[0], 255), unit(a[1], 255), unit(a[2], 255)}, null, null);
    }

    /** rgb-icc(r, g, b, profile, ...) with the profiles #Grayscale, #CMYK, #SpotColor, #Registration. */
    private static Attr.Color icc(Attr[] a) {
        String profile = a[3].word();
        int space = Arrays.asList("", "#Grayscale", "#CMYK", "#SpotColor", "#Registration").indexOf(profile);
        // An unknown profile, or an empty one, falls back to plain rgb of the first three
        // arguments.
        if (space < 1)
            return rgb(a);
        Attr.Color alt = null;
        if (space == Attr.Color.SPOT) {
            Attr[] r = a.clone();
            // For a spot colour the arguments from index 6 onward move to index 3 after the first
            // three. With rgb-icc(r, g, b, #SpotColor, name, tint, #CMYK, c, m, y, k), which has
            // 11 arguments, the alternate becomes icc(r, g, b, #CMYK, c, m, y, k). When there are
            // no extra arguments, the alternate is the plain rgb colour.
            System.arraycopy(a, 6, r, 3, a.length - 6);
            alt = a.length > 6 ? icc(Arrays.copyOf(r, a.length - 3)) : rgb(a);
        }
        // For a spot colour the components start at 5, because index 4 holds the colorant name.
        // CMYK reads four components, and every other profile reads one.
        int from = space == Attr.Color.SPOT ? 5 : 4;
        double[] c = new double[space == Attr.Color.CMYK ? 4 : 1];
        for (int i = 0; i < c.length; i++) c[i] = unit(a[from + i], 1);
        return new Attr.Color(space, c, space == Attr.Color.SPOT ? a[4].word() : null, alt);
    }
}
