// Stand-in for Minecraft's client translation helper (host class, not rebuilt): no language file
// is loaded here, so a key stands for itself, formatted with its arguments.
package net.minecraft.client.resources.language

object I18n {
    @JvmStatic
    fun get(key: String, vararg args: Any?): String = String.format(key, *args)

    /** Intermediary name of [get]. */
    @JvmStatic
    fun method_4662(key: String, vararg args: Any?): String = get(key, *args)

    /** Legacy (hashed) name of [get]. */
    @JvmStatic
    fun m_54126296(key: String, vararg args: Any?): String = get(key, *args)
}
