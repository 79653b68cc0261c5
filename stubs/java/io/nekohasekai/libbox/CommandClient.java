// Stand-in for the libbox engine's command client (not served by any registry). connect() reaches
// the BoxService started in this process (the real client dials the engine's command socket) and
// fails when none runs; with Libbox.CommandGroup it reports the service's outbound groups at once
// and again after each URL test round. Callbacks run on the client's own thread, as in the binding.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class CommandClient {
  private final CommandClientHandler handler;
  private final CommandClientOptions options;
  private volatile BoxService service;
  private volatile ExecutorService callbacks;

  CommandClient(CommandClientHandler handler, CommandClientOptions options) {
    this.handler = handler;
    this.options = options;
  }

  public void connect() throws Exception {
    BoxService running = BoxService.running();
    if (running == null) {
      throw new Exception("dial command server: the service is not running");
    }
    callbacks = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "libbox-command-client");
      thread.setDaemon(true);
      return thread;
    });
    service = running;
    callbacks.execute(handler::connected);
    running.attach(this);
  }

  public void disconnect() throws Exception {
    BoxService attached = service;
    service = null;
    if (attached != null) {
      attached.detach(this);
    }
    ExecutorService executor = callbacks;
    if (executor != null) {
      executor.shutdown();
    }
  }

  /**
   * Groups are the only command this stub serves, so a client that subscribes to status, logs or
   * clash mode gets no callbacks for them, where the binding sends those as well.
   */
  void groupsChanged(List<OutboundGroup> groups) {
    if (service != null && options.has(Libbox.CommandGroup)) {
      deliver(() -> handler.writeGroups(new ListIterators.Groups(groups)));
    }
  }

  void serviceClosed(String message) {
    service = null;
    deliver(() -> handler.disconnected(message));
    ExecutorService executor = callbacks;
    if (executor != null) {
      executor.shutdown();
    }
  }

  /** A client that disconnected meanwhile gets nothing more. */
  private void deliver(Runnable callback) {
    ExecutorService executor = callbacks;
    try {
      if (executor != null) {
        executor.execute(callback);
      }
    } catch (RejectedExecutionException disconnected) {
      // disconnect() ended the client's thread.
    }
  }
}
