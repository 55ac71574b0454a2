/*
 * Wraps method_2892. It calls SessionRefresh.beforeAuthenticate, then holds MinecraftLoginGate on
 * field_3707 for the whole call. The error from the original call is returned at once unless
 * field_40481 is null or its method_2994 returns false. In that case the call is repeated while
 * SessionRefresh reports the error as recoverable and its refresh or retry helper succeeds. A null
 * result ends the loop and the method returns null.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_635;
import net.minecraft.class_642;

import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.network.http.MinecraftLoginGate;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Retries session authentication during a server join: an invalid session is refreshed and an unavailable
 * session service is retried, until the join succeeds or the refresh/retry gives up.
 */
@Mixin(class_635.class)
public class MixinClientHandshakePacketListenerImpl {

    @Shadow
    @Final
    private class_642 field_40481;

    @Shadow
    @Final
    private class_2535 field_3707;

    @WrapMethod(method = "method_2892")
    private class_2561 polyplus$refreshExpiredSession(final String digest, final Operation<class_2561> original) {
        SessionRefresh.beforeAuthenticate();
        // held is handed back to end in the finally block, so the gate is released even when the
        // original call throws.
        final boolean held = MinecraftLoginGate.begin(this.field_3707);
        try {
            class_2561 error = original.call(digest);
            // Only this case enters the retry loop; otherwise the first result, null or not, is
            // returned untouched.
            final boolean disconnects = this.field_40481 == null || !this.field_40481.method_2994();
            if (!disconnects) {
                return error;
            }
            // Retry authentication until it succeeds or recovery gives up.
            while (error != null) {
                // Each pass classifies the latest error. Any error that is neither an invalid
                // session nor unavailable servers is returned as is.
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
                } else {
                    return error;
                }
                // The loop can end only through a helper returning false, an unclassified error,
                // or this call returning null.
                error = original.call(digest);
            }
            return null;
        } finally {
            // Runs on every exit path, including the early returns inside the loop.
            MinecraftLoginGate.end(this.field_3707, held);
        }
    }
}
