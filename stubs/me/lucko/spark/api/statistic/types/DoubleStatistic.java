// Stand-in for the spark profiler's number statistic (another mod, not served): a reading polled for a
// window. The stand-in reads the value now, whatever the window.
package me.lucko.spark.api.statistic.types;

import java.util.function.DoubleSupplier;
import me.lucko.spark.api.statistic.StatisticWindow;

public class DoubleStatistic<W extends StatisticWindow> {
    private final DoubleSupplier reading;

    public DoubleStatistic(DoubleSupplier reading) {
        this.reading = reading;
    }

    public double poll(W window) {
        return reading.getAsDouble();
    }
}
