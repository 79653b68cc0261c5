// Host stand-in (Robolectric shadow, registered in src/test/resources/robolectric.properties) for
// the native methods of io.nekohasekai.libbox.OutboundPayloadProbe. The host builds no tunnel:
// measure() needs the outbound in the running stand-in BoxService and its server to accept a TCP
// connection, then fetches the target on the host's own path, sessionCount times, counting up to
// perSessionBytes each (uploading as many first when asked). cancel() ends a running measure.
// Stages and failures use the words the app reads (WireStage.fromOutboundProbe, WireFailure).
// OutboundPayloadResult is the app's own class (src/main/java), so it is reached by reflection.
package hoststubs;

import go.Seq;
import io.nekohasekai.libbox.BoxService;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "io.nekohasekai.libbox.OutboundPayloadProbe", isInAndroidSdk = false)
public class ShadowOutboundPayloadProbe {
  private static final int TIMEOUT_MILLIS = 5_000;
  private volatile boolean cancelled;
  private volatile HttpURLConnection current;

  @Implementation
  protected static int __New() {
    return Seq.newRefnum();
  }

  @Implementation
  protected void cancel() {
    cancelled = true;
    HttpURLConnection connection = current;
    if (connection != null) {
      connection.disconnect();
    }
  }

  @Implementation
  protected Object measure(String tag, String target, long perSessionBytes, boolean requireUpload, int sessionCount)
      throws ReflectiveOperationException {
    Result result = new Result(Class.forName("io.nekohasekai.libbox.OutboundPayloadResult", true, getClass().getClassLoader()));
    BoxService service = BoxService.running();
    InetSocketAddress server = service == null ? null : service.server(tag);
    result.setStage("outbound_dial");
    if (server == null) {
      result.setFailure("engine");
      return result.value;
    }
    long received = 0;
    try {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), TIMEOUT_MILLIS);
      }
      for (int session = 0; session < sessionCount; session++) {
        if (cancelled) {
          throw new IOException("canceled");
        }
        result.setStage("control_transfer");
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        current = connection;
        try {
          connection.setConnectTimeout(TIMEOUT_MILLIS);
          connection.setReadTimeout(TIMEOUT_MILLIS);
          if (requireUpload) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(perSessionBytes);
            try (OutputStream output = connection.getOutputStream()) {
              byte[] zeros = new byte[8192];
              for (long left = perSessionBytes; left > 0; left -= Math.min(left, zeros.length)) {
                output.write(zeros, 0, (int) Math.min(left, zeros.length));
              }
            }
          }
          if (connection.getResponseCode() / 100 != 2) {
            result.setFailure("http");
            return result.value;
          }
          long sessionBytes = 0;
          try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while (sessionBytes < perSessionBytes
                && (read = input.read(buffer, 0, (int) Math.min(buffer.length, perSessionBytes - sessionBytes))) > 0) {
              sessionBytes += read;
              received += read;
              result.setReceivedBytes(received);
            }
          }
          if (sessionBytes < perSessionBytes) {
            throw new IOException("short payload: " + sessionBytes + " of " + perSessionBytes + " bytes");
          }
        } finally {
          current = null;
          connection.disconnect();
        }
      }
    } catch (SocketTimeoutException failed) {
      result.setFailure("timeout");
    } catch (SSLException failed) {
      result.setFailure("tls");
    } catch (UnknownHostException failed) {
      result.setFailure("dns");
    } catch (IOException failed) {
      String message = failed.getMessage();
      result.setFailure(message != null && message.toLowerCase().contains("reset") ? "reset" : "io");
    }
    return result.value;
  }

  private static final class Result {
    final Object value;
    private final Method setReceivedBytes;
    private final Method setFailure;
    private final Method setStage;

    Result(Class<?> type) throws ReflectiveOperationException {
      value = type.getConstructor().newInstance();
      setReceivedBytes = type.getMethod("setReceivedBytes", long.class);
      setFailure = type.getMethod("setFailure", String.class);
      setStage = type.getMethod("setStage", String.class);
    }

    void setReceivedBytes(long v) {
      invoke(setReceivedBytes, v);
    }

    void setFailure(String v) {
      invoke(setFailure, v);
    }

    void setStage(String v) {
      invoke(setStage, v);
    }

    private void invoke(Method setter, Object v) {
      try {
        setter.invoke(value, v);
      } catch (ReflectiveOperationException failed) {
        throw new IllegalStateException(failed);
      }
    }
  }
}
