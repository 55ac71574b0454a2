// Stand-in for the spark profiler's command sender (another mod, not served): who runs a command, told
// its answers, and that sender's name and id as spark's activity log keeps them.
package me.lucko.spark.common.command.sender;

import java.util.UUID;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    Data toData();

    final class Data {
        private final String name;
        private final UUID uniqueId;

        public Data(String name, UUID uniqueId) {
            this.name = name;
            this.uniqueId = uniqueId;
        }

        public String getName() {
            return name;
        }
    }
}
