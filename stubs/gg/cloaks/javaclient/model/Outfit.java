// Stand-in for the outfit API's outfit (another mod's client, not served): its id and the cloak it wears.
package gg.cloaks.javaclient.model;

public final class Outfit {
    private final String id;
    private final AnimatedTextureCosmetic cloak;

    public Outfit(String id, AnimatedTextureCosmetic cloak) {
        this.id = id;
        this.cloak = cloak;
    }

    public String getId() {
        return id;
    }

    public AnimatedTextureCosmetic getCloak() {
        return cloak;
    }
}
