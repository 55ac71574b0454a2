// Stand-in for the spark profiler's plugin on the game (another mod, not served): the client side, with
// no players who could send it commands (the game's own commands don't reach the stand-in).
package me.lucko.spark.common;

import java.util.stream.Stream;
import me.lucko.spark.common.command.sender.CommandSender;
import me.lucko.spark.common.platform.PlatformInfo;

public class SparkPlugin {
    private final PlatformInfo info = new PlatformInfo(PlatformInfo.Type.CLIENT);

    public PlatformInfo getPlatformInfo() {
        return info;
    }

    public Stream<CommandSender> getCommandSenders() {
        return Stream.empty();
    }
}
