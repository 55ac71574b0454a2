// Stand-in for Minecraft's language entry (host class, not rebuilt): code, region, name, direction.
package net.minecraft.client.resources.language

class LanguageInfo(private val code: String, private val region: String, private val name: String, private val bidirectional: Boolean) {
    fun code(): String = code

    fun bidirectional(): Boolean = bidirectional

    fun name(): String = name

    fun region(): String = region

    /** The entry as shown in the language list. */
    fun toComponent(): net.minecraft.network.chat.Component = net.minecraft.network.chat.Component.literal(toString())

    override fun toString(): String = "$name ($region)"

    /** Hashed (1.8.9) name of [code]. */
    fun m_88805198(): String = code()
}
