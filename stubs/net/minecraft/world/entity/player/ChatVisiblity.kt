// Stand-in for Minecraft's chat visibility setting (host class, not rebuilt): full, commands only, hidden.
package net.minecraft.world.entity.player

enum class ChatVisiblity(private val id: Int, private val key: String) {
    FULL(0, "options.chat.visibility.full"),
    SYSTEM(1, "options.chat.visibility.system"),
    HIDDEN(2, "options.chat.visibility.hidden");

    fun getId(): Int = id

    fun getKey(): String = key

    /** Hashed names of [getId] and [getKey]. */
    fun m_00778552(): Int = getId()
    fun m_20359656(): String = getKey()

    companion object {
        @JvmStatic
        fun byId(id: Int): ChatVisiblity = entries.firstOrNull { it.id == id } ?: FULL
    }
}
