/*
 * Defines two privacy levels whose kept tag keys differ only in Text1 through Text4, which
 * OWN_WORLD keeps and SERVER drops.
 */
package org.melmevik.polyplus.client.lobby

/** The tag keys kept at each privacy level. */
enum class LobbyPrivacy(val kept: Set<String>) {
    OWN_WORLD(setOf("id", "x", "y", "z", "Text1", "Text2", "Text3", "Text4",
        "Base", "Patterns", "Item", "Data", "SkullType", "Rot", "blockId", "blockData", "facing", "progress", "extending")),
    SERVER(setOf("id", "x", "y", "z", "Base", "Patterns", "Item", "Data", "SkullType", "Rot", "blockId", "blockData", "facing", "progress", "extending"))
}
