// Stand-in for Minecraft's game rule categories (host class, not rebuilt): the translation key and
// label of each.
package net.minecraft.world.level.gamerules;

import net.minecraft.network.chat.Component;

public enum GameRuleCategory {
    PLAYER("player"),
    MOBS("mobs"),
    SPAWNING("spawning"),
    DROPS("drops"),
    UPDATES("updates"),
    CHAT("chat"),
    MISC("misc");

    private final String descriptionId;

    GameRuleCategory(String name) {
        this.descriptionId = "gamerule.category." + name;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public net.minecraft.resources.Identifier id() {
        return new net.minecraft.resources.Identifier("minecraft", name().toLowerCase(java.util.Locale.ROOT));
    }

    public Component label() {
        return Component.translatable(descriptionId);
    }
}
