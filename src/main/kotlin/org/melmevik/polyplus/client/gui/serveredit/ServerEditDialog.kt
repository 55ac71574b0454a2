/*
 * Renders the add and edit server modal in Compose. A ServerEditForm holds the field state and a
 * ServerStatusProbe feeds the preview card; both are keyed to the passed server. Save and delete
 * each check and then set form.finished before calling ServerEditStore, so only the first call
 * does any work. Save also needs a valid address and no open delete confirmation. Enter is caught
 * on the dialog body, and dismissing the modal while the confirmation is open closes only the
 * confirmation.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.text.take

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.resources.language.I18n

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.Placement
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

/**
 * Applied by limited to the name field; the address cap below is applied the same way, while the
 * folder field uses the TextField's own maxLength instead.
 */
private const val NAME_MAX_LENGTH = 32
private const val ADDRESS_MAX_LENGTH = 128
// Vanilla's placeholder name for an unnamed server.
private const val DEFAULT_NAME_KEY = "selectServer.defaultName"

// Dialog sizing.
private val DialogWidth = 720.dp

/**
 * Base body height; while the capture row shows, CaptureRowSpace is added, so 244 + 54 gives 298
 * dp.
 */
private val BodyHeight = 244.dp
/**
 * Internal rather than private, so code elsewhere in the module can read this and BodyGap.
 */
internal val PreviewWidth = 268.dp
internal val BodyGap = 18.dp
private val ButtonWidth = 96.dp

// Space for the Capture scenes row, added onto the dialog body only while the
// row is visible.
private val CaptureRowSpace = 54.dp

/**
 * Puts a collapsed caret after the last character, so "abc" gets TextRange(3) and typing continues
 * at the end.
 */
internal fun fieldValue(text: String): TextFieldValue = TextFieldValue(text, TextRange(text.length))

/** The form's call of [fieldValue] on the text. */
@JvmName("fieldValueOfText")
internal fun String.fieldValue(): TextFieldValue = fieldValue(this)

/**
 * Keeps the first maxLength characters, so a 40-character paste into the name keeps 32; a value
 * within the limit is returned as is, with its selection and composition untouched.
 */
private fun limited(value: TextFieldValue, maxLength: Int): TextFieldValue =
    if (value.text.length > maxLength) value.copy(text = value.text.take(maxLength)) else value

/**
 * The server add/edit modal: name, address, resource-pack and folder fields on the left, the live
 * preview card on the right. Save is primary, Cancel secondary, Delete danger with a confirm step.
 */
@Composable
fun ServerEditDialog(server: ServerData?, serverIndex: Int, onDone: () -> Unit, onDelete: (() -> Unit)?, onDismiss: () -> Unit) {
    // Keyed on server, so passing a different server object builds a fresh form and probe and
    // drops any edits in progress.
    val form = remember(server) { ServerEditForm(server) }
    val probe = remember(server) { ServerStatusProbe(Minecraft.getInstance(), server) }
    // Shared by the body's LaunchedEffect, which requests focus, and the name TextField, which
    // receives it.
    val nameFocus = remember { FocusRequester() }

    // The first dismiss while the delete confirmation is open only closes the confirmation; the
    // next one reaches onDismiss.
    val requestClose: () -> Unit = { if (form.confirmingDelete) form.confirmingDelete = false else onDismiss() }
    val save: () -> Unit = {
        if (!form.finished && !form.confirmingDelete && form.addressValid) {
            // Set before storing, so a repeated Enter or a second click cannot save twice.
            form.finished = true
            // The folder is passed only while its field is shown; otherwise null goes to the
            // store.
            ServerEditStore.save(server, serverIndex, form.displayName, form.target, form.packStatus, if (form.showFolder) form.folder else null)
            // The capture choice is applied after the store save and only while the capture row is
            // shown.
            if (form.showCapture) form.applyCapture()
            onDone()
        }
    }
    val delete: () -> Unit = {
        if (!form.finished && server != null) {
            form.finished = true
            ServerEditStore.delete(server, serverIndex)
            onDelete?.invoke()
        }
    }

    // Given the current target, whether it is valid, and whether it differs from the address the
    // form opened with.
    DriveServerProbe(probe, form.target, form.addressValid, form.target != form.initialAddress)

    ModalDialog(
        onDismiss = requestClose,
        width = DialogWidth,
        header = { DialogHeader(if (server == null) "Add server" else "Edit server", onDismiss) },
        footer = { DialogFooter(form, server != null && onDelete != null, onDismiss, save) },
        fixedBodyHeight = false,
    ) {
        // Keyed on Unit, so it runs once when the body enters composition and focuses the name
        // field.
        LaunchedEffect(Unit) { nameFocus.requestFocus() }
        val showCapture = form.showCapture
        // Rebuilt only when showCapture changes, so the body height follows the capture row's
        // visibility.
        val body = remember(showCapture) {
            DialogBodyPolicy(if (form.showCapture) BodyHeight + CaptureRowSpace else BodyHeight)
        }
        val fields = @Composable {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { ServerFields(form, nameFocus) }
        }
        val preview = @Composable { ServerPreviewCard(form.displayName, form.addressValid, probe) }
        // Fields come first and the preview second; the measure policy receives the contents in
        // this list order. onPreviewKeyEvent sees keys before the focused field does, so Enter in
        // a text field saves the form.
        Layout(
            contents = listOf(fields, preview),
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event -> dialogKey(event, save) },
            measurePolicy = body,
        )
    }

    // Shown over the modal while the flag is set. Confirming runs delete, and dismissing only
    // clears the flag.
    if (form.confirmingDelete) {
        ConfirmDialog(
            title = "Delete this server?",
            message = "It will be removed from your server list.",
            confirmLabel = "Delete server",
            onConfirm = delete,
            onDismiss = { form.confirmingDelete = false },
            cancelLabel = "Keep server",
            destructive = true,
            icon = "trash",
        )
    }
}

