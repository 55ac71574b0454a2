/*
 * Mixin invoker that calls method_71035 of class_308 with a nested class_11274 entry and two
 * Vector3f directions.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_308;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_308.class)
public interface LightingInvoker {
    @Invoker("method_71035")
    void polyplus$updateBuffer(class_308.class_11274 entry, Vector3f lightDirection0, Vector3f lightDirection1);
}
