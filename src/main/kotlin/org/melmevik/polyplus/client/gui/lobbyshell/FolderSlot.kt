/*
 * Folder row in the server list, keyed by folder name behind a "folder:" prefix.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

class FolderSlot(
    val folder: String,
    val count: Int,
    val collapsed: Boolean,
    val order: List<String>,
) : ServerSlot {
    override val key: String get() = "folder:$folder"
}
