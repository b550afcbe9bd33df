/*
 * Keeps the table of formatting properties and turns written property values into stored attribute
 * values. Attn.init reads the @P annotations on the static fields in three passes, builds a
 * Parsed, Compound or AbsoluteSide for each, registers it in a name-keyed registry and stores it
 * back in its field; it then registers the shorthand-like properties and calls Shorthand.init. At
 * parse time process(String, ParserContext) parses the text with AttributeParser, and
 * process(Attr, ParserContext) either copies the parent's value for inherit or evaluates and
 * converts the value before ctx.addAttribute stores it. Compound spreads one value over its
 * registered components, and AbsoluteSide forwards to the relative property that ctx.mode()
 * selects. init must run before byName or the static property fields are used, since until then
 * those fields hold null.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.att.BackgroundPosition;
import com.ixrivia.xep.pre.att.BorderSide;
import com.ixrivia.xep.pre.att.BorderSpacing;
import com.ixrivia.xep.pre.att.FourSides;
import com.ixrivia.xep.pre.att.PageSize;
import com.ixrivia.xep.pre.att.TextDecoration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * A property name: the registry of all properties, each with its initial value, whether it
 * inherits, and how its value is processed. Each property has a static field named "$" plus its
 * name with '-' and '.' turned into '_'. The annotated fields below are the table of the simple
 * properties: "flags initial", where the flags are 'i' (inherited) and one letter for the kind
 * ('-' for none) and a missing initial means none (N/A):
 * A absolute side, S space, R length range, K keep, P two directions (compounds, stored only as
 * their components); value kinds s string, u uri, f font family, c color, l length, b border width,
 * z font-size, w font-weight, h line-height, x font-stretch.
 */
public abstract class Attn {
    /**
     * Runtime retention is needed because init reads the annotation by reflection with
     * getAnnotation; with the default retention every field would be skipped.
     */
    @Retention(RetentionPolicy.RUNTIME) @interface P { String value(); }

    public final String name;
    /**
     * The initial value, set by init only for plain properties with an initial text; it stays null
     * for properties without one, for the absolute sides and for compounds, whose initial values
     * sit on their components.
     */
    public Attr defaultValue;
    public boolean inherited;
    /** Registration order: properties are registered before what sets them, so a higher index is less specific. */
    int index;

    public Attn(String name) { this.name = name; }

    /**
     * Parses the written text of this property and adds the result to ctx; Compound adds several
     * attributes, and AbsoluteSide adds another property's attribute.
     */
    public abstract void process(String value, ParserContext ctx) throws ParserException;

    public String toString() { return name; }

    /**
     * Name-keyed table of every registered property; its size at registration gives each property
     * its index.
     */
    private static final Hashtable registry = new Hashtable();

    /**
     * Finds a property by its written name, including component names such as
     * space-before.minimum.
     */
    public static Attn byName(String name) { return (Attn) registry.get(name); }

    /**
     * index is the registry size before insertion, so the first property gets 0 and each later one
     * the next number. A name without ':' must have a matching public static field
     * (space-before.minimum needs $space_before_minimum), or getField throws and init fails; names
     * with ':' are reachable only through byName.
     */
    static void register(Attn a) throws Exception {
        a.index = registry.size();
        registry.put(a.name, a);
        if (a.name.indexOf(':') < 0)
            Attn.class.getField("$" + a.name.replace('-', '_').replace('.', '_')).set(null, a);
    }

    /** The pseudo-property carrying character data. */
    public static Attn $TEXT;

