package org.melmevik.polyplus.client.gui.screens.settings

/**
 * One binding, the unit every consumer works in.
 *
 * [keyId] and [chordIds] hold `key.` ids rather than display names.
 */
class KeyBindRow(
    val id: String,
    val name: String,
    val key: String,
    val keyId: String,
    val category: String,
    val owner: String,
    val order: Int,
    val isDefault: Boolean,
    val unbound: Boolean,
    val conflicts: List<String>,
    val conflictText: String?,
    val chord: Boolean = false,
    val chordIds: List<String> = emptyList(),
) {
    /** Whether this binding takes the given `key.` id, whether on its own or inside a chord. */
    fun uses(id: String) = keyId == id || id in chordIds

    /** Every key id this binding uses, chord keys included, or none when it is unbound. */
    val allIds: List<String>
        get() = if (unbound) emptyList() else (listOf(keyId) + chordIds).distinct()
}
