/*
 * Writes RealmsClient's static realmsClientInstance field, the client instance shared through that
 * class.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.realmsclient.client.RealmsClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the shared Realms client instance. */
@SuppressWarnings("unused")
@Mixin(RealmsClient.class)
public interface RealmsClientAccessor {
    /**
     * Static setter; Mixin replaces the body with an assignment to the static field.
     */
    @Accessor("realmsClientInstance")
    static void polyplus$setInstance(RealmsClient client) {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }
}
