/*
 * Mixin accessor on the nested class C_20463058$C_22519467, which is targeted by string name,
 * exposing three private fields as getters: two strings and one C_98888256.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_98888256;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a built-in flat world preset's name, layers and icon item. */
@Mixin(targets = "net/minecraft/unmapped/C_20463058$C_22519467")
public interface WorldLegacyFlatPresetAccessor {

    @Accessor("f_16507345")
    String polyplusName();

    @Accessor("f_47706370")
    String polyplusLayers();

    @Accessor("f_39800851")
    C_98888256 polyplusItem();
}
