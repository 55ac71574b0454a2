/*
 * Mixin on KeyBindsList that, after each constructor returns, replaces the shadowed entry array
 * with a copy holding only its non-null elements.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.controls.KeyBindsList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBindsList.class)
public abstract class MixinControlsListWidget {

    @Shadow
    @Mutable
    private AbstractSelectionList.Entry[] f_55584428;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$dropEmptyEntries(CallbackInfo ci) {
        // Order is kept, so [a, null, b] becomes [a, b].
        this.f_55584428 = Arrays
                .stream(this.f_55584428)
                .filter(Objects::nonNull)
                .toArray(AbstractSelectionList.Entry[]::new);
    }

}
