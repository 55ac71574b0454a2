// Stand-in for the e4mc mod's client (another mod, not served): the hosting session it runs for the
// open LAN world, if any. PolyPlus's E4mcCompat reads it by reflection.
package link.e4mc;

public final class E4mcClient {
    public static QuiclimeSession session;

    private E4mcClient() {
    }
}
