package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link AbstractSelectionList}'s entry list, default entry height and the
 * private {@code swap} method.
 */
@Mixin(AbstractSelectionList.class)
public interface AbstractSelectionListAccessor {
    /**
     * Returns the list's own children field, not a copy, so changes here change the entries it
     * shows. The wildcard covers any entry type.
     */
    @Accessor("children")
    List<?> polyplus$children();

    /**
     * Reads the default height passed at construction. Entries that report their own height may
     * differ.
     */
    @Accessor("defaultEntryHeight")
    int polyplus$entryHeight();

    /**
     * Calls the private swap with both indices unchanged; any bounds check is swap's own.
     */
    @Invoker("swap")
    void polyplus$swap(int first, int second);
}
