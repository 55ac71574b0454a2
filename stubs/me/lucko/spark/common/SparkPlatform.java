// Stand-in for the spark profiler's platform on this client (another mod, not served): its plugin, the
// commands it runs (on a worker thread of its own, as spark does), its activity log and its sampler.
package me.lucko.spark.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import me.lucko.spark.common.activitylog.ActivityLog;
import me.lucko.spark.common.command.CommandManager;
import me.lucko.spark.common.command.sender.CommandSender;
import me.lucko.spark.common.sampler.SamplerContainer;

public class SparkPlatform {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "spark-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final SparkPlugin plugin = new SparkPlugin();
    private final CommandManager commandManager = new CommandManager(this);
    private final ActivityLog activityLog = new ActivityLog();
    private final SamplerContainer samplerContainer = new SamplerContainer();

    public SparkPlugin getPlugin() {
        return plugin;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ActivityLog getActivityLog() {
        return activityLog;
    }

    public SamplerContainer getSamplerContainer() {
        return samplerContainer;
    }

    /** Runs a spark command (its words, as typed after /spark) for [sender]; done once it has run. */
    public CompletableFuture<Void> executeCommand(CommandSender sender, String[] args) {
        return CompletableFuture.runAsync(() -> commandManager.execute(sender, args), worker);
    }
}
