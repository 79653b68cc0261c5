// Host stand-in (Robolectric shadow, registered in src/test/resources/robolectric.properties) for
// the native methods of io.nekohasekai.libbox.OutboundPayloadResult: the Go struct's three fields
// are kept in this shadow.
package hoststubs;

import go.Seq;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "io.nekohasekai.libbox.OutboundPayloadResult", isInAndroidSdk = false)
public class ShadowOutboundPayloadResult {
  private long receivedBytes;
  private String failure;
  private String stage;

  @Implementation
  protected static int __New() {
    return Seq.newRefnum();
  }

  @Implementation
  protected long getReceivedBytes() {
    return receivedBytes;
  }

  @Implementation
  protected void setReceivedBytes(long v) {
    receivedBytes = v;
  }

  @Implementation
  protected String getFailure() {
    return failure;
  }

  @Implementation
  protected void setFailure(String v) {
    failure = v;
  }

  @Implementation
  protected String getStage() {
    return stage;
  }

  @Implementation
  protected void setStage(String v) {
    stage = v;
  }
}
