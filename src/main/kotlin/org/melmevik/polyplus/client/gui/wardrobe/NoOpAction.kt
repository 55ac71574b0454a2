/*
 * A single shared action whose invoke does nothing and returns immediately.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal object NoOpAction : () -> Unit {
    override fun invoke() { }
}
