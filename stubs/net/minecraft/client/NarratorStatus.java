// Stand-in for Minecraft's narrator setting (host class, not rebuilt): its id and name.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public enum NarratorStatus {
    OFF,
    ALL,
    CHAT,
    SYSTEM;

    public int getId() {
        return ordinal();
    }

    public Component getName() {
        return Component.translatable("options.narrator." + name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The status with [id], wrapping past the last back to OFF. */
    public static NarratorStatus byId(int id) {
        NarratorStatus[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
