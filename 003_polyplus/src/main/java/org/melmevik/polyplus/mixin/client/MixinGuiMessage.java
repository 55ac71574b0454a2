package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_303;
import net.minecraft.class_5348;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Transforms emoji in a chat message for the viewer before the message text is split into lines.
 */
@Mixin(class_303.class)
public class MixinGuiMessage {

    /**
     * Index 0 is the text passed to method_1850, so emoji are transformed before the text is split
     * into lines.
     */
    @ModifyArg(method = "method_75757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_341;method_1850(Lnet/minecraft/class_5348;ILnet/minecraft/class_327;)Ljava/util/List;"), index = 0)
    private class_5348 emojiLines(final class_5348 text) {
        return EmojiRegistry.transformForViewer(text);
    }
}
