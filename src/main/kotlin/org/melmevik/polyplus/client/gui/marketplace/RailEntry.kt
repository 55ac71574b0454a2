package org.melmevik.polyplus.client.gui.marketplace

/** One row of the side rail: its label, item count, whether it is active, and its click handler. */
class RailEntry(
    val label: String,
    val count: Int,
    val active: Boolean,
    val onClick: () -> Unit
)
