/*
 * Adds a DisplayTagBinding field to the targeted render state class and exposes it through
 * DisplayTagState, so code holding that state can cast it to the interface to store and read its
 * binding.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import net.minecraft.class_10071;

import org.melmevik.polyplus.client.nameplate.render.DisplayTagBinding;
import org.melmevik.polyplus.client.nameplate.render.DisplayTagState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10071.class)
public class MixinDisplayTagState implements DisplayTagState {
    /**
     * Null until a binding is set, so the getter returns null for a state that was never bound.
     */
    @Unique private DisplayTagBinding polyplus$displayTagBinding;

    @Override
    public DisplayTagBinding polyplus$displayTag() {
        return polyplus$displayTagBinding;
    }

    @Override
    public void polyplus$setDisplayTag(DisplayTagBinding binding) {
        this.polyplus$displayTagBinding = binding;
    }
}
