/*
 * Reads a PostChain's private list of post-processing passes.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private {@code PostChain.passes} list.
 */
@Mixin(PostChain.class)
public interface PostChainAccessor {
    /**
     * Returns the chain's own list object, not a copy.
     */
    @Accessor("passes")
    List<PostPass> polyplus$passes();
}
