/*
 * Gathers document-level settings through setters, each turning a user keyword into its PDF name
 * or a ready-made dictionary fragment, and emits them as entries of the catalog dictionary in
 * writeBody. The pages and metadata fields must be set before writing, since both are dereferenced
 * unconditionally, and structTreeRoot must be set whenever marking is on. A failed lookup throws
 * PDFException from the setter, so a bad keyword is reported when it is given rather than when the
 * file is written.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * The document catalog. The page tree, outlines, names and structure tree are written by their
 * owners (the page tree from PDFTrailer, after the outlines have used it); the catalog writes the
 * metadata stream after itself and keeps the viewer settings, actions and form entries inline.
 *
 * Values accepted by the setters:
 * setViewMode: auto, show-none, show-bookmarks, show-thumbnails, full-screen;
 * setPageLayout: auto, single-page, one-column, two-column-left, two-column-right;
 * setViewerSetting: hide-toolbar, hide-menubar, hide-window-ui, fit-window, center-window,
 * display-document-title (several may be given, separated by spaces or commas);
 * setOpenAction zoom: null or auto (keep), fit, fit-width, fit-height, or a factor such as 1.5 or
 * 150%.
 */
public class Catalog extends PDFObject {

    Pages pages;
    XMPInfo metadata;
    Outlines outlines;
    Names names;
    StructTreeRoot structTreeRoot;

    private final Hashtable acroFonts = new Hashtable();
    private final List acroFields = new List(), outputIntents = new List();
    private final StringBuilder aa = new StringBuilder(), prefs = new StringBuilder();
    private String openAction, openActionJS, pageMode, pageLayout, lang;
    private boolean marked, pageLabels;

    /**
     * Each table alternates a user keyword with its PDF name; mapping auto to null lets a setter
     * clear the entry, which writeBody then omits.
     */
    private static final String[] VIEW = {"auto", null, "show-none", "UseNone", "show-bookmarks", "UseOutlines",
        "show-thumbnails", "UseThumbs", "full-screen", "FullScreen"};
    private static final String[] LAYOUT = {"auto", null, "single-page", "SinglePage", "one-column", "OneColumn",
        "two-column-left", "TwoColumnLeft", "two-column-right", "TwoColumnRight"};
    private static final String[] PREFS = {"hide-toolbar", "HideToolbar", "hide-menubar", "HideMenubar",
        "hide-window-ui", "HideWindowUI", "fit-window", "FitWindow", "center-window", "CenterWindow",
        "display-document-title", "DisplayDocTitle"};
    private static final String[] ACTIONS = {"js-willclose", "WC", "js-willsave", "WS", "js-didsave", "DS",
        "js-willprint", "WP", "js-didprint", "DP"};

    Catalog(IndirectObject id) {
        super(id);
    }

    String getType() {
        return "Catalog";
    }

    /** The value of a key of a key/value table, whatever its case. */
    private static String lookup(String[] table, String value, String what) {
        // Steps by two over key positions only, so a PDF name never matches as a key; for example,
        // looking up Show-Bookmarks in VIEW returns UseOutlines.
        for (int i = 0; i < table.length; i += 2)
            if (table[i].equalsIgnoreCase(value)) return table[i + 1];
        throw new PDFException("Unknown " + what + " '" + value + "'");
    }

    void addAcroFormFont(String fname, String dictEntry) {
        acroFonts.put(fname, dictEntry);
    }

    void addAcroField(AcroField field) {
        acroFields.append(field.getID());
    }

    void addOutputIntentID(IndirectObject id) {
        outputIntents.append(id);
    }

    void setOpenActionJS(String script) {
        openActionJS = script;
    }

    /**
     * A trailing percent sign divides by 100, so 150% and 1.5 both give /XYZ x y 1.5; fit-width
     * keeps only y and fit-height keeps only x.
     */
    void setOpenAction(IndirectObject page, float x, float y, String zoom) throws PDFException {
        String view;
        if (zoom == null || zoom.equalsIgnoreCase("auto")) view = "/XYZ " + PDFOutputStream.pdf_float(x) + " " + PDFOutputStream.pdf_float(y) + " null";
        else if (zoom.equalsIgnoreCase("fit")) view = "/Fit";
        else if (zoom.equalsIgnoreCase("fit-width")) view = "/FitH " + PDFOutputStream.pdf_float(y);
        else if (zoom.equalsIgnoreCase("fit-height")) view = "/FitV " + PDFOutputStream.pdf_float(x);
        else try {
            float f = zoom.endsWith("%") ? Float.parseFloat(zoom.substring(0, zoom.length() - 1)) / 100 : Float.parseFloat(zoom);
            view = "/XYZ " + PDFOutputStream.pdf_float(x) + " " + PDFOutputStream.pdf_float(y) + " " + PDFOutputStream.pdf_float(f);
        } catch (NumberFormatException e) {
            throw new PDFException("Unknown initial zoom '" + zoom + "'");
        }
        // An explicit destination wins over a JavaScript open action, because writeBody prints
        // openActionJS only when openAction is null.
        openAction = "[" + page.toStringR() + " " + view + "]";
    }

