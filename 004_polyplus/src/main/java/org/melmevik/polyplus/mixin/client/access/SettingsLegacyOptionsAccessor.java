/*
 * Gives read access to field f_71098334 of C_88528069, which holds a C_85740840.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_88528069;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_88528069.class)
public interface SettingsLegacyOptionsAccessor {

    @Accessor("f_71098334")
    C_85740840 polyplus$optionsParent();
}
