// Stand-in for Minecraft's world generation options (host class, not rebuilt): seed, structures,
// bonus chest, and whether the world is an old customized one.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest, boolean isOldCustomizedWorld) {
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this(seed, generateStructures, generateBonusChest, false);
    }

    public WorldOptions withSeed(long seed) {
        return new WorldOptions(seed, generateStructures, generateBonusChest, isOldCustomizedWorld);
    }

    public WorldOptions withStructures(boolean generate) {
        return new WorldOptions(seed, generate, generateBonusChest, isOldCustomizedWorld);
    }

    public WorldOptions withBonusChest(boolean generate) {
        return new WorldOptions(seed, generateStructures, generate, isOldCustomizedWorld);
    }

    /** A new seed, as the game picks one when the seed field is empty. */
    public static long randomSeed() {
        return new java.util.Random().nextLong();
    }

    /** The seed a typed text stands for: a number as is, other text by its hash, empty for none. */
    public static java.util.OptionalLong parseSeed(String text) {
        String seed = text.trim();
        if (seed.isEmpty()) return java.util.OptionalLong.empty();
        try {
            return java.util.OptionalLong.of(Long.parseLong(seed));
        } catch (NumberFormatException e) {
            return java.util.OptionalLong.of(seed.hashCode());
        }
    }
}
