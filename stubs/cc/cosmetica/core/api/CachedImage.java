// Stand-in for Cosmetica's cached cosmetic image (another mod, not served): where its texture is kept.
package cc.cosmetica.core.api;

import net.minecraft.resources.Identifier;

public final class CachedImage {
    public final Identifier location;

    public CachedImage(Identifier location) {
        this.location = location;
    }
}
