package com.ixrivia.xep.fmt;

import com.ixrivia.graphics.Image;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Arrays;

/**
 * fo:external-graphic (and instream-foreign-object, which arrives as one): an inline atom, its
 * viewport's after edge on the baseline, showing the image scaled by content-width/-height and
 * scaling, placed in the viewport by text-align and display-align and clipped to it unless
 * overflow is visible. An image that cannot be read shows the broken-image picture.
 */
class Graphic extends Para.Atom {
    private final Pic pic;
    /** Viewport height; the content's offset in the viewport from its left and top; content size. */
    private final int h, cx, cy, cw, ch;
    private final double sx, sy;
    private final boolean clip;

    static void add(Galley g, Para p, Item.Block k, Style st) {
        if (k.atl.containsKey(Attn.$id)) p.add(new Para.Atom(WORD, st, "", k));
        p.add(new Graphic(g.bk.session, k, st, g.width));
    }

    /** width: the containing block's, the base of a percent width. */
    Graphic(Session s, Item.Block k, Style st, int width) {
        super(WORD, st, "", k);
        AttList a = k.atl;
        String type = a.get(Attn.$content_type).word();
        pic = new Pic(s, a.get(Attn.$src).word(), type.startsWith("content-type:") ? type.substring(13) : null);
        Attr vw = a.get(Attn.$inline_progression_dimension_optimum), vh = a.get(Attn.$block_progression_dimension_optimum);
        int W = vw instanceof Attr.Word ? -1 : vw.length(width), H = vh instanceof Attr.Word || vh instanceof Attr.Percent ? -1 : vh.length(0);
        Attr cwa = a.get(Attn.$content_width), cha = a.get(Attn.$content_height);
        // A clip without a size of its own (sound, video) takes content-width/-height where they are lengths, else the viewport's
        if (pic.iw == 0) pic.iw = cwa instanceof Attr.Length ? cwa.length(0) : Math.max(W, 0);
        if (pic.ih == 0) pic.ih = cha instanceof Attr.Length ? cha.length(0) : Math.max(H, 0);
        int iw = pic.iw, ih = pic.ih;
        double fx = factor(cwa, iw, W), fy = factor(cha, ih, H);
        if (a.get(Attn.$scaling) != Attr.newWord("non-uniform"))
            fx = fy = Double.isNaN(fx) ? fy : Double.isNaN(fy) ? fx : Math.min(fx, fy);
        sx = Double.isNaN(fx) ? 1 : fx;
        sy = Double.isNaN(fy) ? 1 : fy;
        cw = (int) Math.round(iw * sx);
        ch = (int) Math.round(ih * sy);
        w = W < 0 ? cw : W;
        h = H < 0 ? ch : H;
        String ta = a.get(Attn.$text_align).word();
        Attr da = a.get(Attn.$display_align);
        cx = ta.equals("center") ? (w - cw) / 2 : ta.equals("end") || ta.equals("right") ? w - cw : 0;
        cy = da == Attr.newWord("center") ? (h - ch) / 2 : da == Attr.newWord("after") ? h - ch : 0;
        clip = (cw > w || ch > h) && a.get(Attn.$overflow) != Attr.newWord("visible");
    }

    /** The scale content-width/-height c gives intrinsic size i in a viewport v long (-1: auto); NaN for auto. */
    private static double factor(Attr c, int i, int v) {
        if (!(c instanceof Attr.Word)) return (double) c.length(i) / i;
        double fit = v < 0 ? Double.NaN : (double) v / i;
        String s = c.word();
        return s.equals("scale-to-fit") ? fit : s.equals("scale-down-to-fit") ? Math.min(1, fit)
            : s.equals("scale-up-to-fit") ? Math.max(1, fit) : Double.NaN;
    }

    int above() { return h; }

    int below() { return 0; }

    void draw(BkMaker bk, Page p, int x, int y, Para.Line line) {
        Mark m = pic.mark(x + cx, y + h - cy - ch, sx, sy);
        if (clip) {
            Mark c = new Mark("clip", null, null, "x-from", x, "y-from", y, "x-till", x + w, "y-till", y + h);
            c.kids.snoc(m);
            m = c;
        }
        m.elem = ref;
        p.marks.snoc(m);
    }

    /** An image as the output names it (the broken-image picture if it cannot be read), with its intrinsic size. */
    static class Pic {
        final String src, type, base;
        int iw, ih;

        Pic(Session s, String src, String type) {
            base = s.systemId;
            Image im;
            try {
                try {
                    im = s.config.imageFactory.makeImage(new URLSpec(base == null ? null : new URLSpec(base), src), type);
                } catch (Exception e) {
                    s.error("cannot show image '" + (src.startsWith("data:") ? "data:..." : src) + "': " + e.getMessage());
                    src = s.config.BROKENIMAGE.toString();
                    im = s.config.imageFactory.makeImage(s.config.BROKENIMAGE);
                }
            } catch (Exception e) {
                throw new IllegalStateException("broken-image picture " + s.config.BROKENIMAGE, e);
            }
            this.src = src;
            this.type = im.mimetype;
            iw = (int) Math.round(im.width * 1000);
            ih = (int) Math.round(im.height * 1000);
        }

        /** The image mark: bottom left corner at x, y, scaled by sx, sy. */
        Mark mark(int x, int y, double sx, double sy) {
            Object[] at = {"src", src, "type", type, "x-from", x, "y-from", y, "scale-x", sx, "scale-y", sy,
                "width", Math.round(iw * sx), "height", Math.round(ih * sy), "base", base};
            return new Mark("image", null, null, base == null ? Arrays.copyOf(at, at.length - 2) : at);
        }
    }

    /** A block's background-image, or null if none; Elt.Open.decorate draws it. */
    static Background background(Session s, AttList a) {
        String src = a.get(Attn.$background_image).word();
        return src.equals("none") ? null : new Background(s, a, src);
    }

    /** Tiles by background-repeat from background-position-horizontal/-vertical, clipped to the block. */
    static class Background extends Pic {
        private final Attr repeat, ph, pv;

        Background(Session s, AttList a, String src) {
            super(s, src, null);
            repeat = a.get(Attn.$background_repeat);
            ph = a.get(Attn.$background_position_horizontal);
            pv = a.get(Attn.$background_position_vertical);
        }

        void draw(com.ixrivia.util.List into, int L, int B, int R, int T) {
            String r = repeat.word();
            boolean rx = r.equals("repeat") || r.equals("repeat-x"), ry = r.equals("repeat") || r.equals("repeat-y");
            int x0 = L + pos(ph, R - L - iw), y0 = T - pos(pv, T - B - ih);
            if (rx) x0 = L - Math.floorMod(L - x0, iw);
            if (ry) y0 = T + Math.floorMod(y0 - T, ih);
            Mark c = new Mark("clip", null, null, "x-from", L, "y-from", B, "x-till", R, "y-till", T);
            for (int x = x0; x < (rx ? R : x0 + 1); x += iw)
                for (int y = y0; y > (ry ? B : y0 - 1); y -= ih) c.kids.snoc(mark(x, y - ih, 1, 1));
            into.snoc(c);
        }

        /** An offset into room: a length, a percentage of it, or left/top, center, right/bottom. */
        private static int pos(Attr a, int room) {
            if (!(a instanceof Attr.Word)) return a.length(room);
            String w = a.word();
            return w.equals("center") ? room / 2 : w.equals("right") || w.equals("bottom") ? room : 0;
        }
    }
}
