// Stand-in for Minecraft's translatable component contents (host class, not rebuilt): a translation
// key, looked up in the current Language; a key the language lacks reads as itself.
package net.minecraft.network.chat.contents

import net.minecraft.locale.Language
import net.minecraft.network.chat.ComponentContents

class TranslatableContents(val key: String, private vararg val args: Any?) : ComponentContents {
    override fun resolve(): String = Language.getInstance().getOrDefault(key, key).let { if (args.isEmpty()) it else String.format(it, *args) }
}
