// Stand-in for Hotwire's engine (another mod, not served): remembers whether the player has seen
// its owner note.
package dev.moon.hotwire.engine;

public final class HotwireEngine {
    private static boolean ownerNoteSeen;

    private HotwireEngine() {
    }

    public static boolean isOwnerNoteSeen() {
        return ownerNoteSeen;
    }

    public static void setOwnerNoteSeen(boolean seen) {
        ownerNoteSeen = seen;
    }
}
