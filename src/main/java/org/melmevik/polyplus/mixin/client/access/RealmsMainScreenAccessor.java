/*
 * Reads the screen a RealmsMainScreen keeps as its previous screen.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.realmsclient.RealmsMainScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code RealmsMainScreen}'s previous screen. */
@SuppressWarnings("unused")
@Mixin(RealmsMainScreen.class)
public interface RealmsMainScreenAccessor {
    /**
     * Getter only; the stored screen cannot be changed through this interface.
     */
    @Accessor("lastScreen")
    Screen polyplus$lastScreen();
}
