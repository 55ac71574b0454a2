/*
 * Holds a folder's stored description, its hidden flag and an optional icon.
 */
package org.melmevik.polyplus.client.gui.screens.packs

class PackFolderMeta(
    val description: String,
    val hidden: Boolean,
    val icon: String?,
)
