/*
 * Reads the private ServerSelectionList of a JoinMultiplayerScreen, the list widget of server
 * entries on that screen.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JoinMultiplayerScreen.class)
public interface JoinMultiplayerScreenAccessor {
    /**
     * Getter only; the screen's list cannot be replaced through this interface.
     */
    @Accessor("serverSelectionList")
    ServerSelectionList polyplus$serverSelectionList();
}
