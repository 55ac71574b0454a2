// Stand-in for Cosmetica's own-cosmetics manager (another mod, not served): what the signed-in player
// wears, once Cosmetica has it (never while signed out).
package cc.cosmetica.core.builtin.manager;

import cc.cosmetica.core.api.Cosmetics;
import java.util.Optional;

public final class SelfCosmeticManager {
    private static volatile Cosmetics cosmetics;

    private SelfCosmeticManager() {
    }

    public static Optional<Cosmetics> getCosmetics() {
        return Optional.ofNullable(cosmetics);
    }

    public static void setCosmetics(Cosmetics worn) {
        cosmetics = worn;
    }
}
