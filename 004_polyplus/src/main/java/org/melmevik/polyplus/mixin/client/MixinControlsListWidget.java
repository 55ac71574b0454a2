package org.melmevik.polyplus.mixin.client;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.unmapped.C_36550219;
import net.minecraft.unmapped.C_90932323;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_36550219.class)
public abstract class MixinControlsListWidget {

    @Shadow
    @Mutable
    private C_90932323.C_14718929[] f_55584428;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$dropEmptyEntries(CallbackInfo ci) {
        this.f_55584428 = Arrays
                .stream(this.f_55584428)
                .filter(Objects::nonNull)
                .toArray(C_90932323.C_14718929[]::new);
    }

}
