package org.melmevik.polyplus.client.gui.menuwardrobe

/**
 * Content-type function that returns null for every item given.
 */
internal object PickerGridDefaultNull : (Any) -> Any? {
    override fun invoke(t: Any): Any? = null
}