    /** Builds the registry, once (FOPreprocessor.init): simple properties, compounds, absolute sides, shorthands. */
    static void init() throws Exception {
        // The text pseudo-property is a string-kind Parsed that is never registered, so byName
        // cannot find it and it takes no index.
        $TEXT = new Parsed("#text", 's');
        // Pass 0 builds the plain properties, pass 1 the compounds with their components, pass 2
        // the absolute sides, so relative properties get lower indexes than the absolute ones that
        // set them.
        for (int pass = 0; pass < 3; pass++)
            for (Field f : Attn.class.getFields()) {
                P p = f.getAnnotation(P.class);
                if (p == null) continue;
                // The property name comes from the field name: $font_size gives font-size. The
                // annotation text splits at its first space into flags and initial value: "iz
                // 12pt" gives flags "iz" and initial "12pt", while "A" has no space and so no
                // initial.
                String v = p.value(), name = f.getName().substring(1).replace('_', '-');
                int sp = v.indexOf(' ');
                String flags = sp < 0 ? v : v.substring(0, sp), init = sp < 0 ? null : v.substring(sp + 1);
                boolean inh = flags.charAt(0) == 'i';
                // The kind letter follows the optional 'i': "iz" gives 'z', "S" gives 'S', and
                // both "i" alone and "-" give '-'.
                char k = flags.length() > (inh ? 1 : 0) ? flags.charAt(inh ? 1 : 0) : '-';
                // A field is handled only in the pass its kind belongs to: 'A' in pass 2, S, R, K
                // or P in pass 1, every other kind in pass 0; "iK auto", for example, is built in
                // pass 1.
                if (pass != (k == 'A' ? 2 : "SRKP".indexOf(k) >= 0 ? 1 : 0)) continue;
                Parsed a = k == 'A' ? new AbsoluteSide(name) : pass == 1 ? new Compound(name, k, inh, init)
                        : new Parsed(name, k);
                a.inherited = inh;
                // An initial value is stored as constant parses it, without the kind checks and
                // conversions that convert applies to written values.
                if (init != null && pass == 0) a.defaultValue = a.constant(init);
                register(a);
            }
        // These properties are built by their own classes after the three passes, so their indexes
        // are above every table property.
        register(new BackgroundPosition("background-position"));
        for (String s : new String[] {"top", "bottom", "left", "right"}) register(new BorderSide("border-" + s));
        for (String s : new String[] {"border-width", "border-color", "border-style", "margin", "padding"})
            register(new FourSides(s, s.replace("border-", "border-*-").replace("margin", "margin-*").replace("padding", "padding-*")));
        register(new BorderSpacing("border-spacing"));
        register(new PageSize("size"));
        // text-decoration has no @P entry, so it is built by hand with initial text none and
        // marked inherited here.
        Attn td = new TextDecoration("text-decoration", "none");
        td.inherited = true;
        register(td);
        // Shorthand.init runs last, after every property above is registered.
        Shorthand.init();
    }

    /**
     * A property whose value is one expression (or, for the string kinds, the text as written),
     * evaluated and converted for its kind before it is added.
     */
    public static class Parsed extends Attn {
        /**
         * One of the value-kind letters from the table, or for a Compound its compound letter.
         */
        final char kind;

        Parsed(String name, char kind) { super(name); this.kind = kind; }

        /** The value of an initial-value string, which needs no context. */
        Attr constant(String s) throws ParserException {
            // Initials of kinds s, u and f are kept as text through AttributeParser.string; any
            // other initial is parsed and only its first value kept.
            return "suf".indexOf(kind) >= 0 ? AttributeParser.string(kind, s) : AttributeParser.values(s)[0];
        }

        public void process(String s, ParserContext ctx) throws ParserException {
            String t = s.trim();
            // For s, u and f the text is taken as written, except that inherit goes through the
            // expression path; s keeps its surrounding spaces, so a list-separator of ", " is not
            // cut, while u and f are trimmed.
            if ("suf".indexOf(kind) >= 0 && !t.equals("inherit")) {
                process(AttributeParser.string(kind, kind == 's' ? s : t), ctx);
                return;
            }
            // Every other kind needs text that parses to exactly one value; more or fewer values
            // are rejected.
            Attr[] v = AttributeParser.values(t);
            if (v.length != 1)
                throw new ParserException("One value expected");
            process(v[0], ctx);
        }

