package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.TextPromptDialog
import org.melmevik.polyplus.client.gui.screens.world.ConfirmDialog
import org.melmevik.polyplus.client.gui.screens.world.DialogSpec

/**
 * Shows the confirm or prompt dialog for the session's current dialog.
 */
@Composable
private fun PackDialogs(session: PackSession) {
    // Name of a profile that already exists and waits for the replace confirmation.
    val pendingReplace = remember { mutableStateOf<String?>(null) }
    // remember keeps the name across recompositions, so it is dropped once the save dialog closes;
    // otherwise a stale name would reopen the replace confirmation the next time a SaveProfile
    // dialog appears.
    if (session.dialog !is PackDialog.SaveProfile && pendingReplace.value != null) pendingReplace.value = null

    pendingReplace.value?.let { name ->
        if (session.dialog is PackDialog.SaveProfile) {
            val spec = DialogSpec(
                "Replace profile?",
                "A profile named $name already exists. Replace it?",
                "Replace",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.saveProfile(name) else pendingReplace.value = null
            }
            // Returning skips the when below, so the name prompt is not drawn under the
            // confirmation. Cancelling clears only pendingReplace; session.dialog stays
            // SaveProfile, so the name prompt shows again.
            return
        }
    }

    when (val dialog = session.dialog) {
        // No current dialog means nothing is drawn.
        null -> Unit
        is PackDialog.Drop -> {
            val spec = DialogSpec(
                "Add these packs?",
                PackSession.names(dialog.files),
                "Add",
                "Cancel",
                destructive = false,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.add(dialog.files) else session.dialog = null
            }
        }
        is PackDialog.Overwrite -> {
            // An empty target stands for the main pack folder, which has no folder name.
            val where = if (dialog.target.isEmpty()) "the main pack folder" else PackFolders.nameOf(dialog.target)
            val named = dialog.names.joinToString(", ")
            // Empty when nothing was skipped. Otherwise it starts with a space so it follows "for
            // good." as a separate sentence.
            val skipped = if (dialog.skipped.isEmpty()) ""
            else " ${dialog.skipped.joinToString(", ")} won't move, because another pack you're moving has the same name."
            val spec = DialogSpec(
                "Replace existing files?",
                "$named already ${if (dialog.names.size == 1) "exists" else "exist"} in $where. " +
                    "Replacing deletes the old ${if (dialog.names.size == 1) "copy" else "copies"} for good.$skipped",
                "Replace",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.retryMove(dialog.target) else session.dialog = null
            }
        }
        is PackDialog.HardDelete -> {
            val spec = DialogSpec(
                "Couldn't use the ${PackFiles.trashLabel}",
                "Delete ${PackSession.names(dialog.paths)} for good instead? This can't be undone.",
                "Delete",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.hardDelete(dialog.paths) else session.dialog = null
            }
        }
        is PackDialog.Incompatible -> {
            // A single item uses its own confirm text; several items get a message with their
            // count.
            val message = if (dialog.items.size == 1) {
                dialog.items.first().confirm
            } else {
                "${dialog.items.size} of these packs were made for a different version of Minecraft. " +
                    "Turn them on anyway?"
            }
            val spec = DialogSpec(
                PackSession.INCOMPATIBLE_TITLE,
                message,
                "Turn on anyway",
                "Cancel",
                destructive = false,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.enableAnyway(dialog.items) else session.dialog = null
            }
        }
        is PackDialog.DeleteFolder -> {
            val bodyParts = mutableListOf<String>()
            // Linked entries are not counted as contents. With 5 packs and 2 linked, the body
            // counts 3. With 0, the folder is described as holding other files.
            val contents = dialog.folder.packs.size - dialog.folder.linked
            bodyParts += if (contents == 0) "This folder has other files in it." else "This folder has ${packCount(contents)} in it."
            // Wording follows whether the trash can be used, since without it the contents are
            // removed for good.
            bodyParts += if (PackFiles.trashSupported) "Everything inside goes to the ${PackFiles.trashLabel}." else "Everything inside is deleted for good."
            val spec = DialogSpec(
                "Delete ${dialog.folder.name}?",
                bodyParts.joinToString(" "),
                "Delete",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deleteFolder(dialog.folder) else session.dialog = null
            }
        }
        is PackDialog.DeletePacks -> {
            val titleText = if (dialog.items.size == 1) {
                "Delete ${dialog.items.first().title}?"
            } else {
                "Delete ${dialog.items.size} packs?"
            }
            val body = buildString {
                append(if (PackFiles.trashSupported) "The ${if (dialog.items.size == 1) "pack goes" else "packs go"} to the ${PackFiles.trashLabel}." else "This can't be undone.")
                // The in-use warning is added only when at least one of the packs is on.
                if (dialog.items.any { it.selected }) {
                    append(" Packs that are on may be in use. If deleting fails, turn them off, leave this page, then try again.")
                }
            }
            val spec = DialogSpec(
                titleText,
                body,
                "Delete",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deletePacks(dialog.items) else session.dialog = null
            }
        }
        is PackDialog.NewFolder -> {
            // Moving packs takes precedence over the parent wording; an empty parent means the
            // top-level pack folder.
            val caption = when {
                dialog.moving.isNotEmpty() -> "The ${if (dialog.moving.size == 1) "pack moves" else "packs move"} into the new folder."
                dialog.parent.isEmpty() -> "Creates a folder in your pack folder."
                else -> "Creates a folder inside ${PackFolders.nameOf(dialog.parent)}."
            }
            TextPromptDialog(
                title = "New folder",
                initialValue = "",
                onConfirm = { session.createFolder(dialog.parent, dialog.moving, it) },
                onCancel = { session.dialog = null },
                confirmText = "Create",
                validate = { session.canCreateFolder(dialog.parent, it) },
                caption = caption,
                hint = "Folder name",
                charLimit = 64,
            )
        }
        is PackDialog.RenameFolder -> {
            TextPromptDialog(
                title = "Rename folder",
                initialValue = PackFolders.nameOf(dialog.path),
                onConfirm = { session.renameFolder(dialog.path, it) },
                onCancel = { session.dialog = null },
                confirmText = "Rename",
                validate = { session.canRenameFolder(dialog.path, it) },
                hint = "Folder name",
                charLimit = 64,
            )
        }
        is PackDialog.DeleteProfile -> {
            val spec = DialogSpec(
                "Delete ${dialog.profile.name}?",
                "Your packs stay installed. Only the profile is removed.",
                "Delete",
                "Cancel",
                destructive = true,
                onAnswer = {},
            )
            ConfirmDialog(spec) { yes ->
                if (yes) session.deleteProfile(dialog.profile) else session.dialog = null
            }
        }
        is PackDialog.SaveProfile -> {
            // validate accepts any non-blank name; an existing name is not rejected here but goes
            // through the replace confirmation.
            TextPromptDialog(
                title = "Save profile",
                initialValue = "",
                onConfirm = { name ->
                    if (session.nameTaken(name)) {
                        // A taken name is not saved yet. Setting pendingReplace makes the next
                        // composition show the replace confirmation instead of this prompt.
                        pendingReplace.value = name
                    } else {
                        session.saveProfile(name)
                    }
                },
                onCancel = { session.dialog = null },
                confirmText = "Save",
                validate = { it.isNotBlank() },
                caption = "Saves the packs you have turned on and their order.",
                hint = "Profile name",
                charLimit = 32,
            )
        }
        is PackDialog.Notice -> {
            val spec = DialogSpec(
                dialog.title,
                dialog.message,
                "OK",
                null,
                destructive = false,
                onAnswer = {},
            )
            // Passing null as the second button text leaves only OK; any answer closes the notice.
            ConfirmDialog(spec) { session.dialog = null }
        }
    }
}
