/*
 * Gives read access to field f_12761844 of C_80955943, which holds a C_85740840.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_80955943;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_80955943.class)
public interface PackResourcePacksScreenAccessor {

    @Accessor("f_12761844")
    C_85740840 polyplus$parent();
}
