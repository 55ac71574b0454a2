/*
 * Intercepts the first argument, a C_95231345, that m_83194020 of C_51094326 passes to
 * C_76333330.m_07783905, and gives that call the value returned by EmojiRegistry.transformLegacy
 * instead, so the list m_07783905 returns is built from the transformed text.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_51094326;
import net.minecraft.unmapped.C_95231345;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(C_51094326.class)
public class MixinChatComponent {

    @ModifyArg(
        method = "m_83194020(Lnet/minecraft/unmapped/C_95231345;IIZ)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/unmapped/C_76333330;" +
                "m_07783905(Lnet/minecraft/unmapped/C_95231345;" +
                "ILnet/minecraft/unmapped/C_23014920;ZZ)Ljava/util/List;"
        ),
        index = 0
    )
    private C_95231345 emojiLines(C_95231345 text) {
        return EmojiRegistry.transformLegacy(text);
    }

}
