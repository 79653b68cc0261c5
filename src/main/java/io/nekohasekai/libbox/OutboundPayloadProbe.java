/*
 * Java handle to a Go-side payload probe: the object holds only a reference number, and each
 * operation crosses into native code. measure runs a transfer through the named outbound tag
 * toward a target, using the given byte count per session, session count and upload flag, and
 * returns an OutboundPayloadResult; cancel is the native stop call on the same probe.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OutboundPayloadProbe implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public final int refnum;

  /**
   * Adds a Go-side reference for this handle through Seq and returns the same number for passing
   * across the boundary.
   */
  @Override
  public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
  }

  OutboundPayloadProbe(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  public OutboundPayloadProbe() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  private static native int __New();

  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof OutboundPayloadProbe)) {
      return false;
    }
    OutboundPayloadProbe that = (OutboundPayloadProbe)o;
    return true;
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] { });
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OutboundPayloadProbe").append("{");
    return b.append("}").toString();
  }

  public native void cancel();

  public native OutboundPayloadResult measure(String tag, String target, long perSessionBytes, boolean requireUpload, int sessionCount);
}
