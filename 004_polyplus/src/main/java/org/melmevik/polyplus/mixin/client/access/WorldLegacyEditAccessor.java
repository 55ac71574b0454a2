package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_10696192;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads two fields of C_10696192: the C_85740840 in f_87080024 and the String in f_09412651.
 */
@Mixin(C_10696192.class)
public interface WorldLegacyEditAccessor {

    @Accessor("f_87080024")
    C_85740840 polyplusParent();

    @Accessor("f_09412651")
    String polyplusWorldName();
}
