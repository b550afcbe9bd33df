/*
 * Writes PDF form fields as merged field and widget dictionaries. A Fake placeholder gathers
 * settings through addColor, addFont, setProperties, setAdditionalAction and addOption, and the
 * copy constructor then carries them into a concrete subclass whose fieldType and writeFieldBody
 * supply the entries of its kind. writeAnnotBody emits the shared entries (type, name, default
 * appearance, border, triggers, appearance states) before delegating to writeFieldBody, and
 * writeSubObjects writes the appearance streams as separate objects. Radio buttons are split in
 * two: a RadioGroup is the parent field holding /Kids and the current value, and each Radio is a
 * widget that points back to it with /Parent.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLUtil;

import java.util.Enumeration;

/**
 * An interactive form field, written as one dictionary with its widget annotation. PDFDocument
 * first collects a field's settings in a placeholder (Fake) and then builds the field of the kind
 * asked for from it; the field takes over the placeholder's object number, name, rectangle, flags,
 * number, actions and colours.
 */
public abstract class AcroField extends Annot {

    /** Submit format and method names (upper case) to the codes PDFDocument switches on. */
    static final Hashtable submitActions = new Hashtable();
    static {
        // Format names FDF, HTML, XFDF and PDF map to 0 to 3, while the method names POST and GET
        // reuse 0 and 1, so either kind of name yields a code in the same small range.
        String[] s = {"FDF", "HTML", "XFDF", "PDF", "POST", "GET"};
        short[] v = {0, 1, 2, 3, 0, 1};
        for (int i = 0; i < s.length; i++) submitActions.put(s[i], Short.valueOf(v[i]));
    }

    /** The field triggers of setAdditionalAction's codes 0-9. */
    private static final String[] TRIGGERS = {"E", "X", "D", "U", "Fo", "Bl", "K", "F", "V", "C"};

    /**
     * border_style indexes the string "SDBIU" in writeAnnotBody, so it must stay within 0 to 4 or
     * charAt throws.
     */
    float border_width;
    short border_style;
    float[] border_color, background_color, current_color;
    /**
     * The first stream is the on state; every stream becomes an /AP /N entry named by its
     * streamName and is written by writeSubObjects.
     */
    List appearanceStreams = new List();
    String caption;
    /**
     * Kept so the copy constructor can pass the same corners to the superclass constructor.
     */
    float[] rect;
    /** 1 text, 2 check box, 3 radio button, 4 combo box, 5 list box; 0 for the others. */
    int type;

    private final String name;
    private int flags, fieldNo;
    /**
     * One script slot per TRIGGERS entry, indexed by the same code; a null slot writes nothing
     * into /AA.
     */
    private String[] actions = new String[TRIGGERS.length];
    /**
     * The two parts of /DA: the font operator from addFont and the last fill colour from addColor.
     */
    private String daFont, daColor;
    final List options = new List(), selected = new List();

    AcroField(String name, IndirectObject id, float x1, float y1, float x2, float y2) {
        super(id, x1, y1, x2, y2);
        this.name = name;
        rect = new float[] {x1, y1, x2, y2};
    }

    /**
     * The actions array and the colour arrays are assigned, not copied, so the new field shares
     * them with the placeholder; options, selected, appearanceStreams, caption and type are not
     * carried over and start fresh.
     */
    AcroField(AcroField g) {
        this(g.name, g.obj_id, g.rect[0], g.rect[1], g.rect[2], g.rect[3]);
        flags = g.flags;
        fieldNo = g.fieldNo;
        actions = g.actions;
        setAnnotProperties(g.getAnnotProperties());
        border_width = g.border_width;
        border_style = g.border_style;
        border_color = g.border_color;
        background_color = g.background_color;
        current_color = g.current_color;
        daFont = g.daFont;
        daColor = g.daColor;
    }

    String getSubType() {
        return "Widget";
    }

    /** /FT, or null for a field that inherits it from its parent. */
    abstract String fieldType();

    /** A fill colour operator becomes the colour of the default appearance. */
    void addColor(String op) {
        // PDF fill colour operators end in lower case (g, rg, k) and stroke ones in upper case, so
        // "0 0 1 rg" is kept and "0 0 1 RG" ignored; a later fill colour replaces an earlier one,
        // and an empty string makes charAt throw.
        if (Character.isLowerCase(op.charAt(op.length() - 1))) daColor = op;
    }

    void addFont(String fname, String tfOp) {
        // The whole Tf operator, for example "/F1 10 Tf", becomes the font part of /DA.
        daFont = tfOp;
    }

    int getProperties() {
        return flags;
    }

    void setProperties(int f) {
        // Flags accumulate by OR: setProperties(2) then setProperties(4) leaves 6, and no call
        // clears a bit.
        flags |= f;
    }

    String getName() {
        return name;
    }

    void setFieldNo(int n) {
        fieldNo = n;
    }

    int getFieldNo() {
        return fieldNo;
    }

