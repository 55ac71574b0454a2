/*
 * Gives read access to field f_26668483 of C_42672517, which holds a C_85740840.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_42672517;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_42672517.class)
public interface SettingsLegacyVideoAccessor {

    @Accessor("f_26668483")
    C_85740840 polyplus$videoParent();
}
