/*
 * Lists the pack list filters, each with a display label and a predicate applied to every
 * PackItem.
 */
package org.melmevik.polyplus.client.gui.screens.packs

enum class PackFilter(val label: String, val foldersOnly: Boolean) {
    All("All", false),
    Incompatible("Incompatible", false),
    /**
     * The Server and InFolders entries set foldersOnly to true.
     */
    Server("From server", foldersOnly = true),
    InFolders("In folders", foldersOnly = true);

    fun accepts(item: PackItem) = when (this) {
        All -> true
        Incompatible -> !item.compatible
        Server -> item.server
        // Only items with a non-empty folder path pass this filter.
        InFolders -> item.folder.isNotEmpty()
    }
}
