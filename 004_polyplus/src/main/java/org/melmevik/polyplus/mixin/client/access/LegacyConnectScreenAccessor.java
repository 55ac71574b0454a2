package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_43496149;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The aborted flag is the only field written through this interface; the parent and the connection
 * are read-only here.
 */
@Mixin(C_43496149.class)
public interface LegacyConnectScreenAccessor {

    // the screen this connect screen was opened from
    @Accessor("f_47581238")
    C_85740840 polyplusParent();

    // the screen's own connection
    @Accessor("f_43637456")
    C_05587068 polyplusConnection();

    // marks the pending connection as aborted
    @Accessor("f_94639439")
    void polyplusSetAborted(boolean aborted);
}
