// Stand-in for the libbox engine's command client options (not served by any registry): the set
// of commands a client subscribes to (Libbox.CommandGroup and the others).
package io.nekohasekai.libbox;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandClientOptions {
  private final Set<Integer> commands = ConcurrentHashMap.newKeySet();

  public void addCommand(int command) {
    commands.add(command);
  }

  boolean has(int command) {
    return commands.contains(command);
  }
}
