// Stand-in for the wWaypoints mod's server feature policy (another mod, not served): the features the
// server has disabled, as a mask of their bits (none here: no server sends one), whether a feature is
// allowed, and the notice to wWaypoints' features when the policy changes (written to the log, as the
// stand-in has none of those features).
package com.wwaypoints.client;

import com.wwaypoints.protocol.WaypointsFeature;
import java.util.Arrays;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinServerFeaturePolicy;

public final class ServerFeaturePolicy {
    private static final Logger LOGGER = LogManager.getLogger("wWaypoints");

    private static volatile int serverMask;

    private ServerFeaturePolicy() {
    }

    // The listed MixinServerFeaturePolicy's return hooks run on both answers, as in the merged class.
    public static int disabledMask() {
        return (int) MixinHandlers.callStatic(MixinServerFeaturePolicy.class, "restrictSneakAndSignModificationsOnHypixel", serverMask);
    }

    public static boolean allows(WaypointsFeature feature) {
        return (boolean) MixinHandlers.callStatic(MixinServerFeaturePolicy.class, "blockSneakAndSignModificationsOnHypixel", (disabledMask() & feature.mask()) == 0, feature);
    }

    private static void notifyListeners() {
        LOGGER.info("Server feature policy changed; allowed: {}",
            Arrays.stream(WaypointsFeature.values()).filter(ServerFeaturePolicy::allows).toList());
    }
}
