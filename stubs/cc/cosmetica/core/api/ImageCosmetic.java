// Stand-in for Cosmetica's image cosmetic (another mod, not served): a cape's id, name, image and whether
// it comes from outside Cosmetica; one made from the outfit API's cosmetic keeps its image under
// cosmetica:cape/<id>.
package cc.cosmetica.core.api;

import gg.cloaks.javaclient.model.AnimatedTextureCosmetic;
import net.minecraft.resources.Identifier;

public final class ImageCosmetic {
    private final String id;
    private final String name;
    private final boolean external;
    private final CachedImage image;

    public ImageCosmetic(String id, String name, boolean external, CachedImage image) {
        this.id = id;
        this.name = name;
        this.external = external;
        this.image = image;
    }

    public static ImageCosmetic fromAPI(AnimatedTextureCosmetic cosmetic) {
        return new ImageCosmetic(cosmetic.getId(), cosmetic.getName(), false,
            new CachedImage(Identifier.fromNamespaceAndPath("cosmetica", "cape/" + cosmetic.getId())));
    }

    public CachedImage getImage() {
        return image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isExternal() {
        return external;
    }
}
