/*
 * Writes RealmsAvailability's static future field, the cached result of the Realms availability
 * check.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.realmsclient.RealmsAvailability;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the cached Realms availability future. */
@SuppressWarnings("unused")
@Mixin(RealmsAvailability.class)
public interface RealmsAvailabilityAccessor {
    /**
     * Static setter for a static field; Mixin replaces the body with the assignment, so later
     * reads of the field see the future given here.
     */
    @Accessor("future")
    static void polyplus$setFuture(CompletableFuture<RealmsAvailability.Result> availability) {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }
}
