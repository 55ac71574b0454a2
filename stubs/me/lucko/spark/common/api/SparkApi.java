// Stand-in for the spark profiler's API (another mod, not served): the CPU usage of the game's process
// and of the whole machine, as fractions, over its platform.
package me.lucko.spark.common.api;

import com.sun.management.OperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.common.SparkPlatform;

public class SparkApi {
    private static final OperatingSystemMXBean OS = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public final SparkPlatform platform;

    public SparkApi(SparkPlatform platform) {
        this.platform = platform;
    }

    public DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess() {
        return new DoubleStatistic<>(OS::getProcessCpuLoad);
    }

    public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
        return new DoubleStatistic<>(OS::getCpuLoad);
    }
}
