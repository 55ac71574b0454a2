/*
 * Hooks both C_43496149 constructors to record the connection target and to feed SessionRefresh
 * and the recent-server list. The fixed host literal used below is kept out of the recent list. It
 * also keeps any pending P2P join when m_61185264 starts, while any other host clears that pending
 * join.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_43496149;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_91543234;

import org.melmevik.polyplus.client.PolyPlusRecentServers;
import org.melmevik.polyplus.client.gui.screens.connection.ConnectionTarget;
import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.network.p2p.P2PConnectionContext;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_43496149.class)
public class MixinConnectScreen {

    /**
     * Applies to both constructors: the m_85741928 call is skipped while LobbyScene.holdForJoin()
     * returns true.
     */
    @WrapWithCondition(method = {"<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Lnet/minecraft/unmapped/C_91543234;)V", "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Ljava/lang/String;I)V"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_85741928(Lnet/minecraft/unmapped/C_34399650;)V"))
    private boolean polyplus$keepLobbyScene(Minecraft minecraft, C_34399650 world) {
        return !LobbyScene.holdForJoin();
    }

    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Lnet/minecraft/unmapped/C_91543234;)V", at = @At("RETURN"))
    private void polyplus$noteServer(C_85740840 previousScreen, Minecraft minecraft, C_91543234 data, CallbackInfo ci) {
        // The server-entry constructor records the entry with no address and port 0, while the
        // address constructor below records only the address and port.
        ConnectionTarget.note(data, null, 0);
    }

    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Ljava/lang/String;I)V", at = @At("RETURN"))
    private void polyplus$noteAddress(C_85740840 previousScreen, Minecraft minecraft, String ip, int port, CallbackInfo ci) {
        ConnectionTarget.note(null, ip, port);
    }

    /**
     * A separate injector at the same RETURN as polyplus$noteServer. SessionRefresh receives the
     * parent screen and the entry even when the entry is null. A null entry, or one whose
     * f_01631523 equals the fixed literal, is not recorded as a recent server.
     */
    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Lnet/minecraft/unmapped/C_91543234;)V", at = @At("RETURN"))
    private void polyplus$trackConnectAttempt(C_85740840 parent, Minecraft minecraft, C_91543234 data, CallbackInfo ci) {
        SessionRefresh.onConnectStarted(parent, data);
        if (data != null && !"127.6.6.6".equals(data.f_01631523)) {
            PolyPlusRecentServers.record(data.f_20279990, data.f_01631523);
        }
    }

    @Inject(method = "m_61185264", at = @At("HEAD"))
    private void polyplus$clearStaleP2PJoin(String host, int port, CallbackInfo ci) {
        // Runs at the start of m_61185264, so a pending P2P join is cleared before any connection
        // to another host begins.
        if (!"127.6.6.6".equals(host)) {
            P2PConnectionContext.clearPendingJoin();
        }
    }

}
