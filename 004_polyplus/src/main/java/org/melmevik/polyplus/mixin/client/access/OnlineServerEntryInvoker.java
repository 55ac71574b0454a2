/*
 * Exposes the C_20444150 constructor that takes a C_84978437 and a C_91543234 as a static factory.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_20444150;
import net.minecraft.unmapped.C_84978437;
import net.minecraft.unmapped.C_91543234;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(C_20444150.class)
public interface OnlineServerEntryInvoker {

    @Invoker("<init>")
    static C_20444150 polyplus$create(C_84978437 screen, C_91543234 entry) {
        // Mixin replaces this body when the interface is applied, so the throw runs only if the
        // invoker was never wired in.
        throw new AssertionError();
    }
}
