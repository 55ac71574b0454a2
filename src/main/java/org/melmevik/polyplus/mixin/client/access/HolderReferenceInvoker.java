/*
 * Calls Holder.Reference's private bindKey and bindTags on a reference holder cast to this
 * interface.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Collection;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Binds a reference {@link net.minecraft.core.Holder} to a key and tags. */
@SuppressWarnings({"unchecked", "rawtypes"})
@Mixin(Holder.Reference.class)
public interface HolderReferenceInvoker {
    // Forwards the key unchanged to bindKey.
    @Invoker("bindKey")
    void polyplus$bindKey(ResourceKey<?> key);

    // Takes a raw collection; the class-level unchecked and rawtypes suppressions cover passing
    // tag keys without their generic type.
    @Invoker("bindTags")
    void polyplus$bindTags(Collection<?> tagKeys);
}
