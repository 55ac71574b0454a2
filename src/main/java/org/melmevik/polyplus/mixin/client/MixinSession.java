/*
 * Memoises the UUID parsing done inside m_57854410. Each instance keeps its own SessionUuidCache
 * of parsed results and parse failures, so the same input string is parsed only on the first
 * request.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.client.User;

import org.melmevik.polyplus.client.utils.SessionUuidCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(User.class)
public class MixinSession {

    /**
     * Per instance, so cached results are never shared between sessions.
     */
    @Unique
    private final SessionUuidCache polyplus$uuidCache = new SessionUuidCache();

    @WrapOperation(method = "m_57854410",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/util/UUIDTypeAdapter;fromString(Ljava/lang/String;)Ljava/util/UUID;"))
    private UUID polyplus$cacheUuid(String input, Operation<UUID> original) {
        UUID uuid = polyplus$uuidCache.lookup(input);
        // A non-null cache hit skips the original parse completely.
        if (uuid != null) return uuid;

        try {
            uuid = original.call(input);
        } catch (IllegalArgumentException error) {
            // The failure is recorded before being rethrown, so the caller still sees the original
            // IllegalArgumentException.
            polyplus$uuidCache.storeFailure(input, error);
            throw error;
        }
        // Reached only when parsing succeeded, so only valid results are cached as UUIDs.
        polyplus$uuidCache.store(input, uuid);
        return uuid;
    }
}
