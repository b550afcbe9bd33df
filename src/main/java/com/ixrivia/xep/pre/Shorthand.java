/*
 * Registers shorthand properties that expand one attribute value into component properties by
 * calling each component's process with the same ParserContext. init registers anonymous
 * subclasses for border and xml:lang, plus instances of four kinds: Mapping translates keywords
 * through rule strings, Pair spreads one or two values over two components, and Background and
 * Font sort their tokens by shape. Every component is reached through byName or a static Attn
 * field, so one shorthand value may set several properties in a single call.
 */
package com.ixrivia.xep.pre;

import java.util.Arrays;

/** The shorthands not written as classes of their own in pre.att. */
abstract class Shorthand extends Attn {
    Shorthand(String name) { super(name); }

    static void init() throws Exception {
        register(new Shorthand("border") {
            public void process(String s, ParserContext ctx) throws ParserException {
                // The same value goes unchanged to border-top, border-bottom, border-left and
                // border-right.
                for (String side : new String[] {"top", "bottom", "left", "right"})
                    byName("border-" + side).process(s, ctx);
            }
        });
        register(new Background());
        register(new Font());
        // Shared tail: avoid sets keep-with-* to always, and auto resets both break-* and
        // keep-with-*.
        String keep = "|avoid keep-with-*=always|auto break-*=auto keep-with-*=auto";
        // Replacing * comes before the rename, so left gives break-before=even-page and avoid
        // gives keep-with-previous=always.
        register(new Mapping("page-break-before", ("always break-*=page|left break-*=even-page|right break-*=odd-page"
                + keep).replace("*", "before").replace("keep-with-before", "keep-with-previous")));
        register(new Mapping("page-break-after", ("always break-*=page|left break-*=even-page|right break-*=odd-page"
                + keep).replace("*", "after").replace("keep-with-after", "keep-with-next")));
        register(new Mapping("page-break-inside", "avoid keep-together=always|auto keep-together=auto"));
        // The four slots are linefeed-treatment, white-space-collapse, white-space-treatment and
        // wrap-option, in that order; pre fills them with preserve, false, preserve and no-wrap.
        String ws = "linefeed-treatment=%s white-space-collapse=%s white-space-treatment=%s wrap-option=%s";
        register(new Mapping("white-space", "normal " + String.format(ws, "treat-as-space", "true",
                "ignore-if-surrounding-linefeed", "wrap") + "|pre " + String.format(ws, "preserve", "false", "preserve",
                "no-wrap") + "|nowrap " + String.format(ws, "treat-as-space", "true", "ignore-if-surrounding-linefeed", "no-wrap")));
        // Each formatted rule ends in '|', so the keywords join into one rule string whose last
        // rule, * baseline-shift, hands any other value, such as a length, to baseline-shift.
        String va = "alignment-baseline=%s baseline-shift=%s|";
        register(new Mapping("vertical-align", "baseline " + String.format(va, "baseline", "baseline") + "top "
                + String.format(va, "before-edge", "baseline") + "text-top " + String.format(va, "text-before-edge", "baseline")
                + "middle " + String.format(va, "middle", "baseline") + "bottom " + String.format(va, "after-edge", "baseline")
                + "text-bottom " + String.format(va, "text-after-edge", "baseline") + "sub " + String.format(va, "baseline", "sub")
                + "super " + String.format(va, "baseline", "super") + "* baseline-shift"));
        register(new Mapping("position", "static relative-position=static absolute-position=auto|relative "
                + "relative-position=relative absolute-position=auto|absolute absolute-position=absolute|fixed absolute-position=fixed"));
        register(new Pair("cue", "cue-before", "cue-after"));
        register(new Pair("pause", "pause-before", "pause-after"));
        // Splits at the first hyphen: en-US gives language en and country US, while fr sets only
        // language fr.
        register(new Shorthand("xml:lang") {
            public void process(String s, ParserContext ctx) throws ParserException {
                int i = s.indexOf('-');
                $language.process(i < 0 ? s : s.substring(0, i), ctx);
                if (i > 0) $country.process(s.substring(i + 1), ctx);
            }
        });
    }

    /** Sets components by keyword: rules "word comp=value comp=value|...", "* comp" for any other value. */
    static class Mapping extends Shorthand {
        private final String[] rules;

        Mapping(String name, String rules) {
            super(name);
            this.rules = rules.split("\\|");
        }

        public void process(String s, ParserContext ctx) throws ParserException {
            String v = s.trim();
            for (String r : rules) {
                // Entries are split on single spaces, so a rule string must have exactly one space
                // between them.
                String[] w = r.split(" ");
                // The * rule returns at once with the whole value, so any rule after it is never
                // reached; it has to come last.
                if (w[0].equals("*")) {
                    byName(w[1]).process(v, ctx);
                    return;
                }
                // Matching is exact and case-sensitive on the trimmed value. inherit matches every
                // rule, so each component of each rule is set to inherit, and a trailing * rule
                // passes inherit on as well.
                if (!w[0].equals(v) && !v.equals("inherit")) continue;
                for (int i = 1; i < w.length; i++) {
                    int e = w[i].indexOf('=');
                    byName(w[i].substring(0, e)).process(v.equals("inherit") ? v : w[i].substring(e + 1), ctx);
                }
                if (!v.equals("inherit")) return;
            }
            // Reached only when a keyword matched no rule and there is no * rule.
            if (!v.equals("inherit"))
                throw new ParserException("Invalid value");
        }
    }