        public void process(Attr v, ParserContext ctx) throws ParserException {
            // inherit copies the parent's value for this property unchanged; any other value is
            // evaluated for this property and then checked and converted for its kind.
            ctx.addAttribute(this, v == Attr.INHERIT ? ctx.parent.get(this) : convert(v.evaluate(ctx, this), ctx));
        }

        /**
         * The absolute font-size keywords; a keyword's index is the power of 1.2 applied around
         * medium at index 3.
         */
        private static final String[] SIZES = {"xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"};
        private static final String[] STRETCH = {"ultra-condensed", "extra-condensed", "condensed", "semi-condensed",
            "normal", "semi-expanded", "expanded", "extra-expanded", "ultra-expanded"};
        /**
         * Stretch factors by index into STRETCH: condensed (index 2) gives .75, normal 1,
         * ultra-expanded 2.
         */
        private static final double[] FACTOR = {.5, .625, .75, .875, 1, 1.125, 1.25, 1.5, 2};

        private Attr convert(Attr v, ParserContext ctx) throws ParserException {
            // For a value that is not a word, w matches none of the keywords tested below.
            boolean word = v instanceof Attr.Word;
            String w = word ? v.word() : "";
            switch (kind) {
            case 'c':
                // A named colour is replaced by its Attr.Color from ColorSpec; any other value,
                // such as an unknown word, passes unchanged.
                return word && ColorSpec.predefinedColors.containsKey(w) ? (Attr) ColorSpec.predefinedColors.get(w) : v;
            case 'w': {
                // p is the parent's weight, used by bolder and lighter: with p 700, bolder gives
                // min(900, 1000) = 900; with p 300, lighter gives max(100, 0) = 100. An unknown
                // word gives 0 and a number such as 450 fails the step test, so both are rejected.
                int p = ctx.parent.get(this).count();
                int n = !word ? v.count() : w.equals("normal") ? 400 : w.equals("bold") ? 700
                        : w.equals("bolder") ? Math.min(900, p + 300) : w.equals("lighter") ? Math.max(100, p - 300) : 0;
                if (n < 100 || n > 900 || n % 100 != 0)
                    throw new ParserException("Invalid font weight");
                return new Attr.Count(n);
            }
            case 'x': {
                int i = Arrays.asList(STRETCH).indexOf(w);
                double p = ctx.parent.get(this).real();
                // A percentage becomes a factor, 150% giving 1.5, before the keyword test; wider
                // multiplies the parent's factor by 1.25 and narrower by .8, so 1.0 becomes 1.25
                // or 0.8, and a plain number is rejected.
                if (v instanceof Attr.Percent) return new Attr.Real(v.percent() / 100);
                if (i < 0 && !w.equals("wider") && !w.equals("narrower"))
                    throw new ParserException("Invalid font stretch");
                return new Attr.Real(i >= 0 ? FACTOR[i] : w.equals("wider") ? p * 1.25 : p * .8);
            }
            case 'h':
                // normal is the factor 1.2, and a plain number is stored as a Real factor;
                // anything else must pass length, and a result that is not an Attr.Length is
                // turned into one with v.length given ctx.fontSize(this).
                if (w.equals("normal")) return new Attr.Real(1.2);
                if (v instanceof Attr.Count || v instanceof Attr.Real) return new Attr.Real(v.real());
                v = length(v);
                return v instanceof Attr.Length ? v : new Attr.Length(v.length(ctx.fontSize(this)));
            case 'z': {
                // p is the parent's font size; keywords scale 12000 by powers of 1.2, so medium
                // gives 12000, large 14400 and xx-small 6944, while larger and smaller multiply or
                // divide p by 1.2 and round.
                int p = ctx.parent.get(this).length(0), i = Arrays.asList(SIZES).indexOf(w);
                if (word && i < 0 && !w.equals("larger") && !w.equals("smaller"))
                    throw new ParserException("Invalid font size");
                if (word) return new Attr.Length((int) Math.round(i >= 0 ? 12000 * Math.pow(1.2, i - 3) : w.equals("larger") ? p * 1.2 : p / 1.2));
                v = length(v);
                // A non-keyword value must pass length; a result that is not already an
                // Attr.Length is turned into one against the parent size p.
                return v instanceof Attr.Length ? v : new Attr.Length(v.length(p));
            }
            case 'b':
                // Border widths take thin, medium and thick as 500, 1000 and 2000; every other
                // value takes the length path of 'l'.
                if (word && (w.equals("thin") || w.equals("medium") || w.equals("thick")))
                    return new Attr.Length(w.equals("thin") ? 500 : w.equals("medium") ? 1000 : 2000);
                // fall through
            case 'l':
                return length(v);
            // Other kinds, including '-' and the compound letters, keep the evaluated value
            // unchanged.
            default:
                return v;
            }
        }

