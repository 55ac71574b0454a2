// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): an option's or page's id, a mod id and a path.
package org.taumc.celeritas.api.options

class OptionIdentifier(val modId: String, val path: String) {
    override fun toString(): String = "$modId:$path"
}
