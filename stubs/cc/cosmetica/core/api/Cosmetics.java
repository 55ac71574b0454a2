// Stand-in for Cosmetica's cosmetics of a player (another mod, not served): the cloak worn and the outfit
// it comes from, and the cosmetics Cosmetica knows for an entity. Cosmetica learns other players' from its
// servers, which this machine lacks, so it knows none here.
package cc.cosmetica.core.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class Cosmetics {
    private static final Map<UUID, Cosmetics> known = new ConcurrentHashMap<>();

    private final ImageCosmetic cloak;
    private final String outfitId;

    public Cosmetics(ImageCosmetic cloak, String outfitId) {
        this.cloak = cloak;
        this.outfitId = outfitId;
    }

    public static Optional<Cosmetics> getCosmetics(LivingEntity entity) {
        return Optional.ofNullable(known.get(entity.getUUID()));
    }

    public Optional<ImageCosmetic> getCloak() {
        return Optional.ofNullable(cloak);
    }

    public Optional<String> getOutfitId() {
        return Optional.ofNullable(outfitId);
    }
}
