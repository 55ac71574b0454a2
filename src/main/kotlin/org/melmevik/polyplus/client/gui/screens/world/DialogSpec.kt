/*
 * Holds a confirmation dialog's texts, danger flag and result callback.
 */
package org.melmevik.polyplus.client.gui.screens.world

class DialogSpec(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val dismissLabel: String?,
    val danger: Boolean,
    val onResult: (Boolean) -> Unit,
)