    /** One value for both components, or two in order. */
    static class Pair extends Shorthand {
        private final String a, b;

        Pair(String name, String a, String b) {
            super(name);
            this.a = a;
            this.b = b;
        }

        public void process(String s, ParserContext ctx) throws ParserException {
            Attr[] v = AttributeParser.values(s);
            // With one value, v[0] and v[v.length - 1] are the same, so both components get it;
            // with two, the first goes to a and the second to b.
            if (v.length < 1 || v.length > 2)
                throw new ParserException("One or two values expected");
            ((Parsed) byName(a)).process(v[0], ctx);
            ((Parsed) byName(b)).process(v[v.length - 1], ctx);
        }
    }

    /** background: color, image, repeat, attachment and position in any order. */
    static class Background extends Shorthand {
        /**
         * The lists are padded with spaces so indexOf matches whole words only: " x " is not found
         * even though repeat-x contains x.
         */
        private static final String REPEAT = " repeat repeat-x repeat-y no-repeat ", ATTACH = " scroll fixed ",
            POSITION = " left right top bottom center ";

        Background() { super("background"); }

        public void process(String s, ParserContext ctx) throws ParserException {
            // inherit has to stand alone and sets all five components.
            if (s.trim().equals("inherit")) {
                for (String c : new String[] {"color", "image", "repeat", "attachment", "position"})
                    byName("background-" + c).process("inherit", ctx);
                return;
            }
            StringBuilder pos = new StringBuilder();
            // Each value is classed on its own, so order does not matter. A word that is neither a
            // color, repeat, attachment nor position keyword becomes the image; every other value
            // joins pos.
            for (Attr v : AttributeParser.values(s)) {
                // Non-word values get an empty w, and the isEmpty checks below stop indexOf("")
                // from matching at 0.
                String w = v instanceof Attr.Word ? " " + v.word() + " " : "";
                // Colors are tested first, so a color name never becomes the image.
                if (v instanceof Attr.Color || ColorSpec.predefinedColors.containsKey(w.trim()) || w.equals(" transparent "))
                    ((Parsed) $background_color).process(v, ctx);
                else if (REPEAT.indexOf(w) >= 0 && !w.isEmpty())
                    ((Parsed) $background_repeat).process(v, ctx);
                else if (ATTACH.indexOf(w) >= 0 && !w.isEmpty())
                    ((Parsed) $background_attachment).process(v, ctx);
                else if (v instanceof Attr.Word && POSITION.indexOf(w) < 0)
                    ((Parsed) $background_image).process(v, ctx);
                else
                    pos.append(v).append(' ');
            }
            // The position parts go in together and in order, e.g. "red left top" gives color red
            // and position "left top "; with no parts, background-position is not set.
            if (pos.length() > 0)
                $background_position.process(pos.toString(), ctx);
        }
    }

    /** font: [style variant weight] size[/line-height] family. */
    static class Font extends Shorthand {
        Font() { super("font"); }

        public void process(String s, ParserContext ctx) throws ParserException {
            // Spaces around '/' are removed first so size and line height stay one token: "12pt /
            // 14pt" becomes "12pt/14pt".
            String[] w = s.trim().replaceAll("\\s*/\\s*", "/").split("\\s+");
            if (w[0].equals("inherit")) {
                for (Attn a : new Attn[] {$font_style, $font_variant, $font_weight, $font_size, $line_height, $font_family})
                    a.process("inherit", ctx);
                return;
            }
            // These four are reset before reading, so any of them left out of the value goes back
            // to normal.
            $font_style.process("normal", ctx);
            $font_variant.process("normal", ctx);
            $font_weight.process("normal", ctx);
            $line_height.process("normal", ctx);
            int i = 0;
            // Leading tokens are style, variant or weight until one looks like a size; 100 to 900
            // look numeric but still count as weights. For "italic bold 12pt/14pt serif", italic
            // sets style, bold sets weight, and the loop stops at i = 2.
            for (; i < w.length - 1 && (!w[i].matches("[0-9.].*|.*small|.*large|medium|larger|smaller")
                    || w[i].matches("[1-9]00")); i++)
                (w[i].equals("small-caps") ? $font_variant : w[i].matches("italic|oblique|backslant") ? $font_style
                        : w[i].equals("normal") ? $font_style : $font_weight).process(w[i], ctx);
            // A family must follow the size: "bold 12pt" stops at i = 1, the last index, and
            // fails, as does "12pt" alone.
            if (i >= w.length - 1)
                throw new ParserException("Font size and family expected");
            // "12pt/1.2" gives size 12pt and line-height 1.2.
            int slash = w[i].indexOf('/');
            $font_size.process(slash < 0 ? w[i] : w[i].substring(0, slash), ctx);
            if (slash >= 0) $line_height.process(w[i].substring(slash + 1), ctx);
            // The remaining tokens are rejoined with single spaces, so "Times   New Roman" arrives
            // as "Times New Roman".
            $font_family.process(String.join(" ", Arrays.copyOfRange(w, i + 1, w.length)), ctx);
        }
    }
}
