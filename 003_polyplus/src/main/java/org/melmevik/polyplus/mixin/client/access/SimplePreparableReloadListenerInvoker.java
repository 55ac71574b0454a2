/*
 * Mixin invoker that runs two methods of class_4080 by hand, each taking a class_3300 and a
 * class_3695.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4080.class)
public interface SimplePreparableReloadListenerInvoker {
    @Invoker("method_18789")
    Object polyplus$prepare(class_3300 resourceManager, class_3695 profiler);

    /**
     * The prepared argument is typed Object, so the value returned by polyplus$prepare can be
     * passed here without a cast.
     */
    @Invoker("method_18788")
    void polyplus$apply(Object prepared, class_3300 resourceManager, class_3695 profiler);
}
