/*
 * Reads the Pack behind a pack-selection entry, targeting the nested EntryBase class by its binary
 * name with $.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link net.minecraft.client.gui.screens.packs.PackSelectionModel.EntryBase#pack}. */
@SuppressWarnings("unused")
@Mixin(targets = "net.minecraft.client.gui.screens.packs.PackSelectionModel$EntryBase")
public interface PackEntryAccessor {
    /**
     * Subclasses of EntryBase inherit the interface, so any of their instances can be cast to it.
     */
    @Accessor("pack")
    Pack polyplus$pack();
}