        /** A length kind takes lengths and keywords; a bare 0 is 0pt. */
        static Attr length(Attr v) throws ParserException {
            // Both 0 and 0.0 become a zero Length; other numbers and colours are rejected, and
            // every other value, such as a length, a percentage or a word like auto, passes as it
            // is.
            if ((v instanceof Attr.Count || v instanceof Attr.Real) && v.real() == 0) return new Attr.Length(0);
            if (v instanceof Attr.Count || v instanceof Attr.Real || v instanceof Attr.Color)
                throw new ParserException("Length expected: " + v);
            return v;
        }
    }

    /**
     * A property with components (space, length range, keep, two directions). A single value sets
     * the length components (all for keeps and directions); two values set the two directions.
     */
    static class Compound extends Parsed {
        /**
         * Component names by kind, in the order of "SRKP": a space has five, a range three, a keep
         * three, and a two-direction compound two.
         */
        private static final String[][] PARTS = {
            {"minimum", "optimum", "maximum", "conditionality", "precedence"},
            {"minimum", "optimum", "maximum"},
            {"within-line", "within-column", "within-page"},
            {"inline-progression-direction", "block-progression-direction"}};
        final Parsed[] parts;

        Compound(String name, char kind, boolean inh, String init) throws Exception {
            super(name, kind);
            // The initial text is split on spaces and spread over the components; every compound
            // entry in the table has an initial text.
            String[] comp = PARTS["SRKP".indexOf(kind)], iv = init.split(" ");
            parts = new Parsed[comp.length];
            for (int i = 0; i < comp.length; i++) {
                // The first three components of S, R and P hold lengths checked by length(); keep
                // components and the conditionality and precedence of spaces keep their value
                // unchecked. Each component inherits like its compound.
                Parsed p = parts[i] = new Parsed(name + "." + comp[i], i < 3 && kind != 'K' ? 'l' : '-');
                p.inherited = inh;
                // A missing initial falls back to discard for conditionality, 0 for precedence and
                // the first initial otherwise: space-before "0pt" gives 0pt, 0pt, 0pt, discard, 0,
                // while leader-length "0pt 12pt 100%" gives each range part its own.
                p.defaultValue = p.constant(i < iv.length ? iv[i] : i == 3 ? "discard" : i == 4 ? "0" : iv[0]);
                // Components are registered inside the constructor, before init registers the
                // compound itself, so each has a lower index than its compound.
                register(p);
            }
        }

        public void process(String s, ParserContext ctx) throws ParserException {
            Attr[] v = AttributeParser.values(s);
            // Two values set the two directions of a P compound in order: border-separation "1pt
            // 2pt" gives 1pt inline and 2pt block; any count other than one is rejected otherwise.
            if (kind == 'P' && v.length == 2) {
                parts[0].process(v[0], ctx);
                parts[1].process(v[1], ctx);
            } else if (v.length != 1)
                throw new ParserException("One value expected");
            else
                process(v[0], ctx);
        }

