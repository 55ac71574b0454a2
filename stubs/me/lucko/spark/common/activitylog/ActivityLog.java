// Stand-in for the spark profiler's activity log (another mod, not served): what spark did this run,
// newest first. It is kept in memory, not written to spark's folder.
package me.lucko.spark.common.activitylog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLog {
    private final List<Activity> log = new CopyOnWriteArrayList<>();

    public void addToLog(Activity activity) {
        log.add(0, activity);
    }

    public List<Activity> getLog() {
        return log;
    }
}
