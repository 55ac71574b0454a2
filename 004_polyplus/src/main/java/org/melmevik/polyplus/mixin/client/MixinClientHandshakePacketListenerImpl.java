/*
 * Wraps the handshake method m_78348622 so MinecraftLoginGate is held for the whole call and
 * released in a finally block. Inside that method, a joinServer call that fails is retried with a
 * profile and token read back from Minecraft, as long as SessionRefresh approves a refresh or a
 * retry. The exception is when the current C_91543234 reports m_73763716, in which case joinServer
 * runs once unchanged. The end of m_07486018 and the start of m_13942618 both report the login as
 * settled, using the same f_40997890 that begin and end receive.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;
import com.mojang.authlib.exceptions.InvalidCredentialsException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_22489475;
import net.minecraft.unmapped.C_47548277;
import net.minecraft.unmapped.C_87604186;
import net.minecraft.unmapped.C_91543234;

import org.melmevik.polyplus.client.launcher.SessionRefresh;
import org.melmevik.polyplus.client.network.http.MinecraftLoginGate;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the login gate while the encryption request is handled and retries {@code joinServer}
 * with the refreshed session when authentication is rejected or temporarily unavailable.
 */
@Mixin(C_22489475.class)
public class MixinClientHandshakePacketListenerImpl {

    @Shadow @Final private Minecraft f_92459809;
    @Shadow @Final private C_05587068 f_40997890;

    @WrapMethod(method = "m_78348622")
    private void polyplus$holdLoginGate(C_47548277 packet, Operation<Void> original) {
        // beforeAuthenticate runs first, before the gate is taken and before the wrapped method
        // can reach joinServer.
        SessionRefresh.beforeAuthenticate();
        // The result of begin is handed back to end, so end can tell whether this call actually
        // took the gate.
        boolean held = MinecraftLoginGate.begin(this.f_40997890);
        try {
            original.call(packet);
        } finally {
            // Because this runs in finally, the gate is released even when the wrapped method
            // throws, including when the retry loop below rethrows.
            MinecraftLoginGate.end(this.f_40997890, held);
        }
    }

    @WrapOperation(method = "m_78348622",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/authlib/minecraft/MinecraftSessionService;joinServer(Lcom/mojang/authlib/GameProfile;Ljava/lang/String;Ljava/lang/String;)V",
                    remap = false))
    private void polyplus$refreshExpiredSession(MinecraftSessionService service,
                                                GameProfile profile,
                                                String accessToken,
                                                String serverId,
                                                Operation<Void> original) {
        // With a current C_91543234 whose m_73763716 is true, joinServer is called exactly once
        // with the original arguments and has no retry handling.
        C_91543234 current = this.f_92459809.m_73689431();
        if (current != null && current.m_73763716()) {
            original.call(service, profile, accessToken, serverId);
            return;
        }

        // The first attempt uses the profile and token the wrapped method supplied, and later
        // attempts use values read from Minecraft.
        GameProfile joinProfile = profile;
        String joinToken = accessToken;
        // Retry with the current session after each successful refresh or retry decision.
        while (true) {
            try {
                original.call(service, joinProfile, joinToken, serverId);
                return;
            } catch (Exception e) {
                // Only these two authlib exceptions can lead to a retry, and any other exception
                // is rethrown at once. When SessionRefresh answers false, the matching notify call
                // runs and then the same exception is rethrown.
                if (e instanceof InvalidCredentialsException) {
                    if (!SessionRefresh.refreshAfterRejection()) {
                        SessionRefresh.onInvalidSession();
                        throw e;
                    }
                } else if (e instanceof AuthenticationUnavailableException) {
                    if (!SessionRefresh.retryAfterUnavailable()) {
                        SessionRefresh.onServersUnavailable();
                        throw e;
                    }
                } else {
                    throw e;
                }
                // An approved refresh or retry reaches this point, and the next attempt takes its
                // profile and token from m_69521290 while serverId stays the same. The loop ends
                // only on success or a rethrow, so it stops only when SessionRefresh eventually
                // returns false.
                C_87604186 rs = this.f_92459809.m_69521290();
                joinProfile = rs.m_57854410();
                joinToken = rs.m_50076801();
            }
        }
    }

    /**
     * TAIL runs only when m_07486018 completes normally; if that method throws, this hook is
     * skipped.
     */
    @Inject(method = "m_07486018", at = @At("TAIL"))
    private void polyplus$loginSucceeded(CallbackInfo ci) {
        MinecraftLoginGate.onLoginSettled(this.f_40997890);
    }

    /**
     * HEAD runs before the rest of m_13942618, so the gate is settled on this path too.
     */
    @Inject(method = "m_13942618", at = @At("HEAD"))
    private void polyplus$loginDisconnected(CallbackInfo ci) {
        MinecraftLoginGate.onLoginSettled(this.f_40997890);
    }
}
