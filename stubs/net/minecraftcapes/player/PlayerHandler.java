// Stand-in for MinecraftCapes' player handlers (another mod, not served): one per player whose cape the
// mod downloaded from minecraftcapes.net, by player id, with where the cape's texture is kept. That server
// is not on this machine, so nothing is downloaded and no handler is made here.
package net.minecraftcapes.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class PlayerHandler {
    private static final Map<UUID, PlayerHandler> instances = new ConcurrentHashMap<>();

    private final Identifier capeLocation;

    private PlayerHandler(Identifier capeLocation) {
        this.capeLocation = capeLocation;
    }

    public Identifier getCapeLocation() {
        return capeLocation;
    }
}
