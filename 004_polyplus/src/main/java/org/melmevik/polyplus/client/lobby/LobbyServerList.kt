package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_57884255

/**
 * The saved server list, backed by [C_57884255], plus rows that are kept off it as hidden.
 */
class LobbyServerList(private val minecraft: Minecraft) {

    private val list = C_57884255(minecraft)

    private val rows = ArrayList<LobbyServerData>()

    private val hiddenRows = ArrayList<LobbyServerData>()

    /** Loads the saved list into memory. */
    fun load() {
        list.m_61077496()
        rows.clear()
        for (i in 0 until list.m_39715249()) {
            val data = LobbyServerData(list.m_74634226(i))

            // Keep the backing store and the memory backed rows pointing at one object.
            list.m_34894705(i, data.entry)
            rows.add(data)
        }
    }

    fun save() = list.m_50190931()

    /**
     * Counts only the backing list, so hidden rows are never included.
     */
    fun size(): Int = list.m_39715249()

    fun get(index: Int): LobbyServerData = rows[index]

    /**
     * Visible rows are searched before hidden ones, and the first row with a matching ip wins.
     */
    fun get(address: String): LobbyServerData? = rows.firstOrNull { it.ip == address } ?: hiddenRows.firstOrNull { it.ip == address }

    fun add(data: LobbyServerData, hidden: Boolean) {
        // Hidden rows never reach the backing list, so save never writes them.
        if (hidden) hiddenRows.add(data) else (rows.add(data).also { list.m_09560277(data.entry) })
    }

    fun remove(data: LobbyServerData) {
        // A hidden row is not in the backing list, so nothing else needs removing.
        if (hiddenRows.remove(data)) return
        val index = rows.indexOf(data)
        if (index < 0) return

        rows.removeAt(index)
        // Rows and the backing list share one order, so the same index removes the matching entry.
        list.m_32776688(index)
    }

    fun swap(first: Int, second: Int) {
        // Both sides are swapped so the indexes keep pointing at the same server.
        list.m_88851313(first, second)

        val oldSecond = rows[second]
        rows[second] = rows[first]
        rows[first] = oldSecond
    }

    fun replace(index: Int, data: LobbyServerData) {
        list.m_34894705(index, data.entry)
        rows[index] = data
    }

    /** Moves a hidden row onto the visible list; returns it if it was hidden. */
    fun unhide(address: String): LobbyServerData? {
        val data = hiddenRows.firstOrNull { it.ip == address } ?: return null
        hiddenRows.remove(data)
        rows.add(data)
        list.m_09560277(data.entry)
        return data
    }
}