        public void process(Attr v, ParserContext ctx) throws ParserException {
            // A space value other than inherit sets only minimum, optimum and maximum, so this
            // call adds no conditionality or precedence; inherit and the other kinds set all
            // components, each evaluating and converting the value itself.
            for (int i = 0; i < (kind == 'S' && v != Attr.INHERIT ? 3 : parts.length); i++)
                parts[i].process(v, ctx);
        }
    }

    /**
     * A property named by an absolute side or dimension; its value goes to the relative property
     * for the writing-mode. Margins go to the spaces and are kept for the indents.
     */
    public static class AbsoluteSide extends Parsed {
        /**
         * Row 0 lists the absolute names; row ctx.mode() + 1 gives the relative name in the same
         * column. Row 1 maps top to before and left to start, row 2 swaps start and end, row 3
         * maps top and bottom to start and end and swaps the two dimensions.
         */
        static final String[][] SIDES = {{"top", "bottom", "left", "right", "height", "width"},
            {"before", "after", "start", "end", "block-progression-dimension", "inline-progression-dimension"},
            {"before", "after", "end", "start", "block-progression-dimension", "inline-progression-dimension"},
            {"start", "end", "after", "before", "inline-progression-dimension", "block-progression-dimension"}};
        private final int side;
        private final String pattern;

        AbsoluteSide(String name) {
            super(name, 'l');
            int s = 0;
            while (name.indexOf(SIDES[0][s]) < 0) s++;
            side = s;
            // The pattern puts * where the side was: border-top-color gives border-*-color and
            // margin-left gives space-*; height and width use the pattern * and so become the
            // whole dimension name.
            pattern = s > 3 ? "*" : name.replace(SIDES[0][s], "*").replace("margin", "space");
        }

        public void process(Attr v, ParserContext ctx) throws ParserException {
            // For example, in mode 0 margin-left gives start and is sent to space-start, and width
            // is sent to inline-progression-dimension.
            String rel = SIDES[ctx.mode() + 1][side];
            if (name.startsWith("margin") && v != Attr.INHERIT) {
                v = v.evaluate(ctx, this);
                // A margin word such as auto counts as a zero length, and any other value must
                // pass length; start and end margins are also kept in ctx.margins for the indents.
                v = v instanceof Attr.Word ? new Attr.Length(0) : length(v);
                if (rel.equals("start") || rel.equals("end")) ctx.margins.put(rel, v);
            }
            ((Parsed) byName(pattern.replace("*", rel))).process(v, ctx);
        }
    }

    /**
     * Holds the named-colour table that convert uses for colour properties.
     */
    public static class ColorSpec {
        /** The named colours: name -> Attr.Color. */
        public static final Hashtable predefinedColors = new Hashtable();
        static {
            // Alternating names and six-digit hex codes, read two at a time below.
            String[] c = ("black 000000 silver c0c0c0 gray 808080 white ffffff maroon 800000 red ff0000 purple 800080 "
                    + "fuchsia ff00ff green 008000 lime 00ff00 olive 808000 yellow ffff00 navy 000080 blue 0000ff "
                    + "teal 008080 aqua 00ffff orange ffa500").split(" ");
            // AttributeParser.hex builds each Attr.Color; the table is filled once, when the class
            // is initialised.
            for (int i = 0; i < c.length; i += 2) predefinedColors.put(c[i], AttributeParser.hex(c[i + 1]));
        }
    }

