// Stand-in for Minecraft's key binding (host class, not rebuilt): name, bound key and category.
package net.minecraft.client

class KeyMapping(val name: String, private var key: Int, val category: String) {
    init {
        ALL[name] = this
        CATEGORIES.add(category)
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

    /** Legacy (hashed) name of [category]. */
    fun m_15552056(): String = category

    /** Legacy (hashed) name of [setKey]. */
    fun m_05281935(key: Int) = setKey(key)

    companion object {
        /** Every binding the game knows, by name. */
        @JvmField
        val ALL: MutableMap<String, KeyMapping> = LinkedHashMap()

        /** The categories the controls screen lists. */
        @JvmField
        val CATEGORIES: MutableSet<String> = LinkedHashSet()

        /** Legacy (hashed) name of [CATEGORIES]. */
        @JvmStatic
        fun m_93422162(): MutableSet<String> = CATEGORIES
    }
}
