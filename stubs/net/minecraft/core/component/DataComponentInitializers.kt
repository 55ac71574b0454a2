// Stand-in for Minecraft's item component initializers (host class, not rebuilt): the data
// components that items get once the registries are loaded; the stand-in's items have theirs built in.
package net.minecraft.core.component

import net.minecraft.core.HolderLookup

class DataComponentInitializers {
    /** One item's components, bound by [apply]. */
    fun interface Pending {
        fun apply()
    }

    fun build(registries: HolderLookup.Provider): List<Pending> = emptyList()
}
