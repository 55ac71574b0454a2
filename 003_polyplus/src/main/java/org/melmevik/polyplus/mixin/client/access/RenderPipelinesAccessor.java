/*
 * Mixin accessor for two static fields of class_10799, called on this interface itself rather than
 * on an instance.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {
    @Accessor("field_56854")
    static RenderPipeline.Snippet polyplus$entitySnippet() {
        // Mixin replaces this body when the mixin is applied, so the AssertionError is thrown only
        // if the mixin was not applied.
        throw new AssertionError();
    }

    @Accessor("field_56853")
    static RenderPipeline.Snippet polyplus$terrainSnippet() {
        throw new AssertionError();
    }
}
