/*
 * Defines a closed set of dialog kinds for the pack screen, each carrying only the data its dialog
 * needs. Because the interface is sealed, a `when` over PackDialog can cover every case without an
 * else branch. A new kind added here must be handled in each such `when`.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

sealed interface PackDialog {
    class Notice(val title: String, val message: String) : PackDialog
    object SaveProfile : PackDialog
    class DeleteProfile(val profile: PackProfile) : PackDialog
    class NewFolder(val parent: String, val moving: List<String>) : PackDialog
    class RenameFolder(val path: String) : PackDialog
    class DeleteFolder(val folder: PackFolder) : PackDialog
    class DeletePacks(val items: List<PackItem>) : PackDialog
    /**
     * Carries the ids being placed, their target, the conflicting names and the entries that were
     * skipped.
     */
    class Overwrite(
        val ids: List<String>, val target: String, val names: List<String>,
        val skipped: List<String>,
    ) : PackDialog
    class HardDelete(val paths: List<Path>) : PackDialog
    class Drop(val files: List<Path>) : PackDialog
    /**
     * profile defaults to null when the placement does not involve a saved profile.
     */
    class Incompatible(
        val items: List<PackItem>,
        val placement: PackPlacement,
        val profile: PackProfile? = null,
    ) : PackDialog
}
