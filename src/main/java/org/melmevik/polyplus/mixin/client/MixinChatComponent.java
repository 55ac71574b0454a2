/*
 * Hooks chat handling so that incoming messages are shown to the E4mc compat observer, and the
 * text sent to line wrapping is first passed through the legacy emoji transform.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.melmevik.polyplus.compat.E4mcCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public class MixinChatComponent {

    /**
     * Runs at the head, so the observer sees every message passed to m_01836522 before the rest of
     * that method runs.
     */
    @Inject(method = "m_01836522(Lnet/minecraft/unmapped/C_95231345;)V", at = @At("HEAD"))
    private void polyplus$observeE4mcLink(Component message, CallbackInfo ci) {
        E4mcCompat.observe(message);
    }

    /**
     * Replaces only the text argument of the m_07783905 call, so the wrapped and displayed lines
     * use the emoji-transformed text while the caller's own message is left as it was.
     */
    @ModifyArg(method = "m_83194020(Lnet/minecraft/unmapped/C_95231345;IIZ)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_76333330;m_07783905(Lnet/minecraft/unmapped/C_95231345;ILnet/minecraft/unmapped/C_23014920;ZZ)Ljava/util/List;"),
            index = 0)
    private Component emojiLines(Component text) {
        return EmojiRegistry.transformLegacy(text);
    }
}