    // Compound components and shorthands: registered by the code above.
    public static Attn $space_before_minimum, $space_before_optimum, $space_before_maximum, $space_before_conditionality,
        $space_before_precedence, $space_after_minimum, $space_after_optimum, $space_after_maximum,
        $space_after_conditionality, $space_after_precedence, $space_start_minimum, $space_start_optimum,
        $space_start_maximum, $space_start_conditionality, $space_start_precedence, $space_end_minimum,
        $space_end_optimum, $space_end_maximum, $space_end_conditionality, $space_end_precedence,
        $block_progression_dimension_minimum, $block_progression_dimension_optimum, $block_progression_dimension_maximum,
        $inline_progression_dimension_minimum, $inline_progression_dimension_optimum,
        $inline_progression_dimension_maximum, $leader_length_minimum, $leader_length_optimum, $leader_length_maximum,
        $keep_together_within_line, $keep_together_within_column, $keep_together_within_page,
        $keep_with_next_within_line, $keep_with_next_within_column, $keep_with_next_within_page,
        $keep_with_previous_within_line, $keep_with_previous_within_column, $keep_with_previous_within_page,
        $border_separation_inline_progression_direction, $border_separation_block_progression_direction,
        $background_position, $border_top, $border_bottom, $border_left, $border_right, $border_width, $border_color,
        $border_style, $margin, $padding, $border_spacing, $size, $text_decoration, $border, $background, $font,
        $page_break_after, $page_break_before, $page_break_inside, $white_space, $vertical_align, $position, $cue,
        $pause;

