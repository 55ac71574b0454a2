// Stand-in for Minecraft's key binding (host class, not rebuilt): name, bound key and category.
package net.minecraft.client

class KeyMapping(val name: String, private var key: Int, val category: String) {
    init {
        ALL[name] = this
    }

    fun getKeyCode(): Int = key

    fun setKey(key: Int) {
        this.key = key
    }

    /** Legacy (hashed) name of [getKeyCode]. */
    fun m_31350030(): Int = getKeyCode()

    companion object {
        /** Every binding the game knows, by name. */
        @JvmField
        val ALL: MutableMap<String, KeyMapping> = LinkedHashMap()
    }
}
