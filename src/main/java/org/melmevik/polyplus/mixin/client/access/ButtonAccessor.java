/*
 * Casting a Button to this interface yields the OnPress handler it stores, which its own press
 * action runs through.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.Button;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@link net.minecraft.client.gui.components.Button#onPress} field.
 */
@Mixin(net.minecraft.client.gui.components.Button.class)
public interface ButtonAccessor {
    /**
     * Returns the stored handler object itself, not a wrapper or copy.
     */
    @Accessor("onPress")
    Button.OnPress polyplus$onPress();
}