    void setMarkInfo(String value) {
        // Only the exact lower-case string true turns marking on; any other value, null included,
        // turns it off.
        marked = "true".equals(value);
    }

    void setAdditionalAction(String name, String script) throws PDFException {
        // Each call appends, so several document actions accumulate in /AA, and naming the same
        // action twice writes its key twice.
        aa.append("/" + lookup(ACTIONS, name, "document action") + " <</S /JavaScript /JS "
            + PDFOutputStream.text(script, true) + ">>");
    }

    void setViewMode(String value) throws PDFException {
        pageMode = lookup(VIEW, value, "view mode");
    }

    void setPageLayout(String value) throws PDFException {
        pageLayout = lookup(LAYOUT, value, "page layout");
    }

    void setViewerSetting(String value) throws PDFException {
        // A value such as "fit-window, center-window" yields /FitWindow true /CenterWindow true;
        // the length check drops the empty token that split returns for a leading separator.
        for (String s : value.split("[\\s,]+"))
            if (s.length() > 0) prefs.append("/" + lookup(PREFS, s, "viewer setting") + " true ");
    }

    void setPageNumbering(boolean on) {
        pageLabels = on;
    }

    void setLanguage(String lang) {
        this.lang = lang;
    }

    void writeBody(PDFOutputStream out) {
        out.println("/Pages " + pages.getID().toStringR());
        out.println("/Metadata " + metadata.getID().toStringR());
        if (outlines != null) out.println("/Outlines " + outlines.getID().toStringR());
        if (names != null) out.println("/Names " + names.getID().toStringR());
        if (marked) out.println("/StructTreeRoot " + structTreeRoot.getID().toStringR() + "\n/MarkInfo << /Marked true >>");
        if (lang != null) {
            out.print("/Lang ");
            out.println(PDFOutputStream.text(lang, false));
        }
        if (openAction != null) out.println("/OpenAction " + openAction);
        else if (openActionJS != null) out.println("/OpenAction <</S /JavaScript /JS " + PDFOutputStream.text(openActionJS, true) + ">>");
        if (aa.length() > 0) out.println("/AA <<" + aa + ">>");
        if (pageMode != null) out.println("/PageMode /" + pageMode);
        if (pageLayout != null) out.println("/PageLayout /" + pageLayout);
        if (prefs.length() > 0) out.println("/ViewerPreferences << " + prefs + ">>");
        if (pageLabels) writePageLabels(out);
        if (!outputIntents.isEmpty()) out.println("/OutputIntents " + PDFOutputStream.refs(outputIntents));
        if (!acroFields.isEmpty()) {
            // Viewers draw fields without a font of their own in Helvetica, and check marks in ZapfDingbats.
            out.print("/AcroForm << /Fields " + PDFOutputStream.refs(acroFields) + " /NeedAppearances true /DA (/Helv 0 Tf 0 g)"
                + " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
                + " /ZaDb << /Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats >>");
            // These entries are printed inside the /Font dictionary after Helv and ZaDb; they are
            // keyed by font name, so adding the same font again replaces its entry.
            for (Enumeration e = acroFonts.elements(); e.hasMoreElements();) out.print(" " + e.nextElement());
            out.println(" >> >> >>");
        }
    }

    /** Runs of decimal folios are one numbering range; any other folio is its own prefix. */
    private void writePageLabels(PDFOutputStream out) {
        out.print("/PageLabels << /Nums [");
        // Starting prev at -2 means the first decimal folio always opens a range, because any
        // folio parsed here is at least 1.
        int prev = -2;
        for (int i = 0; i <= pages.getPagesCount(); i++) {
            String label = ((Page)pages.pages.get(Integer.valueOf(i))).number;
            // The pattern allows at most nine digits and no leading zero, so parseInt cannot
            // overflow, and a folio such as 07 becomes a prefix label.
            int n = label != null && label.matches("[1-9][0-9]{0,8}") ? Integer.parseInt(label) : -2;
            if (n < 0) out.print(" " + i + " <</P " + PDFOutputStream.text(label == null ? "" : label, true) + ">>");
            else if (n != prev + 1) out.print(" " + i + " <</S /D /St " + n + ">>");
            // For folios 1, 2, iv, 5 this gives a range starting at 0 with /St 1, nothing for
            // index 1, a prefix iv at 2, then a new range at 3 with /St 5, because the prefix
            // reset prev to -2.
            prev = n;
        }
        out.println(" ] >>");
    }

    void writeSubObjects(PDFOutputStream out) {
        // The metadata stream is written after the catalog, whose body holds only a reference to
        // it.
        metadata.write(out);
    }
}
