package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Item key of the server grid, looked up from the item at each index.
 */
class ServerGridItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The key callback gets both the position and the item there.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
