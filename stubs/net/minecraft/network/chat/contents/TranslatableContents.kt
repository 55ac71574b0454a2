// Stand-in for Minecraft's translatable component contents (host class, not rebuilt): a translation
// key, looked up in the current Language; a key the language lacks reads as itself.
package net.minecraft.network.chat.contents

import net.minecraft.locale.Language
import net.minecraft.network.chat.ComponentContents

class TranslatableContents(val key: String, @JvmField vararg val args: Any?) : ComponentContents {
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

    override fun resolve(): String = Language.getInstance().getOrDefault(key, fallback ?: key).let { if (args.isEmpty()) it else String.format(it, *args) }
}
