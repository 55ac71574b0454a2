// Stand-in for Cosmetica's client (another mod, not served): adopting a saved outfit makes it what the
// player wears.
package cc.cosmetica.cosmetica;

import cc.cosmetica.core.api.Cosmetics;
import cc.cosmetica.core.api.ImageCosmetic;
import cc.cosmetica.core.builtin.manager.SelfCosmeticManager;
import gg.cloaks.javaclient.model.Outfit;

public final class Cosmetica {
    private Cosmetica() {
    }

    public static void updateOwnCosmetics(Outfit outfit) {
        ImageCosmetic cloak = outfit.getCloak() == null ? null : ImageCosmetic.fromAPI(outfit.getCloak());
        SelfCosmeticManager.setCosmetics(new Cosmetics(cloak, outfit.getId()));
    }
}