// Enter or numpad Enter on key down saves the form.
private fun dialogKey(event: KeyEvent, save: () -> Unit): Boolean {
    // Key up and other event types return false so they pass on; only a handled Enter returns true
    // and is consumed.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.Enter, Key.NumPadEnter -> {
            save()
            true
        }
        else -> false
    }
}

@Composable
private fun DialogHeader(title: String, onDismiss: () -> Unit) {
    Announce(title)
    // The close icon calls onDismiss directly, so it closes the dialog even while the delete
    // confirmation is open, unlike requestClose.
    PanelHeader(
        title = title,
        style = OneConfigTheme.current.typography.title,
        trailing = {
            IconButton(
                "close",
                contentDescription = "Close",
                onClick = onDismiss,
                modifier = Modifier.focusProperties { canFocus = false },
                tooltip = null,
                tooltipPlacement = TooltipPlacement.BelowStart,
                tint = socialTextPrimary,
            )
        },
    )
}

@Composable
private fun ServerFields(form: ServerEditForm, nameFocus: FocusRequester) {
    // An empty address never shows the error, whatever addressValid says; the error appears only
    // once something has been typed.
    val invalidAddress = form.address.text.isNotEmpty() && !form.addressValid
    FormField("Server name") {
        TextField(
            value = form.name,
            onValueChange = { form.name = limited(it, NAME_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = Platform.i18n().getUnformattedText(I18n.get(DEFAULT_NAME_KEY)),
            size = ControlSize.Large,
            accessibilityLabel = "Server name",
            fontSize = 14.sp,
            focusRequester = nameFocus,
        )
    }
    // The helper slot doubles as the error line, drawn in the danger text color.
    FormField("Server address", if (invalidAddress) "Enter a valid server address." else null, socialDangerText) {
        TextField(
            value = form.address,
            onValueChange = { form.address = limited(it, ADDRESS_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "play.example.net",
            invalid = invalidAddress,
            size = ControlSize.Large,
            accessibilityLabel = "Server address",
            fontSize = 14.sp,
        )
    }
    // The server resource-pack policy picker.
    FormField("Server resource packs", packHelp(form.packStatus)) {
        // Offers every ServerPackStatus entry, each labelled with its translated name; packHelp
        // supplies the caption for the current choice.
        Select(
            value = form.packStatus,
            items = ServerData.ServerPackStatus.entries,
            onValueChange = { form.packStatus = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Platform.i18n().getUnformattedText(it.getName()) },
            size = ControlSize.Large,
            accessibilityLabel = "Server resource packs",
            trigger = "Use",
        )
    }
    // The folder field and capture row appear only when the form says so, and save reads the same
    // flags.
    if (form.showFolder) FolderField(form)
    if (form.showCapture) CaptureRow(form)
}

@Composable
private fun FolderField(form: ServerEditForm) {
    FormField("Folder", "Leave empty to keep it out of folders.") {
        // The dropdown exists only when there are known folder names; picking one replaces the
        // typed text.
        TextField(
            value = form.folder,
            onValueChange = { form.folder = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "No folder",
            size = ControlSize.Large,
            accessibilityLabel = "Folder",
            accessibilityRole = "folder",
            fontSize = 14.sp,
            maxLength = 32,
            trailing = if (form.folderNames.isEmpty()) null else {
                {
                    // A menu entry is checked when it matches the trimmed text, ignoring case, so
                    // " Survival" checks "survival".
                    AnchoredPopupButton(
                        icon = "down",
                        contentDescription = "Pick a folder",
                        modifier = Modifier.focusProperties { canFocus = false },
                        placement = Placement.BelowEnd,
                    ) { dismiss ->
                        MenuList(
                            items = form.folderNames.map { name ->
                                MenuAction(name, onClick = { form.folder = name }, checked = name.equals(form.folder.trim(), ignoreCase = true))
                            },
                            onDismiss = dismiss,
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun CaptureRow(form: ServerEditForm) {
    // The toggle writes captureDraft but displays captureOn, so what it shows is whatever the form
    // derives from the draft.
    val blocked = form.captureBlocked
    val checked = form.captureOn
    ToggleRow(
        title = "Capture scenes here",
        checked = checked,
        onCheckedChange = { form.captureDraft = it },
        modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false },
        subtitle = when {
            // Blocked takes precedence, so a blocked server shows this text even when checked is
            // true.
            blocked -> "Blocked by this server"
            checked -> "Saves good spots while you play here"
            else -> "Not saving spots on this server"
        },
        enabled = !blocked,
        toggleStyle = ToggleControl.Switch,
        false,
    )
}

/**
 * The when has no else, so a new ServerPackStatus constant stops this from compiling until it gets
 * a caption.
 */
private fun packHelp(status: ServerData.ServerPackStatus): String = when (status) {
    ServerData.ServerPackStatus.ENABLED -> "Use the server's resource pack without asking."
    ServerData.ServerPackStatus.DISABLED -> "Never use the server's resource pack."
    ServerData.ServerPackStatus.PROMPT -> "Ask each time the server offers a resource pack."
}

@Composable
private fun FormField(label: String, helper: String? = null, helperColor: Color = OneConfigTheme.current.mutedText, control: @Composable () -> Unit) {
    // Stacks the label, the control and a helper strip, each 6 dp apart.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = label,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false,
        )
        control()
        // Fixed-height helper strip so every field spaces identically and nothing jumps between
        // the fields that show a caption and the ones that don't.
        Box(Modifier.height(14.dp)) {
            // The helper is kept to one line with an ellipsis so it cannot grow past the 14 dp
            // strip.
            if (helper != null) {
                Text(
                    text = helper,
                    color = helperColor,
                    style = OneConfigTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Needs RowScope for Modifier.weight: the spacer pushes Cancel and Save to the end while Delete
 * stays at the start.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.DialogFooter(
    form: ServerEditForm,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    save: () -> Unit,
) {
    val unfocusable = Modifier.focusProperties { canFocus = false }
    // True only for an existing server with an onDelete callback; the button only opens the
    // confirmation.
    if (canDelete) {
        // The danger accent colors the button.
        TextButton(
            label = "Delete",
            onClick = { form.confirmingDelete = true },
            icon = "trash",
            style = ControlStyle.Danger,
            size = ControlSize.Large,
            accent = kitDangerColor,
            modifier = unfocusable,
        )
    }
    Spacer(Modifier.weight(1f))
    // Footer buttons cannot take focus, so keyboard focus stays among the fields; both have a 96
    // dp minimum width.
    TextButton("Cancel", onDismiss, style = ControlStyle.Secondary, size = ControlSize.Large, modifier = unfocusable.widthIn(min = ButtonWidth))
    // Disabled while the address is invalid, the same check the save lambda makes itself.
    TextButton(
        "Save",
        save,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        enabled = form.addressValid,
        modifier = unfocusable.widthIn(min = ButtonWidth),
    )
}