    void setAdditionalAction(short trigger, String script) {
        // trigger indexes TRIGGERS, so 0 sets /E and 9 sets /C; a value outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException, and a second script for the same trigger replaces the
        // first.
        actions[trigger] = script;
    }

    void addOption(String option, boolean check) {
        // Every option is listed in call order; a checked one also goes into selected.
        options.append(option);
        if (check) selected.append(option);
    }

    /** The state names of the appearance streams: the first is "on". */
    String onState() {
        // URL-encoded so the state name can follow a slash as a PDF name; it reads the first
        // stream, so callers guard with isOn or an emptiness check.
        return URLUtil.urlEncode(((AppearanceStream)appearanceStreams.car()).streamName);
    }

    boolean isOn() {
        // False with no appearance streams, which keeps writeAnnotBody and Checkbox from reaching
        // onState on an empty list.
        return !appearanceStreams.isEmpty() && ((AppearanceStream)appearanceStreams.car()).initiallySelected;
    }

    private static String color(float[] c) {
        // Builds a PDF array such as [1 0 0] from the colour components, separated by single
        // spaces.
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < c.length; i++) b.append(i > 0 ? " " : "").append(PDFOutputStream.pdf_float(c[i]));
        return b.append("]").toString();
    }

    void writeAnnotBody(PDFOutputStream out) {
        // Skipped when fieldType is null, as for the placeholder and radio widgets, so those
        // dictionaries carry no /FT, /T or /Ff; /Ff appears only when some flag is set.
        if (fieldType() != null) {
            out.println("/FT /" + fieldType() + " /T " + PDFOutputStream.text(name, true) + (flags != 0 ? " /Ff " + flags : ""));
        }
        // For example, daFont "/Helv 0 Tf" with daColor "0 g" gives /DA (/Helv 0 Tf 0 g); a colour
        // without a font writes nothing.
        if (daFont != null) out.println("/DA " + PDFOutputStream.literal(daFont + (daColor != null ? " " + daColor : "")));
        // /MK is always written, possibly empty; the caption is left out for check boxes and radio
        // buttons (types 2 and 3).
        out.println("/MK <<" + (border_color != null ? " /BC " + color(border_color) : "")
            + (background_color != null ? " /BG " + color(background_color) : "")
            + (caption != null && type != 2 && type != 3 ? " /CA " + PDFOutputStream.text(caption, true) : "") + " >>");
        out.println("/BS << /W " + PDFOutputStream.pdf_float(border_width) + " /S /" + "SDBIU".charAt(border_style) + " >>");
        StringBuilder aa = new StringBuilder();
        // Entries follow TRIGGERS order, and /AA is written only if at least one script is set.
        for (int i = 0; i < TRIGGERS.length; i++)
            if (actions[i] != null) aa.append(" /" + TRIGGERS[i] + " <</S /JavaScript /JS " + PDFOutputStream.text(actions[i], true) + ">>");
        if (aa.length() > 0) out.println("/AA <<" + aa + " >>");
        // Each appearance stream becomes a named normal appearance; /AS takes the first stream's
        // name when that stream is initially selected, otherwise Off.
        if (!appearanceStreams.isEmpty()) {
            out.print("/AP << /N <<");
            for (Enumeration e = appearanceStreams.elements(); e.hasMoreElements();) {
                AppearanceStream a = (AppearanceStream)e.nextElement();
                out.print(" /" + URLUtil.urlEncode(a.streamName) + " " + a.getID().toStringR());
            }
            out.println(" >> >> /AS /" + (isOn() ? onState() : "Off"));
        }
        // The entries of the field's own kind come last, after the shared ones.
        writeFieldBody(out);
    }

    /** Entries of the field's own kind. */
    void writeFieldBody(PDFOutputStream out) {
    }

    void writeSubObjects(PDFOutputStream out) {
        // Each appearance stream is written as its own object, referenced from /AP.
        for (Enumeration e = appearanceStreams.elements(); e.hasMoreElements();) ((AppearanceStream)e.nextElement()).write(out);
    }

    /** The placeholder that collects a field's settings; it is never written. */
    static class Fake extends AcroField {
        Fake(String name, IndirectObject id, float x1, float y1, float x2, float y2) {
            super(name, id, x1, y1, x2, y2);
        }

        String fieldType() {
            return null;
        }
    }

    static class Text extends AcroField {
        private final String value;
        private final int maxLen;

        /**
         * A null value leaves out /V, and a maxLen of 0 or less leaves out /MaxLen.
         */
        Text(AcroField guard, String value, int maxLen) {
            super(guard);
            this.value = value;
            this.maxLen = maxLen;
            type = 1;
        }

        String fieldType() {
            return "Tx";
        }

        void writeFieldBody(PDFOutputStream out) {
            if (value != null) out.println("/V " + PDFOutputStream.text(value, true));
            if (maxLen > 0) out.println("/MaxLen " + maxLen);
        }
    }

    static abstract class Button extends AcroField {
        Button(AcroField guard) {
            super(guard);
        }

        Button(String name, IndirectObject id, float x1, float y1, float x2, float y2) {
            super(name, id, x1, y1, x2, y2);
        }

        String fieldType() {
            return "Btn";
        }

        static class Checkbox extends Button {
            Checkbox(AcroField guard) {
                super(guard);
                type = 2;
            }

            void writeFieldBody(PDFOutputStream out) {
                // /V repeats the /AS state, the on state name or Off; with no appearance streams
                // neither is written.
                if (!appearanceStreams.isEmpty()) out.println("/V /" + (isOn() ? onState() : "Off"));
            }
        }

        /** The parent field of radio buttons; its kids are the buttons' widgets. */
        static class RadioGroup extends Button {
            /**
             * The group's Radio widgets, listed as /Kids and written by writeSubObjects.
             */
            List buttons = new List();

            RadioGroup(String name, IndirectObject id, float x1, float y1, float x2, float y2) {
                super(name, id, x1, y1, x2, y2);
                type = 3;
            }

            /** A field without a widget of its own. */
            void writeBody(PDFOutputStream out) {
                // /Ff is written even when it is zero, because the group has no widget dictionary
                // for writeAnnotBody to fill.
                out.println("/FT /Btn /T " + PDFOutputStream.text(getName(), true) + " /Ff " + getProperties());
                List kids = new List();
                String on = null;
                for (Enumeration e = buttons.elements(); e.hasMoreElements();) {
                    Radio r = (Radio)e.nextElement();
                    kids.append(r.getID());
                    // If several buttons are on, the last one in the list sets /V; if none is, /V
                    // is left out.
                    if (r.isOn()) on = r.onState();
                }
                out.println("/Kids " + PDFOutputStream.refs(kids) + (on != null ? " /V /" + on : ""));
            }

            void writeSubObjects(PDFOutputStream out) {
                // Writes the Radio widgets in place of appearance streams.
                for (Enumeration e = buttons.elements(); e.hasMoreElements();) ((Radio)e.nextElement()).write(out);
            }
        }

        static abstract class Pushbutton extends Button {
            private final List fields;

            Pushbutton(AcroField guard, List fieldRefs) {
                super(guard);
                fields = fieldRefs;
            }

            String fields() {
                // Without /Fields the action covers all fields, so both null and an empty list
                // omit the entry.
                return fields == null || fields.isEmpty() ? "" : " /Fields " + PDFOutputStream.refs(fields);
            }

            /** Resets the given fields (names or objects), or all. */
            static class Reset extends Pushbutton {
                Reset(AcroField guard, List fieldRefs) {
                    super(guard, fieldRefs);
                }

                void writeFieldBody(PDFOutputStream out) {
                    out.println("/A << /S /ResetForm" + fields() + " >>");
                }
            }

            /** Sends the given fields (or all) to a URL. */
            static class Submit extends Pushbutton {
                private final String url;
                private int submitFlags;

                Submit(AcroField guard, List fieldRefs, String url) {
                    super(guard, fieldRefs);
                    this.url = url;
                }

                void setSubmitActionFlags(int f) {
                    // Flags accumulate by OR, as in setProperties.
                    submitFlags |= f;
                }

                void writeFieldBody(PDFOutputStream out) {
                    // The URL goes in as a literal string inside a URL file specification.
                    out.println("/A << /S /SubmitForm /F << /FS /URL /F " + PDFOutputStream.literal(url) + " >>"
                        + fields() + " /Flags " + submitFlags + " >>");
                }
            }
        }
    }

    /** A radio button: a widget whose field is its group. */
    static class Radio extends AcroField {
        private final Button.RadioGroup group;

        Radio(AcroField guard, Button.RadioGroup group) {
            super(guard);
            this.group = group;
            type = 3;
        }

        String fieldType() {
            return null;
        }

        void writeFieldBody(PDFOutputStream out) {
            // The widget's field is its group, so /FT and /T come from the parent.
            out.println("/Parent " + group.getID().toStringR());
        }
    }

    /** A combo box (type 4) or list box (type 5). */
    static class Choice extends AcroField {
        private final boolean multiselect;

        Choice(AcroField guard, boolean multiselect) {
            super(guard);
            this.multiselect = multiselect;
            type = 5;
        }

        String fieldType() {
            return "Ch";
        }

        void writeFieldBody(PDFOutputStream out) {
            out.println("/Opt " + PDFOutputStream.refs(options));
            // With multiselect, /V is an array of all selected options; otherwise it is the first
            // selected option as a text string, and with nothing selected no /V is written.
            if (multiselect && !selected.isEmpty()) out.println("/V " + PDFOutputStream.refs(selected));
            else if (!selected.isEmpty()) out.println("/V " + PDFOutputStream.text((String)selected.car(), true));
        }
    }
}
