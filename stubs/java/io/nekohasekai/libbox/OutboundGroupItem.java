// Stand-in for the libbox binding's outbound group member (native engine not served by any
// registry): urlTestTime is the Unix second of its last successful test (0: never tested),
// urlTestDelay the measured milliseconds.
package io.nekohasekai.libbox;

/**
 * The binding's item also reports its outbound type, which this stub leaves out.
 */
public final class OutboundGroupItem {
  private final String tag;
  private final long urlTestTime;
  private final int urlTestDelay;

  OutboundGroupItem(String tag, long urlTestTime, int urlTestDelay) {
    this.tag = tag;
    this.urlTestTime = urlTestTime;
    this.urlTestDelay = urlTestDelay;
  }

  public String getTag() {
    return tag;
  }

  public long getUrlTestTime() {
    return urlTestTime;
  }

  public int getUrlTestDelay() {
    return urlTestDelay;
  }
}
