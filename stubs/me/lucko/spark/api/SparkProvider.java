// Stand-in for the spark profiler's API provider (another mod, not served): spark's API on this
// client, there only while spark is installed (its fabric.mod.json loaded).
package me.lucko.spark.api;

import me.lucko.spark.common.SparkPlatform;
import me.lucko.spark.common.api.SparkApi;
import net.fabricmc.loader.api.FabricLoader;

public final class SparkProvider {
    private static SparkApi api;

    private SparkProvider() {
    }

    public static synchronized SparkApi get() {
        if (!FabricLoader.getInstance().isModLoaded("spark")) throw new IllegalStateException("spark isn't loaded");
        if (api == null) api = new SparkApi(new SparkPlatform());
        return api;
    }
}
