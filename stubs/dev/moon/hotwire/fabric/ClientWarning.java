// Stand-in for Hotwire's first-launch warning (another mod, not served): once the client is ready
// it opens the owner note unless the player has seen it.
package dev.moon.hotwire.fabric;

import dev.moon.hotwire.engine.HotwireEngine;

public final class ClientWarning {
    private ClientWarning() {
    }

    /** Returns true when the note opens; it counts as seen from then on. */
    public static boolean openWhenReady() {
        if (HotwireEngine.isOwnerNoteSeen()) return false;
        HotwireEngine.setOwnerNoteSeen(true);
        return true;
    }
}
