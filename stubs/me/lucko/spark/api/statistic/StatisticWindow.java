// Stand-in for the spark profiler's statistic windows (another mod, not served): the spans a reading
// can cover.
package me.lucko.spark.api.statistic;

public interface StatisticWindow {
    enum CpuUsage implements StatisticWindow { SECONDS_10, MINUTES_1, MINUTES_15 }
}
