// Stand-in for the spark profiler's command handling (another mod, not served): the profiler's start
// (with a timeout, and whether to save to a file), stop and cancel. Answers go to the sender and, unless
// the broadcast is off, to the log. spark's viewer (where profiles and health reports upload) is a
// server this machine lacks, so a profile is always saved to spark's folder, and health reports fail.
package me.lucko.spark.common.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import me.lucko.spark.common.SparkPlatform;
import me.lucko.spark.common.activitylog.Activity;
import me.lucko.spark.common.command.sender.CommandSender;
import me.lucko.spark.common.sampler.Sampler;
import me.lucko.spark.common.sampler.SamplerContainer;
import net.fabricmc.loader.api.FabricLoader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandManager {
    private static final Logger LOGGER = LogManager.getLogger("spark");

    private final SparkPlatform platform;

    /** While true, answers go to the sender alone. */
    private boolean disableResponseBroadcast;

    public CommandManager(SparkPlatform platform) {
        this.platform = platform;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("spark")) {
            sender.sendMessage("You don't have permission to use spark.");
            return;
        }
        List<String> words = List.of(args);
        String command = words.isEmpty() ? "" : words.get(0);
        if (command.equals("profiler")) profiler(sender, words);
        else if (command.equals("health")) respond(sender, "The health report can't be uploaded: spark's viewer can't be reached.");
        else respond(sender, "Unknown command: " + String.join(" ", words));
    }

    private void profiler(CommandSender sender, List<String> words) {
        SamplerContainer container = platform.getSamplerContainer();
        Sampler running = container.getActiveSampler();
        String action = words.size() > 1 ? words.get(1) : "";
        switch (action) {
            case "start" -> {
                if (running != null) {
                    respond(sender, "The profiler is already running.");
                    return;
                }
                int timeout = words.indexOf("--timeout");
                long seconds = timeout >= 0 && timeout + 1 < words.size() ? Long.parseLong(words.get(timeout + 1)) : 0;
                Sampler sampler = new Sampler(seconds, profile -> finished(sender, container, profile));
                container.setActiveSampler(sampler);
                sampler.start();
                respond(sender, seconds > 0 ? "Profiler started; it stops after " + seconds + " s." : "Profiler started.");
            }
            case "stop" -> {
                if (running == null) respond(sender, "The profiler isn't running.");
                else running.stop();
            }
            case "cancel" -> {
                if (running == null) {
                    respond(sender, "The profiler isn't running.");
                } else {
                    running.cancel();
                    respond(sender, "Profiler cancelled.");
                }
            }
            default -> respond(sender, "Unknown profiler action: " + action);
        }
    }

    /** A sampler ended: its profile (none when cancelled) is saved to spark's folder and logged as the sender's. */
    private void finished(CommandSender sender, SamplerContainer container, Sampler.Ended ended) {
        container.unsetActiveSampler(ended.sampler());
        if (ended.profile() == null) return;
        try {
            Path folder = FabricLoader.getInstance().getConfigDir().resolve("spark");
            Files.createDirectories(folder);
            Path file = folder.resolve("profile-" + System.currentTimeMillis() + ".sparkprofile");
            Files.write(file, ended.profile());
            platform.getActivityLog().addToLog(new Activity(sender.toData(), System.currentTimeMillis(), "Profiler", "file", file.toString()));
            respond(sender, "The profile was saved to " + file + " (spark's viewer can't be reached to upload it).");
        } catch (IOException e) {
            respond(sender, "The profile couldn't be saved: " + e.getMessage());
        }
    }

    private void respond(CommandSender sender, String message) {
        sender.sendMessage(message);
        if (!disableResponseBroadcast) LOGGER.info("[spark] {}", message);
    }
}
