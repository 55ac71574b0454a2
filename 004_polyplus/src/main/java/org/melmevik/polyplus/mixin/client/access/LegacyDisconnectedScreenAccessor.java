package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_19869088;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95231345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * All three accessors are getters, so no field of C_19869088 is written through this interface.
 */
@Mixin(C_19869088.class)
public interface LegacyDisconnectedScreenAccessor {

    // the screen this disconnect screen was opened from
    @Accessor("f_75110938")
    C_85740840 polyplusParent();

    // the screen's heading and its disconnect reason
    @Accessor("f_01242796")
    String polyplusTitle();

    @Accessor("f_78971208")
    C_95231345 polyplusReason();
}
