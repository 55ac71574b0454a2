// Stand-in for Minecraft's key binding (host class, not rebuilt): name, bound key and category.
package net.minecraft.client

class KeyMapping(val name: String, private var key: Int, val category: String) {
    init {
        ALL[name] = this
    }

    private var down = false

    fun getKeyCode(): Int = key

    fun isDown(): Boolean = down

    /** The host's keyboard handling sets this as the bound key goes down and up. */
    fun setDown(down: Boolean) {
        this.down = down
    }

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
