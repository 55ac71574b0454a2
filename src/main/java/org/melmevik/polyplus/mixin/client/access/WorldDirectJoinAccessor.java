/*
 * Reads the result callback of a DirectJoinServerScreen and the ServerData it holds.
 */
package org.melmevik.polyplus.mixin.client.access;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link DirectJoinServerScreen}'s callback and server data. */
@Mixin(DirectJoinServerScreen.class)
public interface WorldDirectJoinAccessor {
    @Accessor("callback")
    BooleanConsumer polyplusCallback();

    /**
     * Returns the screen's own ServerData object, not a copy of its fields.
     */
    @Accessor("serverData")
    ServerData polyplusServerData();
}
