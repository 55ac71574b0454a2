package org.melmevik.polyplus.client.features

import org.melmevik.oneconfig.api.platform.v1.ModInfo

/**
 * The mods page's recommended sort mode, which PolyPlusOneConfigIntegration registers with
 * OneConfig's ModSortModes: the mods by name, case ignored.
 */
object DefaultModOrder {
    val recommendedMode: Comparator<ModInfo> = compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
}
