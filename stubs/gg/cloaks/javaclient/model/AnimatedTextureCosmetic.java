// Stand-in for the outfit API's cosmetic (another mod's client, not served): a cape's id and name.
package gg.cloaks.javaclient.model;

public final class AnimatedTextureCosmetic {
    private final String id;
    private final String name;

    public AnimatedTextureCosmetic(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
