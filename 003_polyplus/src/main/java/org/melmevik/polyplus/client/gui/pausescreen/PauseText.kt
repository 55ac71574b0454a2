package org.melmevik.polyplus.client.gui.pausescreen

import java.util.Optional

import net.minecraft.class_2477
import net.minecraft.class_2561
import net.minecraft.class_2588
import net.minecraft.class_2590
import net.minecraft.class_5250

import org.melmevik.polyplus.mixin.client.access.TranslatableContentsInvoker

/**
 * Flattens a [class_2561] tree to a string, resolving translatable parts
 * through the client's own translations where it has them.
 */
object PauseText {

    fun of(component: class_2561): String {
        val out = StringBuilder()
        flatten(component, out)
        return out.toString()
    }

    private fun flatten(component: class_2561, out: StringBuilder) {
        val contents = component.method_10851()
        // Translatable contents are resolved here rather than visited, so the client's own
        // translations take precedence.
        if (contents is class_2588) {
            out.append(translate(contents))
        } else {
            // Returning empty keeps the visit going, so every piece is appended.
            contents.method_27659 { piece ->
                out.append(piece)
                Optional.empty<Any>()
            }
        }
        // Siblings are flattened after the node's own contents, which keeps the reading order.
        for (sibling in component.method_10855()) flatten(sibling, out)
    }

    private fun translate(contents: class_2588): String {
        // Falls back to the game's resolution when the language object lacks the accessor or has
        // no client translation for the key.
        val local = (class_2477.method_10517() as? ClientTranslationsAccess)?.`polyplus$clientTranslation`(contents.method_11022())
            ?: return class_5250.method_43477(contents).string
        // Component arguments are flattened first so nested keys resolve the same way.
        val args = contents.method_11023()
            .map { if (it is class_2561) class_2561.method_43470(of(it)) else it }
            .toTypedArray()
        val out = StringBuilder()
        return try {
            (class_2588(contents.method_11022(), contents.method_48323(), args) as TranslatableContentsInvoker)
                .`polyplus$decomposeTemplate`(local) {
                    // Parts arrive in template order, so plain text and arguments are appended
                    // interleaved.
                    out.append(it.string)
                }
            out.toString()
        } catch (_: class_2590) {
            // A malformed template is shown as it is.
            local
        }
    }
}
