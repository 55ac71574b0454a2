// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): where applied options are saved, told the flags of the changes.
package org.taumc.celeritas.api.options.structure

fun interface OptionStorage {
    fun save(flags: Set<OptionFlag>)
}
