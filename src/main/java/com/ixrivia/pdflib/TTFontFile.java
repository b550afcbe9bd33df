package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded TrueType program (FontFile2). A subset holds the glyphs used, renumbered by
 * FontBox's subsetter; CIDToGIDMap maps the original glyph ids, which the text uses as CIDs, to
 * the new ones.
 */
public class TTFontFile extends PDFFontFile {

    /** The tables a PDF reader uses. */
    private static final java.util.List<String> TABLES = Arrays.asList("head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp");

    /** The subset's glyph ids (keys) and the original ones, once writeTail has made the subset. */
    Map<Integer, Integer> gidMap = Collections.emptyMap();

    TTFontFile(IndirectObject id, FontDescriptor descriptor, boolean enableSubset) {
        super(id, descriptor, enableSubset);
    }

    public String pdfFontType() {
        return "FontFile2";
    }

    void writeBody(PDFOutputStream out) {
        writeBaseData(out);
    }

    void writeTail(PDFOutputStream out) {
        byte[] font = new byte[0];
        try {
            if (enableSubset && descriptor.record.subset) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                TTFSubsetter s = subsetter(descriptor);
                s.writeToStream(b);
                font = b.toByteArray();
                gidMap = s.getGIDMap();
            } else font = descriptor.record.readFontFile();
        } catch (IOException e) {
            out.exception("Cannot embed font '" + descriptor.record.fontfile + "'", e);
        }
        writeProgram(out, font);
    }

    /** A subsetter holding glyph 0 and the glyphs of the characters used. */
    static TTFSubsetter subsetter(FontDescriptor fd) throws IOException {
        TTFSubsetter s = new TTFSubsetter(new TTFParser().parse(new RandomAccessReadBuffer(fd.record.readFontFile())), TABLES);
        TreeSet<Integer> gids = new TreeSet<Integer>(CMap.usedGlyphs(fd).keySet());
        gids.add(0);
        s.addGlyphIds(gids);
        return s;
    }

    /** Two bytes per CID: its glyph id in the subset, which the font file was written with. */
    static class CIDToGIDMap extends PDFObject {

        private final PDFFontDescriptor fontDescriptor;

        CIDToGIDMap(IndirectObject id, PDFFontDescriptor fontDescriptor) {
            super(id);
            this.fontDescriptor = fontDescriptor;
        }

        void writeBody(PDFOutputStream out) {
        }

        void writeTail(PDFOutputStream out) {
            Map<Integer, Integer> gids = ((TTFontFile)fontDescriptor.fontFile).gidMap;
            byte[] map = new byte[2 * (gids.isEmpty() ? 0 : Collections.max(gids.values()) + 1)];
            for (Map.Entry<Integer, Integer> e : gids.entrySet()) {
                map[2 * e.getValue()] = (byte)(e.getKey() >> 8);
                map[2 * e.getValue() + 1] = (byte)(int)e.getKey();
            }
            out.printStream(map);
        }
    }
}
