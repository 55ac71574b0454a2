// Stand-in for Hotwire's first-launch warning (another mod, not served): once the client is ready
// it opens the owner note unless the player has seen it. Started by its client entrypoint (the
// installed mod's fabric.mod.json), it asks on the first client tick with a screen up; the stand-in game
// draws no note, so its opening is logged. The listed MixinHotwireClientWarning's hook takes the
// isOwnerNoteSeen answer while hotwire-core is installed (its IfModLoaded constraint).
package dev.moon.hotwire.fabric;

import dev.moon.hotwire.engine.HotwireEngine;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.apache.logging.log4j.LogManager;
import org.melmevik.polyplus.mixin.compat.hotwire.MixinHotwireClientWarning;

public final class ClientWarning implements ClientModInitializer {
    private static boolean asked;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (asked || client.getScreen() == null) return;
            asked = true;
            if (openWhenReady()) LogManager.getLogger("Hotwire").info("Opened the owner note");
        });
    }

    /** Returns true when the note opens; it counts as seen from then on. */
    public static boolean openWhenReady() {
        boolean seen = HotwireEngine.isOwnerNoteSeen();
        if (FabricLoader.getInstance().isModLoaded("hotwire-core")) {
            seen = (boolean) MixinHandlers.callStatic(MixinHotwireClientWarning.class, "polyplus$skipFirstLaunchOpen", seen);
        }
        if (seen) return false;
        HotwireEngine.setOwnerNoteSeen(true);
        return true;
    }
}
