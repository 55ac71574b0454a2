// Stand-in for Minecraft's client translation helper (host class, not rebuilt): a key's text in the
// current language (the key itself when it has none), formatted with its arguments.
package net.minecraft.client.resources.language

object I18n {
    @JvmStatic
    fun get(key: String, vararg args: Any?): String = String.format(net.minecraft.locale.Language.getInstance().getOrDefault(key), *args)

    /** Intermediary name of [get]. */
    @JvmStatic
    fun method_4662(key: String, vararg args: Any?): String = get(key, *args)

    /** Legacy (hashed) name of [get]. */
    @JvmStatic
    fun m_54126296(key: String, vararg args: Any?): String = get(key, *args)
}
