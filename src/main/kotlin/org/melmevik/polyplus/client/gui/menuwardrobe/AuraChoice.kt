/*
 * Carries an optional aura color plus preview and commit callbacks taking a color.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

class AuraChoice(
    val color: Int?,
    val onPreview: (Int) -> Unit,
    val onCommit: (Int) -> Unit
)
