// Stand-in for Wynntils' cosmetics service (another mod, not served): the capes of players Wynntils knows,
// by player id, which it draws (or, with elytra, leaves alone). Wynntils learns them from its Athena
// server, which this machine lacks, so it knows none here.
package com.wynntils.services.cosmetics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class CosmeticsService {
    private final Map<UUID, Identifier> capes = new ConcurrentHashMap<>();

    public boolean shouldRenderCape(Player player, boolean elytra) {
        return !elytra && capes.containsKey(player.getUUID());
    }

    public Identifier getCapeTexture(Player player) {
        return capes.get(player.getUUID());
    }
}
