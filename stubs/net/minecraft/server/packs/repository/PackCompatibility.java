// Stand-in for Minecraft's pack version check result (host class, not rebuilt): whether a pack is
// made for this version, with the words the pack screen shows for it.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public enum PackCompatibility {
    TOO_OLD("old"),
    TOO_NEW("new"),
    UNKNOWN("unknown"),
    COMPATIBLE("compatible");

    private final Component description;
    private final Component confirmation;

    PackCompatibility(String type) {
        this.description = Component.translatable("pack.incompatible." + type);
        this.confirmation = Component.translatable("pack.incompatible.confirm." + type);
    }

    public boolean isCompatible() {
        return this == COMPATIBLE;
    }

    public Component getDescription() {
        return description;
    }

    public Component getConfirmation() {
        return confirmation;
    }
}
