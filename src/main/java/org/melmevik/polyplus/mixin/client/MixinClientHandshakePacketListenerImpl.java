/*
 * Wraps server authentication in the login handshake so that authentication errors from non-LAN
 * servers are retried. An invalid-session error is retried after a session refresh, and a
 * servers-unavailable error is retried after a wait. Retrying stops when authentication succeeds
 * or a retry helper reports failure. The login gate is entered once before the first attempt and
 * released in a finally block. It is therefore released on success, on a returned error and on an
 * exception.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.network.http.MinecraftLoginGate;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Retries server authentication after an invalid session (refreshing it first)
 * or while the session servers are unavailable.
 */
@Mixin(ClientHandshakePacketListenerImpl.class)
public class MixinClientHandshakePacketListenerImpl {

    @Shadow
    @Final
    private ServerData serverData;

    @Shadow
    @Final
    private Connection connection;

    @WrapMethod(method = "authenticateServer")
    private Component polyplus$refreshExpiredSession(String digest, Operation<Component> original) {
        // Runs once per wrapped call, before the first attempt; the retries below call only the
        // rejection and unavailable helpers.
        SessionRefresh.beforeAuthenticate();
        // the login gate is held for the whole attempt, retries included
        boolean held = MinecraftLoginGate.begin(this.connection);

        try {
            Component error = original.call(digest);
            // only non-LAN (or unknown) servers get the retry handling
            boolean disconnects = this.serverData == null || !this.serverData.isLan();
            if (!disconnects) return error;

            // Each pass returns when the error is of another kind or when the matching helper
            // returns false. Otherwise it calls the original again, so the loop ends only on a
            // null error.
            while (error != null) {
                if (SessionRefresh.isInvalidSession(error)) {
                    if (!SessionRefresh.refreshAfterRejection()) {
                        SessionRefresh.onInvalidSession();
                        return error;
                    }
                } else if (SessionRefresh.isServersUnavailable(error)) {
                    if (!SessionRefresh.retryAfterUnavailable()) {
                        SessionRefresh.onServersUnavailable();
                        return error;
                    }
                } else return error;

                error = original.call(digest);
            }
            // A null error from the wrapped call means authentication succeeded.
            return null;
        } finally {
            // Passes back the value begin returned for this connection.
            MinecraftLoginGate.end(this.connection, held);
        }
    }
}
