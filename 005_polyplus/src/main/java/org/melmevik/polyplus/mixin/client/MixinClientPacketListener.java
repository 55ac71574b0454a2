/*
 * Patches the client packet listener in several places. Outgoing chat is rewritten to emoji
 * shortcodes, and a disconnect resets the P2P, server API and moment channel state. Legacy payload
 * packets are forwarded to the server API and moment channel. Respawn, position sync, teleport and
 * entity appearance are reported to Moments and WearerJumps, so ring effects can break across
 * sudden position changes.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_03562565;
import net.minecraft.unmapped.C_04694721;
import net.minecraft.unmapped.C_14614014;
import net.minecraft.unmapped.C_16198061;
import net.minecraft.unmapped.C_18608044;
import net.minecraft.unmapped.C_24866764;
import net.minecraft.unmapped.C_88014908;
import net.minecraft.unmapped.C_96959155;

import org.melmevik.polyplus.client.cosmetics.moments.MomentChannel;
import org.melmevik.polyplus.client.cosmetics.moments.Moments;
import org.melmevik.polyplus.client.cosmetics.render.WearerJumps;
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
     * Swaps the first argument at the head, so the rest of m_43500316 sends whichever packet this
     * returns.
     */
    @ModifyVariable(method = "m_43500316", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private C_03562565 polyplus$emojiChat(C_03562565 packet) {
        if (packet instanceof C_16198061 chat) {
            String message = chat.m_62454108();
            // Text starting with a slash goes through the command-specific conversion, and all
            // other text goes through the plain shortcode conversion.
            String converted = message.startsWith("/")
                    ? EmojiRegistry.commandToShortcodes(message)
                    : EmojiRegistry.toShortcodes(message);
            // A fresh packet is built only when the conversion changed the text. Otherwise the
            // original instance passes through untouched.
            if (!converted.equals(message)) {
                return new C_16198061(converted);
            }
        }
        return packet;
    }

    @Inject(method = "m_85778044", at = @At("HEAD"))
    private void polyplus$onDisconnect(CallbackInfo ci) {
        // Each of the three resets runs on every disconnect, in this order.
        P2PSessionManager.onClientDisconnected();
        OneClientServerApi.reset();
        MomentChannel.reset();
    }

    @Inject(method = "m_37475711",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_64074579;m_11206230(Lnet/minecraft/unmapped/C_03562565;Lnet/minecraft/unmapped/C_10918870;Lnet/minecraft/unmapped/C_05113611;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$oneClientServerApi(C_96959155 packet, CallbackInfo ci) {

        // Both consumers receive the same two values from the packet. The server API is fed before
        // the moment channel.
        OneClientServerApi.onLegacyPayload(packet.m_45175726(), packet.m_98195067());
        MomentChannel.onLegacyPayload(packet.m_45175726(), packet.m_98195067());
    }

    @Inject(method = "m_79091866",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_64074579;m_11206230(Lnet/minecraft/unmapped/C_03562565;Lnet/minecraft/unmapped/C_10918870;Lnet/minecraft/unmapped/C_05113611;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$respawnMoment(C_04694721 packet, CallbackInfo ci) {
        Moments.onRespawnPacket();
    }

    @Inject(method = "m_79091866", at = @At("TAIL"))
    private void polyplus$respawnBreaksRings(C_04694721 packet, CallbackInfo ci) {
        WearerJumps.localRespawned();
    }

    @Inject(method = "m_64056101",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_64074579;m_11206230(Lnet/minecraft/unmapped/C_03562565;Lnet/minecraft/unmapped/C_10918870;Lnet/minecraft/unmapped/C_05113611;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$positionSyncStarts(C_24866764 packet, CallbackInfo ci) {
        WearerJumps.localSyncStarted();
    }

    @Inject(method = "m_64056101", at = @At("TAIL"))
    private void polyplus$positionSyncBreaksRings(C_24866764 packet, CallbackInfo ci) {
        WearerJumps.localSyncEnded();
    }

    @Inject(method = "m_21813122",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_64074579;m_11206230(Lnet/minecraft/unmapped/C_03562565;Lnet/minecraft/unmapped/C_10918870;Lnet/minecraft/unmapped/C_05113611;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$teleportBreaksRings(C_14614014 packet, CallbackInfo ci) {
        WearerJumps.entityTeleported(packet);
    }

    @Inject(method = "m_55345377", at = @At("TAIL"))
    private void polyplus$appearBreaksRings(C_18608044 packet, CallbackInfo ci) {
        WearerJumps.entityAppeared(packet.m_29878225());
    }
}
