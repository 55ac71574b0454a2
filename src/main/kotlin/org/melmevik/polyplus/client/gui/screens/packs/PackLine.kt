package org.melmevik.polyplus.client.gui.screens.packs

/** A row in the pack list: a folder or a pack. */
sealed interface PackLine {
    val key: String

    class Folder(val folder: PackFolder) : PackLine {
        /**
         * The prefix keeps a folder's key distinct from a pack whose id equals the folder path.
         */
        override val key: String get() = "folder:${folder.path}"
    }

    class Item(val item: PackItem) : PackLine {
        override val key: String get() = item.id
    }
}
