/*
 * After an AbstractSignEditScreen is built, rewrites each entry of its shadowed string array with
 * RichTextPrivacy.unresolved, given the matching line of the sign's text and the string the
 * constructor already stored.
 */
package org.melmevik.polyplus.mixin.client.privacy;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

import org.melmevik.polyplus.client.privacy.RichTextPrivacy;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignEditScreen.class)
public class MixinAbstractSignEditScreen {
    /**
     * The array is final, so the reference can't be reassigned, but its elements are overwritten
     * in place.
     */
    @Shadow @Final private String[] field_40425;

    // replaces each edited line with its unresolved form taken from the sign's text
    @Inject(method = "<init>(Lnet/minecraft/class_2625;ZZLnet/minecraft/class_2561;)V", at = @At("RETURN"))
    private void polyplus$dontResolveSignText(SignBlockEntity sign, boolean frontText, boolean filtered, Component title, CallbackInfo ci) {
        // At RETURN the constructor has already filled the array; frontText picks the side whose
        // text is read, as the constructor was given.
        SignText text = sign.method_49843(frontText);
        // The loop runs over the array's length, so method_49859 gets each index from 0 to one
        // less than that length.
        for (int i = 0; i < this.field_40425.length; i++) {
            // The filtered flag passed to the constructor also picks which version of each line is
            // read.
            this.field_40425[i] = RichTextPrivacy.unresolved(text.method_49859(i, filtered), this.field_40425[i]);
        }
    }
}
