/*
 * Reads the disconnect Button that a PauseScreen stores in a private field.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link net.minecraft.client.gui.screens.PauseScreen}'s disconnect button. */
@Mixin(PauseScreen.class)
public interface PauseScreenAccessor {
    /**
     * Returns whatever the screen last assigned to the field; no setter is declared.
     */
    @Accessor("disconnectButton")
    Button polyplus$disconnectButton();
}
