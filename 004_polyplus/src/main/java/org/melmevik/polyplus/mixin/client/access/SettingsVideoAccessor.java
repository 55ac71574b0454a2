/*
 * Static invoker that calls class_446's method_41846 with a class_315.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_315;
import net.minecraft.class_446;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the video-settings option list. */
@Mixin(class_446.class)
public interface SettingsVideoAccessor {
    /**
     * Mixin replaces this body when applied, so the AssertionError is thrown only if the invoker
     * runs unpatched.
     */
    @Invoker("method_41846")
    static class_7172<?>[] polyplus$options(class_315 options) { throw new AssertionError(); }
}
