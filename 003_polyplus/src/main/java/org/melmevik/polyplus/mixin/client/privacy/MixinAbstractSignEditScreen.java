package org.melmevik.polyplus.mixin.client.privacy;

import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_7743;
import net.minecraft.class_8242;

import org.melmevik.polyplus.client.privacy.RichTextPrivacy;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7743.class)
public class MixinAbstractSignEditScreen {
    @Shadow @Final private String[] field_40425;

    // replaces each edited line with its unresolved form taken from the sign's text
    @Inject(method = "<init>(Lnet/minecraft/class_2625;ZZLnet/minecraft/class_2561;)V", at = @At("RETURN"))
    private void polyplus$dontResolveSignText(class_2625 sign, boolean frontText, boolean filtered, class_2561 title, CallbackInfo ci) {
        // The side is picked by the same frontText flag the constructor received.
        class_8242 text = sign.method_49843(frontText);
        // At RETURN the constructor has already filled field_40425, so each current entry is
        // passed on together with the sign's component for that line.
        for (int i = 0; i < this.field_40425.length; i++) {
            this.field_40425[i] = RichTextPrivacy.unresolved(text.method_49859(i, filtered), this.field_40425[i]);
        }
    }
}
