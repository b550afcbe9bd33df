/*
 * Checks image loading through ImageFactory. The tests cover the errors Image.main reports, size
 * and resolution read from JPEG and PNG files, and the choice of handler by MIME type or by
 * sniffed content, with caching. They also cover parsing of MP3 and SWF media. JUnit builds a new
 * instance, and so a new factory and cache, for each test method.
 */
package com.ixrivia.graphics;

import static org.junit.Assert.*;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ImagesTest {

    private final ImageFactory factory;

    public ImagesTest() throws Exception {
        factory = new ImageFactory(null, new URLCache(), new DefaultErrorHandler());
    }

    private Image make(String src, String type) throws Exception {
        return factory.makeImage(new URLSpec(src), type);
    }

    @Test
    public void loaderReportsEachBrokenFileAndGoesOn() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Image.main(new String[] { JPEGImage.class.getName(), "examples/images/broken.jpg",
                "examples/images/photo.jpg", "examples/images/broken.jpg" });
        } finally {
            System.setErr(old);
        }
        String out = err.toString();
        // Splitting with limit -1 keeps trailing pieces, so the piece count less one is the number
        // of stack traces naming Image.main. There should be one per broken file and none
        // mentioning the good photo.
        assertEquals(out, 2, out.split("\tat com.ixrivia.graphics.Image.main", -1).length - 1);
        assertFalse(out, out.contains("photo.jpg"));
    }

    @Test
    public void bitmapsGiveSizeAndResolution() throws Exception {
        BitmapImage jpeg = (BitmapImage) make("examples/images/photo.jpg", "image/jpeg");
        assertEquals(48, jpeg.pxWidth);
        assertEquals(96, jpeg.horzResolution, 0);
        // 48 px / 96 dpi = 0.5 in = 36 pt; by the same rule the 24 pt height is 32 px.
        assertEquals(36, jpeg.width, 1e-9); // 48 px at 96 dpi
        assertEquals(24, jpeg.height, 1e-9);
        BitmapImage png = (BitmapImage) make("examples/images/logo.png", "image/png");
        assertEquals(24, png.pxWidth);
        // 5906 px/m × 0.0254 m/in ≈ 150.01 dpi, hence the small tolerance. At that resolution a
        // 7.68 pt height is 16 px.
        assertEquals(150, png.vertResolution, 0.02); // pHYs 5906 px/m
        assertEquals(7.68, png.height, 0.01);
        assertTrue(png.canCopyData);
        assertEquals(2, png.predictor);
        // interlaced RGBA: expanded, colour and alpha apart; the disc is opaque, the corner clear
        PNGImage badge = (PNGImage) make("examples/images/badge.png", null);
        assertTrue(badge.separatedAlphaChannel && !badge.canCopyData && badge.noResolution);
        ByteArrayOutputStream rgb = new ByteArrayOutputStream(), alpha = new ByteArrayOutputStream();
        badge.expandData(rgb);
        badge.expandData(alpha, null, true);
        assertEquals(40 * 40 * 3, rgb.size());
        // Pixel (20, 20) starts at byte (20 × 40 + 20) × 3, and the +2 picks its blue byte. The
        // alpha plane has one byte per pixel, so the same pixel is index 820 and index 0 is the
        // clear corner.
        assertEquals(200, rgb.toByteArray()[(20 * 40 + 20) * 3 + 2] & 0xFF);
        assertEquals(255, alpha.toByteArray()[20 * 40 + 20] & 0xFF);
        assertEquals(0, alpha.toByteArray()[0]);
    }

    @Test
    public void registryPicksHandlerByTypeOrContent() throws Exception {
        Image png = make("examples/images/logo.png", "image/png");
        // The same object comes back because a null type is settled by content and the second
        // request for the URL is served from the cache.
        assertSame(png, make("examples/images/logo.png", null)); // sniffed, and cached
        // The broken-image placeholder, asked for with an empty type, loads as the same class as
        // the PNG.
        assertSame(png.getClass(), make(factory.brokenimage.toString(), "").getClass());
        // %25 is a URL-encoded percent sign. The (atend) box is read from the trailer, 5 5 25 15,
        // which gives 20 by 10.
        Image eps = make("data:,%25!PS-Adobe-3.0 EPSF-3.0%0A%25%25BoundingBox: (atend)%0A"
            + "%25%25Trailer%0A%25%25BoundingBox: 5 5 25 15%0A", null);
        assertTrue(eps instanceof EPSImage);
        assertEquals(20, eps.width, 0);
        assertEquals(10, eps.height, 0);
        try {
            // A type with no registered handler fails even when the content is a valid PNG.
            make("examples/images/logo.png", "image/x-unknown");
            fail();
        } catch (UnregisteredMIMETypeException e) {
        }
        try {
            // Content that matches no known format fails in the same way.
            make("data:,plain text", null);
            fail();
        } catch (UnregisteredMIMETypeException e) {
        }
    }

    @Test
    public void mediaFilesParse() throws Exception {
        assertTrue(make("data:;base64,SUQzBAAAAAAAAP/7kGQ=", null) instanceof MP3);
        try {
            // A forced audio type whose data does not parse fails as a format error, not as a
            // registry error.
            make("data:,IDx", "audio/x-mp3");
            fail();
        } catch (ImageFormatException e) {
        }
        // the frame RECT (11000 x 8000 twips) of a compressed SWF lies in its zlib data
        Media swf = (Media) make("data:;base64,Q1dTBhUAAAB4nKtgYI1nYOBfwMAgwcgAAA6FAaU=", null);
        // 11000 and 8000 twips at 20 twips per pixel give 550 by 400.
        assertEquals(550, swf.pxWidth);
        assertEquals(400, swf.pxHeight);
    }
}
