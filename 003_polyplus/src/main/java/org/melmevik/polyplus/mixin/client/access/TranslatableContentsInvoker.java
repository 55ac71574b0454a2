/*
 * Mixin invoker that calls method_11024 of class_2588 with a template string; its output goes to
 * the Consumer as class_5348 values rather than coming back as a return value.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.class_2588;
import net.minecraft.class_5348;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_2588.class)
public interface TranslatableContentsInvoker {
    @Invoker("method_11024")
    void polyplus$decomposeTemplate(String template, Consumer<class_5348> output);
}
