package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.gui.ThemedIcon

/** Focuses the view, then moves the row's drag set on a double click or updates the selection otherwise. */
private fun onPackRowClick(
    session: PackSession,
    side: PackSide,
    item: PackItem,
    visible: List<String>,
    view: PackView,
    click: PackClick,
) {
    // requestFocus can throw when the focus target is not attached. The failure is swallowed so
    // the click still takes effect.
    runCatching { view.focus.requestFocus() }
    if (click.double) {
        // A double click moves the whole drag set for this row to the other side instead of
        // changing the selection.
        session.transfer(side, session.dragIds(side, item.id, visible))
    } else {
        session.click(side, item.id, visible, click.toggle, click.range)
    }
}

@Composable
private fun packLockIcon(theme: OneConfigUITheme) {
    ThemedIcon(name = "lock", tint = theme.mutedText, size = 12.dp)
}

/** Runs when the folder row leaves composition. */
private fun DisposableEffectScope.folderRowOnDispose(drag: PackDragState, key: String): DisposableEffectResult =
    onDispose { drag.forgetFolder(key) }

/** Hover look for a row: a tinted fill and a border that fade in while hovered and [active]. */
@Composable
private fun Modifier.rowHoverStyle(active: Boolean): Modifier {
    val theme = OneConfigTheme.current
    // Remembering the source keeps hover tracking intact across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Fill and border appear only when hovered and active. Otherwise they animate back to
    // transparent.
    val on = hovered && active
    val fill by Motion.animateColorAsState(
        if (on) theme.textColor.copy(alpha = theme.hoverOverlayAlpha) else Color.Transparent
    )
    val edge by Motion.animateColorAsState(if (on) theme.borderColor else Color.Transparent)
    val shape = OneConfigTheme.shape(10.dp)
    return this
        .hoverable(source)
        .pointerHoverIcon(PointerIcon.Hand)
        .background(fill)
        .border(1.dp, edge, shape)
}

/**
 * The drag offset from the origin is rounded to whole pixels for placement.
 */
private fun Density.ghostOffset(at: Offset, origin: Offset): IntOffset = (at - origin).round()

/** Scales the drag ghost with [lift] and [shrink] and fades it with [shrink]. */
private fun GraphicsLayerScope.ghostLayer(lift: Animatable<Float, *>, shrink: Animatable<Float, *>) {
    // With lift 1 and shrink 1 the ghost is at 1.03 scale; with shrink 0 it drops to 0.6 × (1 +
    // 0.03 × lift), for example 0.618 at full lift. At that point alpha is also 0, so it is fully
    // transparent.
    val scale = (1f + 0.03f * lift.value) * (0.6f + 0.4f * shrink.value)
    scaleX = scale
    scaleY = scale
    alpha = shrink.value
}

private fun onPackFolderSpot(
    drag: PackDragState,
    key: String,
    folder: PackFolder,
    side: PackSide,
    it: LayoutCoordinates,
) = drag.folderSpot(key, folder.path, it, side)

private fun onPackFolderClick(session: PackSession, folder: PackFolder, it: PackClick) =
    session.setFolder(folder.path)

// --- Dialogs -----------------------------------------------------------

private fun ignoreDialogAnswer(it: Boolean) = Unit

private fun onReplaceAnswer(
    session: PackSession,
    pendingReplace: String,
    replacing: MutableState<String?>,
    accepted: Boolean,
) {
    // The pending name is cleared on either answer so the replace prompt closes whether it was
    // accepted or not.
    replacing.value = null
    if (accepted) session.saveProfile(pendingReplace) else session.setDialog(null)
}

/**
 * These handlers cast the dialog to their own subtype. Passing a dialog of another kind throws
 * ClassCastException.
 */
private fun onIncompatibleAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerIncompatible(dialog as PackDialog.Incompatible, it)

private fun onDropAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerDrop((dialog as PackDialog.Drop).files, it)

private fun closeDialog(session: PackSession, it: Boolean) = session.setDialog(null)

private fun onSaveProfileName(session: PackSession, replacing: MutableState<String?>, name: String) {
    if (PackProfiles.exists(name)) {
        // An existing name is held as pending so the replace prompt asks before overwriting. The
        // trimmed form is what is saved if the user accepts.
        replacing.value = name.trim()
    } else {
        session.saveProfile(name)
    }
}

/**
 * Empty or whitespace-only names are rejected. A null result means the name is accepted.
 */
private fun profileNameError(it: String): String? = if (it.isBlank()) "Give the profile a name." else null

private fun onDeleteProfileAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deleteProfile((dialog as PackDialog.DeleteProfile).profile, it)

private fun onNewFolderName(session: PackSession, dialog: PackDialog, it: String) =
    session.createFolder((dialog as PackDialog.NewFolder).parent, it, dialog.moving)

private fun newFolderNameError(session: PackSession, dialog: PackDialog, it: String): String? =
    session.folderNameError((dialog as PackDialog.NewFolder).parent, it)

private fun onRenameFolderName(session: PackSession, dialog: PackDialog, it: String) =
    session.renameFolder((dialog as PackDialog.RenameFolder).path, it)

private fun renameFolderNameError(session: PackSession, dialog: PackDialog, it: String): String? =
    session.folderNameError(PackFolders.parentOf((dialog as PackDialog.RenameFolder).path), it, dialog.path)

private fun onDeleteFolderAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.answerDeleteFolder((dialog as PackDialog.DeleteFolder).folder, it)

private fun onDeletePacksAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deletePacks((dialog as PackDialog.DeletePacks).items, it)

private fun onOverwriteAnswer(session: PackSession, dialog: PackDialog, accepted: Boolean) {
    if (accepted) {
        val o = dialog as PackDialog.Overwrite
        session.movePacks(o.ids, o.target, overwrite = true)
    } else {
        session.setDialog(null)
    }
}

private fun onHardDeleteAnswer(session: PackSession, dialog: PackDialog, it: Boolean) =
    session.deleteHard((dialog as PackDialog.HardDelete).paths, it)
