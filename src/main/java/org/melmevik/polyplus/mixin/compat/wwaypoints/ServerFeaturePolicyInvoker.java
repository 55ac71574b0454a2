/*
 * Exposes the policy's notifyListeners as a static call. Mixin replaces the body, so the
 * AssertionError runs only if the invoker is never applied.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.wwaypoints.client.ServerFeaturePolicy", remap = false)
public interface ServerFeaturePolicyInvoker {
    @Invoker(value = "notifyListeners", remap = false)
    static void polyplus$notifyListeners() {
        throw new AssertionError();
    }
}