    // XSL 1.0 properties (XSL 1.0 section 7 order)
    @P("s none") public static Attn $source_document;
    /**
     * In the entries below "s none" is a string property whose initial is the text none, while "s"
     * alone has no initial value.
     */
    @P("s none") public static Attn $role;
    @P("- auto") public static Attn $absolute_position;
    @P("l auto") public static Attn $top, $right, $bottom, $left;
    @P("is center") public static Attn $azimuth;
    @P("u none") public static Attn $cue_after, $cue_before;
    @P("i level") public static Attn $elevation;
    @P("- 0ms") public static Attn $pause_after, $pause_before;
    @P("i medium") public static Attn $pitch, $speech_rate, $volume;
    @P("i 50") public static Attn $pitch_range, $richness, $stress;
    @P("s auto") public static Attn $play_during;
    @P("i normal") public static Attn $speak;
    @P("i once") public static Attn $speak_header;
    @P("i continuous") public static Attn $speak_numeral;
    @P("i none") public static Attn $speak_punctuation;
    @P("is ") public static Attn $voice_family;
    @P("- scroll") public static Attn $background_attachment;
    @P("c transparent") public static Attn $background_color;
    @P("u none") public static Attn $background_image;
    @P("- repeat") public static Attn $background_repeat;
    @P("- 0%") public static Attn $background_position_horizontal, $background_position_vertical;
    @P("c #000") public static Attn $border_before_color, $border_after_color, $border_start_color, $border_end_color;
    @P("- none") public static Attn $border_before_style, $border_after_style, $border_start_style, $border_end_style;
    @P("b 0pt") public static Attn $border_before_width, $border_after_width, $border_start_width, $border_end_width;
    /**
     * Absolute-side entries carry no initial value; they are built as AbsoluteSide in pass 2 and
     * forward to the matching relative property, such as border-before-color.
     */
    @P("A") public static Attn $border_top_color, $border_bottom_color, $border_left_color, $border_right_color,
        $border_top_style, $border_bottom_style, $border_left_style, $border_right_style, $border_top_width,
        $border_bottom_width, $border_left_width, $border_right_width;
    @P("l 0pt") public static Attn $padding_before, $padding_after, $padding_start, $padding_end;
    @P("A") public static Attn $padding_top, $padding_bottom, $padding_left, $padding_right;
    @P("if Helvetica") public static Attn $font_family;
    @P("i auto") public static Attn $font_selection_strategy;
    /**
     * z kind: size keywords and larger or smaller are handled in convert, while the initial 12pt
     * is only parsed.
     */
    @P("iz 12pt") public static Attn $font_size;
    @P("ix 1.0") public static Attn $font_stretch;
    @P("i none") public static Attn $font_size_adjust;
    @P("i normal") public static Attn $font_style, $font_variant;
    @P("iw 400") public static Attn $font_weight;
    @P("is none") public static Attn $country, $language;
    @P("is auto") public static Attn $script;
    @P("i false") public static Attn $hyphenate;
    @P("is \u2010") public static Attn $hyphenation_character;
    @P("i 2") public static Attn $hyphenation_push_character_count, $hyphenation_remain_character_count;
    @P("A") public static Attn $margin_top, $margin_bottom, $margin_left, $margin_right;
    /**
     * The spaces are compounds built in pass 1; their five components start as 0pt, 0pt, 0pt,
     * discard and 0.
     */
    @P("S 0pt") public static Attn $space_before, $space_after, $space_start, $space_end;
    @P("il 0pt") public static Attn $start_indent, $end_indent;
    @P("- static") public static Attn $relative_position;
    @P("- auto") public static Attn $alignment_adjust, $alignment_baseline, $dominant_baseline;
    @P("- baseline") public static Attn $baseline_shift;
    @P("i auto") public static Attn $display_align;
    @P("i before") public static Attn $relative_align;
    /**
     * Dimension ranges: each of the three components starts as auto.
     */
    @P("R auto") public static Attn $block_progression_dimension, $inline_progression_dimension;
    @P("l auto") public static Attn $content_height, $content_width;
    @P("A") public static Attn $height, $width;
    @P("l 0pt") public static Attn $max_height, $min_height, $min_width;
    @P("l none") public static Attn $max_width;
    @P("i uniform") public static Attn $scaling;
    @P("- auto") public static Attn $scaling_method;
    @P("i auto") public static Attn $hyphenation_keep;
    @P("i no-limit") public static Attn $hyphenation_ladder_count;
    @P("il 0pt") public static Attn $last_line_end_indent, $text_indent;
    /**
     * h kind: the initial 1.2 is a plain factor, like the one convert gives for normal.
     */
    @P("ih 1.2") public static Attn $line_height;
    @P("i consider-shifts") public static Attn $line_height_shift_adjustment;
    @P("i max-height") public static Attn $line_stacking_strategy;
    @P("i treat-as-space") public static Attn $linefeed_treatment;
    @P("i ignore-if-surrounding-linefeed") public static Attn $white_space_treatment;
    @P("i start") public static Attn $text_align;
    @P("i relative") public static Attn $text_align_last;
    @P("i true") public static Attn $white_space_collapse;
    @P("i wrap") public static Attn $wrap_option;
    @P("s") public static Attn $character;
    @P("i normal") public static Attn $letter_spacing, $word_spacing;
    @P("- auto") public static Attn $suppress_at_line_break, $treat_as_word_space;
    @P("s none") public static Attn $text_shadow;
    @P("i none") public static Attn $text_transform;
    @P("ic #000") public static Attn $color;
    @P("s") public static Attn $color_profile_name;
    @P("- auto") public static Attn $rendering_intent;
    @P("- none") public static Attn $clear, $float;
    @P("- auto") public static Attn $break_after, $break_before;
    /**
     * keep-together is the only keep compound marked inherited, so its three components inherit
     * too; keep-with-next and keep-with-previous do not.
     */
    @P("iK auto") public static Attn $keep_together;
    @P("K auto") public static Attn $keep_with_next, $keep_with_previous;
    @P("i 2") public static Attn $orphans, $widows;
    @P("- auto") public static Attn $clip, $overflow;
    @P("i 0") public static Attn $reference_orientation;
    @P("- none") public static Attn $span;
    @P("i none") public static Attn $leader_alignment;
    @P("i space") public static Attn $leader_pattern;
    @P("il use-font-metrics") public static Attn $leader_pattern_width;
    /**
     * The only compound with three initials: minimum 0pt, optimum 12pt, maximum 100%.
     */
    @P("iR 0pt 12pt 100%") public static Attn $leader_length;
    @P("i solid") public static Attn $rule_style;
    @P("il 1pt") public static Attn $rule_thickness;
    @P("-") public static Attn $active_state;
    @P("i true") public static Attn $auto_restore;
    @P("s") public static Attn $case_name, $case_title;
    @P("l 0pt") public static Attn $destination_placement_offset;
    @P("u ") public static Attn $external_destination;
    @P("- false") public static Attn $indicate_destination;
    @P("s ") public static Attn $internal_destination;
    @P("- replace") public static Attn $show_destination;
    @P("- show") public static Attn $starting_state;
    @P("- xsl-any") public static Attn $switch_to;
    @P("s use-target-processing-context") public static Attn $target_presentation_context;
    @P("s document-root") public static Attn $target_processing_context;
    @P("s use-normal-stylesheet") public static Attn $target_stylesheet;
    @P("s ") public static Attn $marker_class_name, $retrieve_class_name;
    @P("- first-starting-within-page") public static Attn $retrieve_position;
    @P("- page-sequence") public static Attn $retrieve_boundary;
    @P("s 1") public static Attn $format;
    @P("s") public static Attn $grouping_separator;
    @P("- 0") public static Attn $grouping_size;
    @P("- auto") public static Attn $letter_value;
    @P("- any") public static Attn $blank_or_not_blank, $odd_or_even, $page_position;
    @P("- 1") public static Attn $column_count;
    @P("l 12pt") public static Attn $column_gap;
    @P("l 0pt") public static Attn $extent;
    @P("s ") public static Attn $flow_name, $master_name, $master_reference, $region_name;
    @P("- auto") public static Attn $force_page_count, $initial_page_number, $media_usage;
    @P("- no-limit") public static Attn $maximum_repeats;
    @P("l auto") public static Attn $page_height, $page_width;
    @P("- false") public static Attn $precedence;
    @P("- 0") public static Attn $border_after_precedence, $border_before_precedence, $border_end_precedence,
        $border_start_precedence;
    @P("i collapse") public static Attn $border_collapse;
    /**
     * border-separation is a P compound: one value sets both directions, two values set them in
     * order.
     */
    @P("iP 0pt") public static Attn $border_separation;
    @P("i before") public static Attn $caption_side;
    @P("-") public static Attn $column_number;
    @P("l auto") public static Attn $column_width;
    @P("i show") public static Attn $empty_cells;
    @P("- false") public static Attn $ends_row, $starts_row, $table_omit_footer_at_break, $table_omit_header_at_break;
    @P("- 1") public static Attn $number_columns_repeated, $number_columns_spanned, $number_rows_spanned;
    @P("- auto") public static Attn $table_layout;
    @P("i ltr") public static Attn $direction;
    @P("i 0deg") public static Attn $glyph_orientation_horizontal;
    @P("i auto") public static Attn $glyph_orientation_vertical;
    @P("l use-font-metrics") public static Attn $text_altitude, $text_depth;
    @P("- normal") public static Attn $unicode_bidi;
    @P("i lr-tb") public static Attn $writing_mode;
    @P("s auto") public static Attn $content_type;
    @P("s") public static Attn $id, $ref_id;
    @P("il 6pt") public static Attn $provisional_label_separation;
    @P("il 24pt") public static Attn $provisional_distance_between_starts;
    @P("i true") public static Attn $score_spaces;
    @P("u") public static Attn $src;
    @P("i visible") public static Attn $visibility;
    @P("- auto") public static Attn $z_index;

    // Extension properties
    @P("s") public static Attn $initial_destination, $js_open, $js_willclose, $js_willsave, $js_didsave, $js_willprint,
        $js_didprint, $name, $value, $ref_key, $index_key, $change_bar_class;
    /**
     * Extension properties use the same flag syntax as the XSL ones above.
     */
    @P("s .") public static Attn $leader_dot;
    @P("is , ") public static Attn $list_separator;
    @P("is \u2013") public static Attn $range_separator;
    /**
     * The colour kind, so named colours are looked up in ColorSpec.
     */
    @P("ic #000") public static Attn $change_bar_color;
    @P("il 6pt") public static Attn $change_bar_offset;
    @P("i start") public static Attn $change_bar_placement;
    @P("i none") public static Attn $change_bar_style;
    /**
     * b kind: thin, medium and thick are accepted besides lengths.
     */
    @P("ib 1pt") public static Attn $change_bar_width;
}
