/*
 * Calls the private decomposeTemplate method of TranslatableContents to split a template string
 * into formatted parts.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the splitting of a translatable's template into formatted parts. */
@Mixin(TranslatableContents.class)
public interface TranslatableContentsInvoker {
    /**
     * The parts arrive through the consumer, one part per call, rather than as a return value.
     */
    @Invoker("decomposeTemplate")
    void polyplus$decomposeTemplate(String template, Consumer<FormattedText> consumer);
}
