package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Content type of the server grid's items; always null.
 */
class ServerGridItemPlaceholder<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; an out-of-range index throws.
        items[index]
        return null
    }
}
