// Stand-in for the spark profiler's sampler (another mod, not served): it samples every thread's stack
// every 20 ms until its timeout or a stop, then hands on the profile; a cancelled one hands on none.
// The profile is the stand-in's own text: a header with the JVM's arguments (user folders' names hidden,
// as spark keeps them private) and each sampled stack, outermost frame first, with its count.
package me.lucko.spark.common.sampler;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Sampler {
    private static final long INTERVAL_MILLIS = 20;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "spark-sampler");
        thread.setDaemon(true);
        return thread;
    });

    /** How a sampler ended: its profile, or null when cancelled. */
    public record Ended(Sampler sampler, byte[] profile) {
    }

    private final long timeoutSeconds;
    private final Consumer<Ended> onEnd;
    private final Map<String, Integer> stacks = new HashMap<>();
    private int samples;
    private long startedAt;
    private ScheduledFuture<?> sampling;
    private boolean ended;

    public Sampler(long timeoutSeconds, Consumer<Ended> onEnd) {
        this.timeoutSeconds = timeoutSeconds;
        this.onEnd = onEnd;
    }

    public void start() {
        startedAt = System.currentTimeMillis();
        sampling = TIMER.scheduleAtFixedRate(this::sample, 0, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        if (timeoutSeconds > 0) TIMER.schedule(this::stop, timeoutSeconds, TimeUnit.SECONDS);
    }

    /** Started by a command, so it runs in the foreground. */
    public boolean isRunningInBackground() {
        return false;
    }

    private synchronized void sample() {
        if (ended) return;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = entry.getValue();
            if (entry.getKey() == Thread.currentThread() || frames.length == 0) continue;
            StringBuilder stack = new StringBuilder(entry.getKey().getName());
            for (int i = frames.length - 1; i >= 0; i--) stack.append(';').append(frames[i].getClassName()).append('.').append(frames[i].getMethodName());
            stacks.merge(stack.toString(), 1, Integer::sum);
        }
        samples++;
    }

    public void stop() {
        end(true);
    }

    public void cancel() {
        end(false);
    }

    private void end(boolean keep) {
        byte[] profile;
        synchronized (this) {
            if (ended) return;
            ended = true;
            sampling.cancel(false);
            profile = keep ? profile() : null;
        }
        onEnd.accept(new Ended(this, profile));
    }

    private byte[] profile() {
        String arguments = String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments())
            .replaceAll("(/home/|/Users/|C:\\\\Users\\\\)\\w+", "$1<redacted>");
        String header = "# spark profile: " + samples + " samples every " + INTERVAL_MILLIS + " ms over "
            + (System.currentTimeMillis() - startedAt) + " ms\n# jvm arguments: " + arguments + "\n";
        String body = stacks.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).sorted().collect(Collectors.joining("\n"));
        return (header + body + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
