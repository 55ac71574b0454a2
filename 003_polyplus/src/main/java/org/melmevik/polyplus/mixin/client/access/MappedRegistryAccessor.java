/*
 * Mixin accessor giving read and write access to two fields of class_2370, with a getter and a
 * setter for each field.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Map;

import net.minecraft.class_2370;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2370.class)
public interface MappedRegistryAccessor {
    @Accessor("field_36463")
    boolean polyplus$isFrozen();

    /**
     * Writes the same field_36463 that polyplus$isFrozen reads, so a read after this call returns
     * the value just set.
     */
    @Accessor("field_36463")
    void polyplus$setFrozen(boolean frozen);

    @Accessor("field_40584")
    Map<?, ?> polyplus$getIntrusiveHolders();

    @Accessor("field_40584")
    void polyplus$setIntrusiveHolders(Map<?, ?> intrusiveHolders);
}
