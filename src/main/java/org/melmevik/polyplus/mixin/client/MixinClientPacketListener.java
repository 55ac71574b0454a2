/*
 * Patches the client packet listener in several places. Outgoing chat is rewritten to emoji
 * shortcodes, and a disconnect resets the P2P, server API and moment channel state. Legacy payload
 * packets are forwarded to the server API and moment channel. Respawn, position sync, teleport and
 * entity appearance are reported to Moments and WearerJumps, so ring effects can break across
 * sudden position changes.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;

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

@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener {

    /**
     * Swaps the first argument at the head, so the rest of m_43500316 sends whichever packet this
     * returns.
     */
    @ModifyVariable(method = "m_43500316", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Packet polyplus$emojiChat(Packet packet) {
        if (packet instanceof ServerboundChatPacket chat) {
            String message = chat.m_62454108();
            // Text starting with a slash goes through the command-specific conversion, and all
            // other text goes through the plain shortcode conversion.
            String converted = message.startsWith("/")
                    ? EmojiRegistry.commandToShortcodes(message)
                    : EmojiRegistry.toShortcodes(message);
            // A fresh packet is built only when the conversion changed the text. Otherwise the
            // original instance passes through untouched.
            if (!converted.equals(message)) {
                return new ServerboundChatPacket(converted);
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
                    target = "Lnet/minecraft/network/protocol/PacketUtils;m_11206230(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Ljava/util/concurrent/Executor;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$oneClientServerApi(ClientboundCustomPayloadPacket packet, CallbackInfo ci) {

        // Both consumers receive the same two values from the packet. The server API is fed before
        // the moment channel.
        OneClientServerApi.onLegacyPayload(packet.m_45175726(), packet.m_98195067());
        MomentChannel.onLegacyPayload(packet.m_45175726(), packet.m_98195067());
    }

    @Inject(method = "m_79091866",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;m_11206230(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Ljava/util/concurrent/Executor;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$respawnMoment(ClientboundRespawnPacket packet, CallbackInfo ci) {
        Moments.onRespawnPacket();
    }

    @Inject(method = "m_79091866", at = @At("TAIL"))
    private void polyplus$respawnBreaksRings(ClientboundRespawnPacket packet, CallbackInfo ci) {
        WearerJumps.localRespawned();
    }

    @Inject(method = "m_64056101",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;m_11206230(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Ljava/util/concurrent/Executor;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$positionSyncStarts(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        WearerJumps.localSyncStarted();
    }

    @Inject(method = "m_64056101", at = @At("TAIL"))
    private void polyplus$positionSyncBreaksRings(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        WearerJumps.localSyncEnded();
    }

    @Inject(method = "m_21813122",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;m_11206230(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Ljava/util/concurrent/Executor;)V",
                    shift = At.Shift.AFTER))
    private void polyplus$teleportBreaksRings(ClientboundTeleportEntityPacket packet, CallbackInfo ci) {
        WearerJumps.entityTeleported(packet);
    }

    @Inject(method = "m_55345377", at = @At("TAIL"))
    private void polyplus$appearBreaksRings(ClientboundAddEntityPacket packet, CallbackInfo ci) {
        WearerJumps.entityAppeared(packet.m_29878225());
    }
}
