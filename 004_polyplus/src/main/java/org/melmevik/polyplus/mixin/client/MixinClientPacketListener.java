/*
 * Changes three points in the client's packet handling. Outgoing C_16198061 messages are rewritten
 * to emoji shortcodes. Entering m_85778044 resets the P2P session and OneClientServerApi state.
 * The two values of a C_96959155 packet are forwarded to OneClientServerApi after the game's own
 * m_11206230 call.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_03562565;
import net.minecraft.unmapped.C_16198061;
import net.minecraft.unmapped.C_88014908;
import net.minecraft.unmapped.C_96959155;

import org.melmevik.polyplus.client.emoji.EmojiRegistry;
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager;
import org.melmevik.polyplus.client.serverapi.OneClientServerApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_88014908.class)
public class MixinClientPacketListener {

    /**
     * Replaces the first argument of m_43500316 before the method body runs. Text starting with
     * "/" goes through commandToShortcodes and all other text through toShortcodes. When the text
     * comes back equal, the original object is kept, so a new C_16198061 is built only for a real
     * change.
     */
    @ModifyVariable(method = "m_43500316", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private C_03562565 polyplus$emojiChat(C_03562565 in) {
        if (in instanceof C_16198061) {
            String m = ((C_16198061) in).m_62454108();
            String out = m.startsWith("/")
                    ? EmojiRegistry.commandToShortcodes(m)
                    : EmojiRegistry.toShortcodes(m);
            return out.equals(m) ? in : new C_16198061(out);
        }
        return in;
    }

    @Inject(method = "m_85778044", at = @At("HEAD"))
    private void polyplus$onDisconnect(CallbackInfo ci) {
        P2PSessionManager.onClientDisconnected();
        OneClientServerApi.reset();
    }

    /**
     * Shift AFTER places this after m_11206230 returns inside m_37475711, so the game handles the
     * packet before the payload is forwarded.
     */
    @Inject(
            method = "m_37475711",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_64074579;m_11206230(Lnet/minecraft/unmapped/C_03562565;Lnet/minecraft/unmapped/C_10918870;Lnet/minecraft/unmapped/C_05113611;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$oneClientServerApi(C_96959155 packet, CallbackInfo ci) {
        OneClientServerApi.onLegacyPayload(packet.m_45175726(), packet.m_98195067());
    }

}
