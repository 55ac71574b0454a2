package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.melmevik.polyplus.client.PolyPlusRecentServers;
import org.melmevik.polyplus.client.gui.screens.connection.ConnectingScreen;
import org.melmevik.polyplus.client.gui.screens.connection.ConnectionTarget;
import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.network.p2p.P2PConnectionContext;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
public class MixinConnectScreen {
    /**
     * Suppress re-entrant connect attempts while a ConnectingScreen is active; otherwise remember
     * the connection target.
     */
    @Inject(method = "method_36877", at = @At("HEAD"), cancellable = true)
    private static void polyplus$blockWhileConnecting(Screen parent, Minecraft client, ServerAddress address,
                                                      ServerData serverData, boolean isQuickPlay, TransferState transferState,
                                                      CallbackInfo ci) {
        // Drop any connect (including transfers) attempted while a connecting screen is active.
        if (ClientPlatform.INSTANCE.currentScreen() instanceof ConnectingScreen) {
            // Cancelling returns before ConnectionTarget.note, so a dropped attempt never replaces
            // the remembered target.
            ci.cancel();
            return;
        }
        // Not re-entrant: remember this attempt.
        ConnectionTarget.note(serverData, address);
    }

    /**
     * Skips the client call at this point while {@link LobbyScene#holdForJoin()} is true, so the
     * lobby scene is kept during a join.
     */
    @WrapWithCondition(method = "method_36877", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_310;method_76797(Z)V"))
    private static boolean polyplus$keepLobbyScene(Minecraft client, boolean disconnecting) {
        // Returning false skips the wrapped call; while no join is held, it runs as normal.
        return !LobbyScene.holdForJoin();
    }

    /**
     * Keep P2P rendezvous state in sync with whatever path is actually starting a connection.
     * <p>
     * When a connection starts, remember the server in the recent-servers list. The rendezvous
     * loopback and connects without server data are not recorded.
     */
    @Inject(method = "method_36877", at = @At("HEAD"))
    private static void polyplus$trackConnectAttempt(Screen parent, Minecraft client, ServerAddress address,
                                                     ServerData serverData, boolean isQuickPlay,
                                                     TransferState transferState, CallbackInfo ci) {
        // Runs for every connect, including P2P joins and ones without server data, before the
        // filters below.
        SessionRefresh.onConnectStarted(parent, address, serverData, isQuickPlay, transferState);

        // True only when there is server data and its address equals the P2P join address.
        final boolean p2pJoin = serverData != null
                && "127.6.6.6".equals(serverData.ip);
        // Any other connect clears a pending P2P join, so it cannot carry over into an unrelated
        // connection.
        if (!p2pJoin) P2PConnectionContext.clearPendingJoin();

        // The null check must come before the field reads; P2P joins are left out of the recent
        // list.
        if (serverData == null || "127.6.6.6".equals(serverData.ip)) return;
        // Recorded up front, so attempts that fail or time out still count as recent.
        PolyPlusRecentServers.record(serverData.name, serverData.ip);
    }
}
