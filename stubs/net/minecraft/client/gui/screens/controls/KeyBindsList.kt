// Stand-in for Minecraft's controls list (host class, not rebuilt): a category header row, then a
// row for each key mapping, for every mapping in the options.
package net.minecraft.client.gui.screens.controls

import net.minecraft.client.KeyMapping
import net.minecraft.client.Options
import net.minecraft.client.gui.components.AbstractSelectionList

class KeyBindsList(options: Options) : AbstractSelectionList<KeyBindsList.Entry>() {
    abstract class Entry : AbstractSelectionList.Entry<Entry>()

    class CategoryEntry(val category: String) : Entry()

    class KeyEntry(val key: KeyMapping) : Entry()

    /** The rows, sized for every mapping and every category, as the legacy list is. */
    private val entries: Array<Entry?> = arrayOfNulls(options.keyMappings.size + KeyMapping.CATEGORIES.size)

    /** Legacy (hashed) name of the rows. */
    val f_55584428: Array<Entry?> get() = entries

    init {
        var row = 0
        var category: String? = null
        for (key in options.keyMappings.sortedBy { it.m_15552056() }) {
            if (key.m_15552056() != category) {
                category = key.m_15552056()
                entries[row++] = CategoryEntry(key.m_15552056())
            }
            entries[row++] = KeyEntry(key)
        }
    }

    override fun children(): List<Entry> = entries.filterNotNull()
}
