// Stand-in for the spark profiler's platform description (another mod, not served): which side spark
// runs on.
package me.lucko.spark.common.platform;

public class PlatformInfo {
    public enum Type { SERVER, CLIENT, PROXY }

    private final Type type;

    public PlatformInfo(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
