/*
 * Writes a media rendition dictionary. Its /C entry points to a media clip data object, and its /P
 * entry holds the play parameters: optional controller display, duration, repeat count and volume.
 * The clip object gets its number and is built only during writeBody, and writeSubObjects writes
 * it afterwards.
 */
package com.ixrivia.pdflib;

class PDFRendition extends PDFObject {
  boolean show_controls;
  IndirectObject mid;
  IndirectObject fs_id;
  PDFMediaClipData mcd;
  String type;
  String alt;
  String policy;
  String duration;
  float pm;
  int volume;

  PDFRendition(IndirectObject id, IndirectObject fs_id, boolean show_controls, String type, String alt, String policy, String dur, float pm, int v) {
    super(id);
    this.show_controls = show_controls;
    this.fs_id = fs_id;
    this.type = type;
    this.alt = alt;
    this.policy = policy;
    this.duration = dur;
    this.pm = pm;
    this.volume = v;
  }

  void writeBody(PDFOutputStream out) {
    mid = new IndirectObject(out.lastObjectNumber++);
    mcd = new PDFMediaClipData(mid, fs_id, type, alt, policy);
    out.print("/C "+mid.toStringR()+"/P<</BE<<");
    if (show_controls) {
      out.print("/C true");
    }
    // A duration other than the two keywords is written as a number of seconds, e.g. "12.5" gives
    // /D <</S/T/T<</S/S/V 12.5>>>>.
    if (duration.equals("intrinsic")) {
      out.print("/D <</S/I>>");
    } else if (duration.equals("infinity")) {
      out.print("/D <</S/F>>");
    } else {
      out.print("/D <</S/T/T<</S/S/V "+duration+">>>>");
    }
    out.print("/RC "+pm);
    out.print("/V "+volume);
    out.print(">>>>/S/MR");
  }

  void writeSubObjects(PDFOutputStream out) {
    if (mid != null) {
      mcd.write(out);
    }
  }
}
