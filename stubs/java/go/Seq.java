// Stand-in for the gomobile runtime of the native libbox engine (not served by any registry):
// it keeps the Java proxies that the bindings register against their reference numbers.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Seq {
  public interface Proxy {
    int incRefnum();
  }

  private static final AtomicInteger nextRefnum = new AtomicInteger(1);
  private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();

  private Seq() {}

  /** A fresh reference number for an object that the stand-in engine creates. */
  public static int newRefnum() {
    return nextRefnum.getAndIncrement();
  }

  public static void incGoRef(int refnum, Proxy proxy) {
    tracked.put(refnum, proxy);
  }

  public static void trackGoRef(int refnum, Proxy proxy) {
    tracked.put(refnum, proxy);
  }
}
