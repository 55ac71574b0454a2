/*
 * Adds a NameTagBinding field to the targeted render state class and exposes it through
 * NameTagState, so name tag code can cast a state to that interface to attach a binding and read
 * it later.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.client.nameplate.render.NameTagBinding;
import org.melmevik.polyplus.client.nameplate.render.NameTagState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public class MixinNameTagState implements NameTagState {
    /**
     * Each state object holds its own binding: the last one set, or null if none was set.
     */
    @Unique private NameTagBinding polyplus$nameTagBinding;

    @Override
    public NameTagBinding polyplus$nameTag() {
        return polyplus$nameTagBinding;
    }

    @Override
    public void polyplus$setNameTag(NameTagBinding binding) {
        this.polyplus$nameTagBinding = binding;
    }
}
