/*
 * Mixin accessor interface that exposes the private C_90716798 field f_08539508 of C_16162222 as
 * the read-only getter polyplusParent.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_16162222;
import net.minecraft.unmapped.C_90716798;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_16162222.class)
public interface WorldLegacyFlatAccessor {

    @Accessor("f_08539508")
    C_90716798 polyplusParent();
}
