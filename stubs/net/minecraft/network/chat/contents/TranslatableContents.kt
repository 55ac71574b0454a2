// Stand-in for Minecraft's translatable component contents (host class, not rebuilt): a translation
// key, looked up in the current Language; a key the language lacks reads as itself. A template splits
// into its text and arguments (the listed TranslatableContentsInvoker's target).
package net.minecraft.network.chat.contents

import java.util.function.Consumer
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentContents
import net.minecraft.network.chat.FormattedText
import org.melmevik.polyplus.mixin.client.access.TranslatableContentsInvoker

class TranslatableContents(val key: String, @JvmField vararg val args: Any?) : ComponentContents, TranslatableContentsInvoker {
    /** The text shown where the language lacks [key] (the key itself when null). */
    var fallback: String? = null
        private set

    constructor(key: String, fallback: String?, args: Array<Any?>) : this(key, *args) {
        this.fallback = fallback
    }

    /** The values the text is formatted with. */
    fun getArgs(): Array<out Any?> = args

    /** Intermediary names of [key] and [getArgs]. */
    fun method_11022(): String = key
    fun method_11023(): Array<out Any?> = getArgs()

    /** Hands [consumer] the text of [template] between its placeholders (`%s`, `%<n>$s`, `%%`) and each placeholder's argument, in order. */
    fun decomposeTemplate(template: String, consumer: Consumer<FormattedText>) {
        var next = 0
        var end = 0
        for (placeholder in Regex("%(?:(\\d+)\\$)?([A-Za-z%]|$)").findAll(template)) {
            consumer.accept(Component.literal(template.substring(end, placeholder.range.first)))
            end = placeholder.range.last + 1
            if (placeholder.value == "%%") {
                consumer.accept(Component.literal("%"))
                continue
            }
            if (placeholder.groupValues[2] != "s") throw TranslatableFormatException(this, "Unsupported format: '${placeholder.value}'")
            val index = placeholder.groupValues[1].toIntOrNull()?.minus(1) ?: next++
            val argument = args.getOrElse(index) { throw TranslatableFormatException(this, "Invalid index: $index") }
            consumer.accept(argument as? Component ?: Component.literal(argument.toString()))
        }
        consumer.accept(Component.literal(template.substring(end)))
    }

    override fun `polyplus$decomposeTemplate`(template: String, consumer: Consumer<FormattedText>) = decomposeTemplate(template, consumer)

    override fun resolve(): String = Language.getInstance().getOrDefault(key, fallback ?: key).let { if (args.isEmpty()) it else String.format(it, *args) }
}
