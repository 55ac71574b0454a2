/*
 * Shows a modal dialog for adding a server entry, or editing or deleting an existing one. A
 * ServerEditForm holds the field state, and a ServerStatusProbe is driven with the current target
 * to feed the preview card. The body is laid out by DialogBodyPolicy with two slots: the field
 * column and the preview. Save and delete both set form.finished before writing, so a repeated
 * Enter or click writes nothing more. Deleting takes two steps: the footer button sets
 * confirmingDelete, which brings up a ConfirmDialog whose confirm action calls the store.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.client.Minecraft

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.ToggleControl
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyServerData

/** Input limits for the name and address fields. */
private const val NAME_MAX_LENGTH = 32
private const val ADDRESS_MAX_LENGTH = 128

@Suppress("SpellCheckingInspection")
private const val DEFAULT_NAME_KEY = "selectServer.defaultName"

private val DialogWidth = 720.dp
/**
 * Minimum body height; the capture row adds CaptureRowSpace on top of it, for example 244 + 54 =
 * 298 dp.
 */
private val BodyHeight = 244.dp
/**
 * Declared internal rather than private, so code elsewhere in the same module can read these
 * values.
 */
internal val PreviewWidth = 268.dp
internal val BodyGap = 18.dp
private val ButtonWidth = 96.dp

private val CaptureRowSpace = 54.dp

/**
 * Renders the Add server and Edit server modal.
 *
 * @param server The row being edited, or `null` for add mode.
 * @param onDone Called after the server has been saved.
 * @param onDelete Called after the server has been deleted; without it no delete button is shown.
 * @param onDismiss Called when the dialog is cancelled; nothing is written.
 */
@Composable
fun ServerEditDialog(
    server: LobbyServerData?,
    serverIndex: Int,
    onDone: () -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Form and probe are rebuilt whenever a different server is edited.
    val form = remember(server) { ServerEditForm(server) }
    // Keyed on server like the form, so switching to another row starts a fresh probe instead of
    // reusing the old status.
    val probe = remember(server) { ServerStatusProbe(Minecraft.m_20213497(), server) }
    // Not keyed, so the same requester is kept when the edited server changes.
    val nameFocus = remember { FocusRequester() }

    // Used for Escape and outside dismissal: the first dismissal only closes an open delete
    // confirmation, and a second closes the dialog. The header close button and the footer Cancel
    // button call onDismiss directly instead.
    val cancel = {
        if (form.confirmingDelete) form.confirmingDelete = false else onDismiss()
    }
    // Does nothing once the form has finished, while the delete confirmation is open (so Enter
    // cannot save behind it), or when the address is invalid. The store write comes before
    // applyCapture and onDone, and the folder is passed only when the folder field is shown,
    // otherwise null.
    val save = {
        if (!form.finished && !form.confirmingDelete && form.addressValid) {
            form.finished = true
            ServerEditStore.save(
                server,
                serverIndex,
                form.displayName,
                form.target,
                form.packStatus,
                if (form.showFolder) form.folder else null
            )
            if (form.showCapture) form.applyCapture()
            onDone()
        }
    }
    // In add mode the server is null, so nothing is deleted. The store call runs even when
    // onDelete is null, but in that case no Delete button is offered.
    val delete = {
        if (!form.finished && server != null) {
            form.finished = true
            ServerEditStore.delete(server, serverIndex)
            onDelete?.invoke()
        }
    }
    // The last argument is true only when the typed target differs from the address the form
    // started with.
    DriveServerProbe(
        probe,
        form.target,
        form.addressValid,
        form.target != form.initialAddress
    )

    // Outside clicks are ignored, so only cancel, the close button or a footer action ends the
    // dialog.
    ModalDialog(
        onDismiss = cancel,
        width = DialogWidth,
        title = { DialogHeader(if (server == null) "Add server" else "Edit server", onDismiss) },
        footer = { DialogFooter(form, server != null && onDelete != null, onDismiss, save) },
        dismissOnClickOutside = false
    ) {
        // Put keyboard focus on the name field when the dialog opens.
        LaunchedEffect(Unit) { nameFocus.requestFocus() }
        // Reserve extra height for the capture row when it is shown.
        val showCapture = form.showCapture
        // Rebuilt only when showCapture flips, so the body height changes just when the capture
        // row appears or disappears.
        val bodyPolicy = remember(showCapture) {
            DialogBodyPolicy(if (form.showCapture) BodyHeight + CaptureRowSpace else BodyHeight)
        }
        // A preview key handler sees Enter before the focused text field does, so Enter saves from
        // any field.
        Layout(
            modifier = Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent { dialogKey(it, save) },
            contents = listOf(
                { ServerFields(form, nameFocus) },
                { ServerPreviewCard(form.displayName, form.addressValid, probe) }
            ),
            measurePolicy = bodyPolicy
        )
    }

    // Drawn next to the modal rather than inside it. Keep only clears the flag, which leaves the
    // edit dialog open with its fields unchanged.
    if (form.confirmingDelete) {
        val keep = { form.confirmingDelete = false }
        ConfirmDialog(
            title = "Delete this server?",
            body = "It will be removed from your server list.",
            confirmLabel = "Delete server",
            onConfirm = delete,
            onCancel = keep,
            cancelLabel = "Keep server",
            confirmIcon = "trash",
            confirmDestructive = true
        )
    }
}

