// Stand-in for Cosmetica's API (another mod, not served): whether the player is signed in to Cosmetica,
// its outfits client and the listeners told when that changes. Cosmetica signs in through its own
// servers, which this machine lacks, so the player stays signed out and no listener is ever told.
package cc.cosmetica.core.api;

import gg.cloaks.javaclient.api.OutfitsApi;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class CosmeticaAPI {
    private static final List<Consumer<Object>> authenticationListeners = new CopyOnWriteArrayList<>();
    private static final AsyncApi<OutfitsApi> outfits = new AsyncApi<>(new OutfitsApi());

    private CosmeticaAPI() {
    }

    public static boolean isAuthenticated() {
        return false;
    }

    public static AsyncApi<OutfitsApi> outfits() {
        return outfits;
    }

    public static void addAuthenticationChangeCallback(Consumer<Object> listener) {
        authenticationListeners.add(listener);
    }
}
