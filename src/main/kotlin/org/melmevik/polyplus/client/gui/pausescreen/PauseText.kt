package org.melmevik.polyplus.client.gui.pausescreen

import java.util.Optional
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentContents
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.network.chat.contents.TranslatableFormatException
import org.melmevik.polyplus.mixin.client.access.TranslatableContentsInvoker

/**
 * Flattens a [Component] into a plain string with chat formatting codes removed.
 *
 * Translatable contents are resolved through the client translation override when
 * one exists; component arguments are flattened before being substituted into the
 * template. Otherwise the vanilla translation of the contents is used.
 */
object PauseText {
    /**
     * Removes the section sign and the character after it, or a lone section sign at the very end.
     */
    private val FORMATTING = Regex("§.?")

    /**
     * Strips chat formatting codes.
     */
    fun plain(text: String): String {
        return FORMATTING.replace(text, "")
    }

    /**
     * Flattens [component] (including its sibling tree) into a plain string.
     */
    fun of(component: Component): String {
        val builder = StringBuilder()
        flatten(component, builder)
        // Stripping runs once on the joined text, so codes from vanilla translations are removed
        // too.
        return plain(builder.toString())
    }

    private fun flatten(component: Component, out: StringBuilder) {
        when (val contents: ComponentContents = component.contents) {
            is TranslatableContents -> out.append(translate(contents))
            // Other contents expose their text through visit(); returning an
            // empty optional keeps the traversal going over every part.
            else -> contents.visit { text ->
                out.append(text)
                Optional.empty<Any>()
            }
        }
        // Siblings follow the component's own text, depth first.
        for (sibling in component.siblings) {
            flatten(sibling, out)
        }
    }

    private fun translate(contents: TranslatableContents): String {
        // If the active language lacks the override accessor, the template is null and vanilla
        // translation is used.
        val language = Language.getInstance() as? ClientTranslationsAccess
        val template = language?.`polyplus$clientTranslation`(contents.key)
        if (template == null) {
            // No client translation override: let the client translate it,
            // including arguments nested within it (which are components).
            return MutableComponent.create(contents).string
        }
        // Component arguments are flattened to plain literals first, so the override template gets
        // their text with formatting removed and resolved through the same override rules. Other
        // argument types pass through unchanged.
        val args = contents.args.map { if (it is Component) Component.literal(of(it)) else it }.toTypedArray()
        val out = StringBuilder()
        try {
            val formatter = TranslatableContents(contents.key, contents.fallback, args) as TranslatableContentsInvoker
            formatter.`polyplus$decomposeTemplate`(template) { consumer -> out.append(consumer.string) }
        } catch (e: TranslatableFormatException) {
            // A malformed override template is returned raw, without argument substitution.
            return template
        }
        return out.toString()
    }
}
