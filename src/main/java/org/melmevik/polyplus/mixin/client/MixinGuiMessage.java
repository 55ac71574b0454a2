package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.GuiMessage;
import net.minecraft.network.chat.FormattedText;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Transforms emoji in a chat message for the viewer before the message text is split into lines.
 */
@Mixin(GuiMessage.class)
public class MixinGuiMessage {

    /**
     * Index 0 is the text passed to method_1850, so emoji are transformed before the text is split
     * into lines.
     */
    @ModifyArg(method = "method_75757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_341;method_1850(Lnet/minecraft/class_5348;ILnet/minecraft/class_327;)Ljava/util/List;"), index = 0)
    private FormattedText emojiLines(final FormattedText text) {
        return EmojiRegistry.transformForViewer(text);
    }
}
