/*
 * Applies dialog results to a class_641 list that loadList builds and loads anew on every call.
 * save sends a null server to add and any other to update, and delete removes whatever entry find
 * locates. find tries the given index first, then scans by name and address, then looks up by
 * address alone. Each public path ends with method_2987 after its edits, whether or not a matching
 * entry was found.
 */
package org.melmevik.polyplus.client.gui.serveredit

import net.minecraft.class_310
import net.minecraft.class_641
import net.minecraft.class_642

import org.melmevik.polyplus.client.featured.FeaturedServers

/** Persists changes from the server edit dialog to the saved server list. */
object ServerEditStore {
    fun save(server: class_642?, index: Int, name: String, address: String, packStatus: class_642.class_643) {
        if (server == null) add(name, address, packStatus) else update(server, index, name, address, packStatus)
    }

    fun delete(server: class_642, index: Int) {
        // Dismiss any featured multiplayer entry for this address.
        FeaturedServers.dismissMultiplayerByAddress(server.field_3761)
        val list = loadList()
        // When find returns null nothing is removed, yet the featured entry is still dismissed and
        // method_2987 still runs.
        find(list, server, index)?.let { list.method_2983(it) }
        list.method_2987()
    }

    private fun add(name: String, address: String, packStatus: class_642.class_643) {
        val entry = class_642(name, address, class_642.class_8678.field_45611).also {
            it.method_2995(packStatus)
        }
        val list = loadList()
        val hidden = list.method_44296(address)
        // Reuse a hidden entry for the same address instead of adding a second one.
        if (hidden != null) {
            hidden.method_44292(entry)
            hidden.method_2995(packStatus)
        } else {
            list.method_2988(entry, false)
        }
        list.method_2987()
    }

    private fun update(server: class_642, index: Int, name: String, address: String, packStatus: class_642.class_643) {
        val list = loadList()
        val entry = find(list, server, index)
        // A missing entry is appended as the given server object itself, so entry stays null and
        // the loop edits only that object.
        if (entry == null) list.method_2988(server, false)
        // Update both the loaded entry (when found) and the given server.
        for (target in listOfNotNull(entry, server)) {
            target.field_3752 = name
            target.field_3761 = address
            target.method_55824(class_642.class_9083.field_47880)
            target.method_2995(packStatus)
        }
        list.method_2987()
    }

    private fun loadList(): class_641 = class_641(class_310.method_1551()).also { it.method_2981() }

    private fun find(list: class_641, server: class_642, index: Int): class_642? {
        // Example: if index 2 holds an entry with the same name and address, it is returned at
        // once; otherwise every slot is scanned, and the last fallback matches by address only, so
        // an entry with a different name can still be found.
        if (index in 0 until list.method_2984() && list.method_2982(index).isSame(server)) return list.method_2982(index)
        for (i in 0 until list.method_2984()) if (list.method_2982(i).isSame(server)) return list.method_2982(i)
        return list.method_44295(server.field_3761)
    }

    private fun class_642.isSame(other: class_642) =
        field_3761 == other.field_3761 && field_3752 == other.field_3752
}
