/*
 * Mixin that swaps out the first argument of the method_1850 call inside splitLines, so the text
 * passed there has first gone through EmojiRegistry.transformForViewer.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_303;
import net.minecraft.class_5348;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Applies the emoji transformation to chat text before it is split into lines.
 */
@Mixin(class_303.class)
public class MixinGuiMessage {
    /**
     * index = 0 selects the class_5348 argument; the int and class_327 arguments reach method_1850
     * unchanged.
     */
    @ModifyArg(
            method = "splitLines",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_341;method_1850(Lnet/minecraft/class_5348;ILnet/minecraft/class_327;)Ljava/util/List;"
            ),
            index = 0
    )
    private class_5348 emojiLines(class_5348 text) {
        return EmojiRegistry.transformForViewer(text);
    }
}
