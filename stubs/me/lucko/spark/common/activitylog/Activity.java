// Stand-in for an entry of the spark profiler's activity log (another mod, not served): what ran, when,
// for whom, and where its result went (a link, or a file).
package me.lucko.spark.common.activitylog;

import me.lucko.spark.common.command.sender.CommandSender;

public class Activity {
    private final CommandSender.Data user;
    private final long time;
    private final String type;
    private final String dataType;
    private final String dataValue;

    public Activity(CommandSender.Data user, long time, String type, String dataType, String dataValue) {
        this.user = user;
        this.time = time;
        this.type = type;
        this.dataType = dataType;
        this.dataValue = dataValue;
    }

    public CommandSender.Data getUser() {
        return user;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDataValue() {
        return dataValue;
    }
}
