// Stand-in for the libbox engine's command client callbacks (gomobile binding interface; the
// native engine is not served by any registry). The stand-in client calls them from its own thread.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
  void clearLogs();
  void connected();
  void disconnected(String message);
  void initializeClashMode(StringIterator modeList, String currentMode);
  void setDefaultLogLevel(int level);
  void updateClashMode(String newMode);
  void writeConnectionEvents(ConnectionEvents events);
  void writeGroups(OutboundGroupIterator groups);
  void writeLogs(LogIterator messageList);
  void writeOutbounds(OutboundGroupItemIterator message);
  void writeStatus(StatusMessage message);
}
