/*
 * Java view of a Go-side result record with a received byte count, a failure text and a stage
 * text; every getter and setter is a native call, so no value is cached in Java. equals, hashCode
 * and toString read all three values through those getters, so two distinct handles compare equal
 * whenever their current Go values match.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OutboundPayloadResult implements Seq.Proxy {
  static {
    Libbox.touch();
  }

  public final int refnum;

  @Override
  public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
  }

  OutboundPayloadResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  /**
   * Asks Go for a new empty record through __New and registers its reference number with Seq.
   */
  public OutboundPayloadResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  private static native int __New();

  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof OutboundPayloadResult)) {
      return false;
    }
    OutboundPayloadResult that = (OutboundPayloadResult)o;
    if (this.getReceivedBytes() != that.getReceivedBytes()) {
      return false;
    }
    String thisFailure = this.getFailure();
    String thatFailure = that.getFailure();
    // Failure and stage may be null: null matches only null, otherwise String.equals decides.
    if (thisFailure == null) {
      if (thatFailure != null) {
        return false;
      }
    } else if (!thisFailure.equals(thatFailure)) {
      return false;
    }
    String thisStage = this.getStage();
    String thatStage = that.getStage();
    if (thisStage == null) {
      if (thatStage != null) {
        return false;
      }
    } else if (!thisStage.equals(thatStage)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    // The long byte count is boxed to Long so it hashes together with the two strings, matching
    // the fields equals compares.
    return Arrays.hashCode(new Object[] { getReceivedBytes(), getFailure(), getStage() });
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("OutboundPayloadResult").append("{");
    b.append("ReceivedBytes:").append(getReceivedBytes()).append(",");
    b.append("Failure:").append(getFailure()).append(",");
    b.append("Stage:").append(getStage()).append(",");
    return b.append("}").toString();
  }

  public final native long getReceivedBytes();
  public final native void setReceivedBytes(long v);

  public final native String getFailure();
  public final native void setFailure(String v);

  public final native String getStage();
  public final native void setStage(String v);
}
