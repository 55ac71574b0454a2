package org.melmevik.polyplus.client.gui.screens.settings

/** One key, with every binding that takes it and how worried to be about them. */
class KeyTarget(val id: String, val label: String, val rows: List<KeyBindRow>) {
    /**
     * Computed once; one row with conflicts makes the whole key Conflict.
     */
    val state = when {
        rows.any { it.conflicts.isNotEmpty() } -> KeyState.Conflict
        rows.isNotEmpty() -> KeyState.Bound
        else -> KeyState.Free
    }
}