/**
 * Saves the dialog when Enter or numpad Enter is pressed; other keys pass through.
 */
private fun dialogKey(event: KeyEvent, save: () -> Unit): Boolean {
    // Key-up events pass through, so one press of Enter saves once, not twice.
    if (event.type != KeyEventType.KeyDown) return false
    // Returning true consumes the key, so the text field never receives the Enter.
    if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
        save()
        return true
    }
    return false
}

@Composable
private fun DialogHeader(title: String, onDismiss: () -> Unit) {
    // Announce the title for screen readers.
    Announce(title)
    // The close button skips cancel, so it closes the dialog even while the delete confirmation is
    // pending.
    PanelHeader(
        title = title,
        trailing = {
            // Kept out of keyboard focus.
            IconButton(
                "close",
                "Close",
                onDismiss,
                Modifier.focusProperties { canFocus = false },
                tooltip = null,
                tooltipPlacement = TooltipPlacement.BelowStart,
                tint = socialTextPrimary
            )
        },
        titleStyle = OneConfigTheme.current.typography.title
    )
}

@Composable
private fun ServerFields(form: ServerEditForm, nameFocus: FocusRequester) {
    // Only flag the address once something has been typed.
    val invalid = form.address.text.isNotEmpty() && !form.addressValid
    // Typed text is cut to NAME_MAX_LENGTH through limited; for example, a pasted 40-character
    // name keeps its first 32 characters.
    FormField("Server name") {
        TextField(
            value = form.name,
            onValueChange = { form.name = it.limited(NAME_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = Platform.i18n().getUnformattedText(LobbyI18n.get(DEFAULT_NAME_KEY)),
            size = ControlSize.Large,
            label = "Server name",
            fontSize = 14.sp,
            focusRequester = nameFocus
        )
    }
    // The error helper appears only when the address is non-empty and invalid. The danger color is
    // passed every time, but with no helper the slot stays blank.
    FormField("Server address", if (invalid) "Enter a valid server address." else null,
        helperColor = socialDangerText) {
        TextField(
            value = form.address,
            onValueChange = { form.address = it.limited(ADDRESS_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "play.example.net",
            invalid = invalid,
            size = ControlSize.Large,
            label = "Server address",
            fontSize = 14.sp
        )
    }
    // The helper text follows the selected status, and the options list every ServerPackStatus
    // entry in declaration order.
    FormField("Server resource packs", packHelp(form.packStatus)) {
        Select(
            value = form.packStatus,
            options = LobbyServerData.ServerPackStatus.entries,
            onSelect = { form.packStatus = it },
            modifier = Modifier.fillMaxWidth(),
            optionLabel = { Platform.i18n().getUnformattedText(it.getName()) },
            size = ControlSize.Large,
            label = "Server resource packs",
            prefix = "Use"
        )
    }
    // The folder and capture rows are added only when the form reports them as shown; the body
    // height accounts for the capture row through bodyPolicy.
    if (form.showFolder) FolderField(form)
    if (form.showCapture) CaptureRow(form)
}

@Composable
private fun FolderField(form: ServerEditForm) {
    // The 32-character limit here is applied by TextField's maxLength, not by limited.
    FormField("Folder", "Leave empty to keep it out of folders.") {
        // The picker is offered only when there are folders to pick from.
        TextField(
            value = form.folder,
            onValueChange = { form.folder = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "No folder",
            size = ControlSize.Large,
            label = "Folder",
            inputType = "folder",
            maxLength = 32,
            fontSize = 14.sp,
            showDropdown = if (form.folderNames.isEmpty()) null else @Composable {
                // Kept out of the focus order, like the footer buttons, so Tab moves only between
                // fields.
                AnchoredPopupButton(
                    icon = "down",
                    description = "Pick a folder",
                    modifier = Modifier.focusProperties { canFocus = false },
                    placement = Placement.BelowEnd
                ) { close ->
                    MenuList(form.folderNames.map { name ->
                        val onClick = remember(form, name) { { form.folder = name } }
                        // The check mark ignores case and surrounding spaces: with the folder
                        // typed as " Friends", the entry "friends" is marked selected.
                        MenuAction(
                            label = name,
                            onClick = onClick,
                            selected = name.equals(form.folder.trim(), ignoreCase = true)
                        )
                    }, close)
                }
            }
        )
    }
}

@Composable
private fun CaptureRow(form: ServerEditForm) {
    // A blocked server disables the toggle, and its helper wins over the on and off text.
    val blocked = form.captureBlocked
    val on = form.captureOn
    // Toggling writes captureDraft, while the switch shows captureOn. The draft is only applied by
    // applyCapture when the dialog is saved.
    ToggleRow(
        label = "Capture scenes here",
        checked = on,
        onCheckedChange = { form.captureDraft = it },
        modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false },
        helper = when {
            blocked -> "Blocked by this server"
            on -> "Saves good spots while you play here"
            else -> "Not saving spots on this server"
        },
        enabled = !blocked,
        control = ToggleControl.Switch,
        divider = false
    )
}

/**
 * An exhaustive when over the enum, so adding a ServerPackStatus value will not compile until it
 * gets a help line here.
 */
private fun packHelp(status: LobbyServerData.ServerPackStatus): String = when (status) {
    LobbyServerData.ServerPackStatus.ENABLED -> "Use the server's resource pack without asking."
    LobbyServerData.ServerPackStatus.DISABLED -> "Never use the server's resource pack."
    LobbyServerData.ServerPackStatus.PROMPT -> "Ask each time the server offers a resource pack."
}

@Composable
private fun FormField(
    label: String,
    helper: String? = null,
    helperColor: Color = OneConfigTheme.current.mutedText,
    control: @Composable () -> Unit
) {
    // The label, the control and the helper slot are stacked 6 dp apart.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false
        )
        control()
        // A reserved one-line slot makes text exist or disappear without changing the dialog floor.
        Box(Modifier.height(14.dp), contentAlignment = Alignment.TopStart) {
            // With a null helper the 14 dp box stays empty but keeps its height, so fields below
            // do not shift.
            helper?.let {
                Text(
                    it,
                    color = helperColor,
                    style = OneConfigTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}

/**
 * A value within the limit is returned as is. A longer one keeps its first maxLength characters,
 * and copy carries over the incoming selection.
 */
private fun TextFieldValue.limited(maxLength: Int): TextFieldValue =
    if (text.length <= maxLength) this else copy(text = text.take(maxLength))

/**
 * Puts the cursor after the last character; for example, "abc" gets the collapsed range 3..3.
 */
internal fun fieldValue(text: String) = TextFieldValue(text, TextRange(text.length))

@Composable
private fun RowScope.DialogFooter(
    form: ServerEditForm,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    save: () -> Unit
) {
    // Every footer button is kept out of the focus order, so keyboard focus stays in the fields
    // and Enter goes through dialogKey.
    val unfocusable = Modifier.focusProperties { canFocus = false }
    // Delete is only shown in edit mode with an onDelete callback. Pressing it only opens the
    // confirmation and writes nothing yet.
    if (canDelete) {
        val delete = { form.confirmingDelete = true }
        TextButton(
            "Delete",
            "trash",
            delete,
            unfocusable,
            ControlStyle.Danger,
            ControlSize.Large,
            textColor = kitDangerColor
        )
    }
    // The weighted spacer pushes Cancel and Save to the right end and leaves Delete at the left.
    Spacer(Modifier.weight(1f))
    TextButton(
        "Cancel",
        onDismiss,
        unfocusable.widthIn(min = ButtonWidth),
        ControlStyle.Secondary,
        ControlSize.Large
    )
    // Disabled while the address is invalid. save checks addressValid again, so Enter cannot get
    // past this either.
    TextButton(
        "Save",
        save,
        unfocusable.widthIn(min = ButtonWidth),
        ControlStyle.Primary,
        ControlSize.Large,
        enabled = form.addressValid
    )
}
