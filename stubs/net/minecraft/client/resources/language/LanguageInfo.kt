// Stand-in for Minecraft's language entry (host class, not rebuilt): code, region, name, direction.
package net.minecraft.client.resources.language

class LanguageInfo(private val code: String, private val region: String, private val name: String, private val bidirectional: Boolean) {
    fun code(): String = code

    fun bidirectional(): Boolean = bidirectional

    override fun toString(): String = "$name ($region)"

    /** Hashed (1.8.9) name of [code]. */
    fun m_88805198(): String = code()
}
