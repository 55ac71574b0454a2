/*
 * Builds the add-or-edit server dialog: a form with name, address, resource-pack policy, an
 * optional folder and an optional capture switch, shown beside a live preview card. ServerEditForm
 * holds all editable state. ServerStatusProbe is driven by DriveServerProbe with the current
 * target. Both are keyed on the server object, so passing a different entry starts them fresh.
 * Save, delete and cancel are lambdas built once in ServerEditDialog and handed to the footer, the
 * key handler and the confirm dialog. The form's finished flag lets save or delete run at most
 * once between them.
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

import net.minecraft.class_1074
import net.minecraft.class_310
import net.minecraft.class_642

import org.melmevik.compose.host.controller.isFromController
import org.melmevik.design.ui.a11y.Announce
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.MenuList
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.design.ui.components.PanelHeader
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.AnchoredPopupButton
import org.melmevik.design.ui.components.Select
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TextField
import org.melmevik.design.ui.components.ToggleControl
import org.melmevik.design.ui.components.ToggleRow
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.controllerFocusOnly
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary

/**
 * A null server means add mode: the title reads "Add server" and no Delete button appears.
 * serverIndex is passed to ServerEditStore as the target index for both saving and deleting.
 */
@Composable
fun ServerEditDialog(
    server: class_642?,
    serverIndex: Int,
    onDone: () -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Remembered per server, so typed edits survive recomposition but are dropped if a different
    // server object is passed in.
    val form = remember(server) { ServerEditForm(server) }
    // Keyed on the same server as the form, so the probe is recreated whenever the form is.
    val probe = remember(server) { ServerStatusProbe(class_310.method_1551(), server) }
    val nameFocus = remember { FocusRequester() }

    // The modal's own dismissal first backs out of an open delete confirmation, and closes the
    // dialog only when no confirmation is showing.
    val cancel = {
        if (form.confirmingDelete) form.confirmingDelete = false
        else onDismiss()
    }

    // Save is ignored after a save or delete has already run, while the delete confirmation is
    // open, or while the address is invalid. This blocks a second Enter press or a Save click from
    // writing the entry twice.
    val save = {
        if (!form.finished && !form.confirmingDelete && form.addressValid) {
            // Set before the store call, so any re-entry during the save sees the dialog as
            // finished.
            form.finished = true
            // The folder is passed only while the folder field is visible; otherwise null is
            // stored, even if the form holds folder text.
            ServerEditStore.save(
                server = server,
                targetIndex = serverIndex,
                name = form.displayName,
                address = form.target,
                packStatus = form.packStatus,
                folder = if (form.showFolder) form.folder else null,
            )
            // The capture choice is applied only once the server entry is saved.
            if (form.showCapture) form.applyCapture()
            // Runs only after both the store save and the capture choice have been applied.
            onDone()
        }
    }

    // Needs an existing server. It shares the finished flag with save, so whichever runs first
    // blocks the other.
    val delete = {
        if (!form.finished && server != null) {
            form.finished = true
            ServerEditStore.delete(server, serverIndex)
            onDelete?.invoke()
        }
    }

    // The last argument tells the probe whether the target has changed from the address the form
    // started with.
    DriveServerProbe(probe, form.target, form.addressValid, form.target != form.initialAddress)

    ModalDialog(
        onDismiss = cancel,
        width = DialogWidth,
        header = {
            DialogHeader(if (server == null) "Add server" else "Edit server", onDismiss)
        },
        footer = {
            DialogFooter(
                form = form,
                canDelete = server != null && onDelete != null,
                onDismiss = onDismiss,
                save = save,
            )
        },
        scrollable = false,
    ) {
        // Keyed on Unit, so focus moves to the name field once, when the body first enters
        // composition, and not on later recompositions.
        LaunchedEffect(Unit) { nameFocus.requestFocus() }
        val showCapture = form.showCapture
        // The policy is rebuilt only when the capture row appears or disappears. With the row
        // shown, the body height is 244 + 54 = 298 dp.
        val bodyPolicy = remember(showCapture) {
            DialogBodyPolicy(if (form.showCapture) BodyHeight + CaptureRowSpace else BodyHeight)
        }
        // The first child is the fields column and the second is the preview card;
        // DialogBodyPolicy measures and places both. The preview key handler sees Enter before the
        // focused text field does.
        Layout(
            listOf(
                @Composable { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { ServerFields(form, nameFocus) } },
                @Composable { ServerPreviewCard(form.displayName, form.addressValid, probe) },
            ),
            Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent { dialogKey(it, save) },
            bodyPolicy,
        )
    }

    // Composed after the modal. Dismissing or choosing "Keep server" only clears the flag and
    // returns to the form; confirming runs delete.
    if (form.confirmingDelete) {
        ConfirmDialog(
            title = "Delete this server?",
            message = "It will be removed from your server list.",
            confirmText = "Delete server",
            onConfirm = delete,
            onDismiss = { form.confirmingDelete = false },
            cancelText = "Keep server",
            destructive = true,
            icon = "trash",
        )
    }
}

// Enter or numpad Enter from a keyboard saves; key events from a controller are ignored.
private fun dialogKey(event: KeyEvent, save: () -> Unit): Boolean =
    if (
        event.type == KeyEventType.KeyDown &&
        !isFromController(event) &&
        (event.key == Key.Enter || event.key == Key.NumPadEnter)
    ) {
        // Returning true consumes the Enter. Matching only KeyDown keeps the key release from
        // triggering a second call.
        save()
        true
    } else {
        false
    }

@Composable
private fun DialogHeader(title: String, onDismiss: () -> Unit) {
    // The title is announced each time the header composes, in the same wording as the visible
    // heading.
    Announce(title)
    // The close button calls onDismiss directly, so it closes the whole dialog rather than going
    // through cancel.
    PanelHeader(
        title = title,
        titleStyle = PolyTheme.current.typography.title,
        trailing = {
            IconButton(
                iconName = "close",
                contentDescription = "Close",
                onClick = onDismiss,
                modifier = Modifier.controllerFocusOnly(),
                tooltip = null,
                tooltipPlacement = TooltipPlacement.BelowStart,
                tint = socialTextPrimary,
            )
        },
    )
}

@Composable
private fun ServerFields(
    form: ServerEditForm,
    nameFocus: FocusRequester,
) {
    // An empty address shows no error helper or error styling; only non-empty text that fails
    // validation does.
    val invalid = form.address.text.isNotEmpty() && !form.addressValid
    // Names are cut to 32 characters. The placeholder is the translated text for DEFAULT_NAME_KEY.
    FormField("Server name", control = {
        TextField(
            value = form.name,
            onValueChange = { form.name = limited(it, NAME_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = Platform.i18n().getUnformattedText(class_1074.method_4662(DEFAULT_NAME_KEY)),
            size = ControlSize.Large,
            fieldLabel = "Server name",
            fontSize = 14.sp,
            focusRequester = nameFocus,
        )
    })
    FormField(
        "Server address",
        helper = if (invalid) "Enter a valid server address." else null,
        helperColor = socialDangerText,
    ) {
        TextField(
            value = form.address,
            onValueChange = { form.address = limited(it, ADDRESS_MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "play.example.net",
            size = ControlSize.Large,
            isError = invalid,
            fieldLabel = "Server address",
            fontSize = 14.sp,
        )
    }
    // The helper line under the select follows the current choice through packHelp.
    FormField("Server resource packs", packHelp(form.packStatus)) {
        // Every entry of class_642.class_643 is offered. Each option is labelled with the
        // translated text of its method_2997.
        Select(
            selected = form.packStatus,
            options = class_642.class_643.entries,
            onSelect = { form.packStatus = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Platform.i18n().getUnformattedText(it.method_2997()) },
            placeholder = "Use",
            size = ControlSize.Large,
            fieldLabel = "Server resource packs",
        )
    }
    // Both optional rows depend on flags computed by the form. The capture row also changes the
    // body height chosen above.
    if (form.showFolder) FolderField(form)
    if (form.showCapture) CaptureRow(form)
}

@Composable
private fun FolderField(form: ServerEditForm) {
    FormField("Folder", helper = "Leave empty to keep it out of folders.") {
        TextField(
            value = form.folder,
            onValueChange = { form.folder = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "No folder",
            size = ControlSize.Large,
            maxChars = 32,
            decoration =
                if (form.folderNames.isEmpty()) {
                    null
                } else {
                    {
                        // The menu marks the folder equal to the trimmed field text, ignoring
                        // case; for example, " Lobby " marks "lobby". Picking an entry replaces
                        // the field with that name exactly.
                        AnchoredPopupButton(
                            "down",
                            "Pick a folder",
                            Modifier.controllerFocusOnly(),
                            Placement.BelowEnd,
                        ) { close ->
                            MenuList(
                                items =
                                    form.folderNames.map { name ->
                                        MenuAction(
                                            label = name,
                                            selected =
                                                name.equals(
                                                    form.folder.trim(),
                                                    ignoreCase = true,
                                                ),
                                            onClick = { form.folder = name },
                                        )
                                    },
                                onDismiss = close,
                            )
                        }
                    }
                },
            fieldLabel = "Folder",
            icon = "folder",
            fontSize = 14.sp,
        )
    }
}

// Only the capture draft changes here; saving the dialog applies it.
@Composable
private fun CaptureRow(form: ServerEditForm) {
    // While blocked, the switch is disabled and the blocked description wins, even if the draft is
    // on.
    val blocked = form.captureBlocked
    val on = form.captureOn
    ToggleRow(
        title = "Capture scenes here",
        checked = on,
        onCheckedChange = { form.captureDraft = it },
        description =
            when {
                blocked -> "Blocked by this server"
                on -> "Saves good spots while you play here"
                else -> "Not saving spots on this server"
            },
        enabled = !blocked,
        modifier = Modifier.fillMaxWidth().controllerFocusOnly(),
        control = ToggleControl.Switch,
        compact = false,
    )
}

/**
 * The when has no else branch, so it must cover every class_643 entry; a new entry would not
 * compile until it gets its own text.
 */
private fun packHelp(status: class_642.class_643) =
    when (status) {
        class_642.class_643.field_3768 -> "Use the server's resource pack without asking."
        class_642.class_643.field_3764 -> "Never use the server's resource pack."
        class_642.class_643.field_3767 -> "Ask each time the server offers a resource pack."
    }

/**
 * Stacks the label, the control and a 14 dp helper slot with 6 dp gaps. The slot keeps its height
 * when helper is null, so fields below do not jump as errors come and go.
 */
@Composable
private fun FormField(
    label: String,
    helper: String? = null,
    helperColor: Color = PolyTheme.current.mutedText,
    control: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = label,
            color = PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false,
        )
        control()
        // Fixed-height line for the helper text.
        Box(
            modifier = Modifier.height(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            helper?.let {
                Text(
                    text = it,
                    color = helperColor,
                    style = PolyTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * The RowScope receiver is what allows Spacer to use weight. The flexible spacer pushes Cancel and
 * Save to the end while Delete stays at the start.
 */
@Composable
private fun RowScope.DialogFooter(
    form: ServerEditForm,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    save: () -> Unit,
) {
    val unfocusable = Modifier.controllerFocusOnly()
    // Delete never deletes directly; it only opens the confirmation dialog.
    if (canDelete) {
        TextButton(
            text = "Delete",
            icon = "trash",
            onClick = { form.confirmingDelete = true },
            variant = ControlStyle.Danger,
            size = ControlSize.Large,
            modifier = unfocusable,
            contentColor = kitDangerColor,
        )
    }
    Spacer(Modifier.weight(1f))
    // Cancel calls onDismiss directly, so it closes the dialog without going through cancel's
    // confirmation check.
    TextButton(
        text = "Cancel",
        onClick = onDismiss,
        variant = ControlStyle.Secondary,
        size = ControlSize.Large,
        modifier = unfocusable.widthIn(min = ButtonWidth),
    )
    // The enabled state mirrors addressValid, but save still re-checks it along with the other
    // guards.
    TextButton(
        text = "Save",
        onClick = save,
        variant = ControlStyle.Primary,
        size = ControlSize.Large,
        enabled = form.addressValid,
        modifier = unfocusable.widthIn(min = ButtonWidth),
    )
}

/**
 * Internal, so other files in this module can size the preview to match this body.
 */
internal val PreviewWidth = 268.dp
internal val BodyGap = 18.dp

private val DialogWidth = 720.dp
/**
 * Base body height without the capture row; CaptureRowSpace is added on top when the row is shown.
 */
private val BodyHeight = 244.dp
private val ButtonWidth = 96.dp
private val CaptureRowSpace = 54.dp

/**
 * Keeps the first maxLength characters. For example, a 40-character paste into the name becomes
 * its first 32. Text within the limit is returned unchanged.
 */
private fun limited(value: TextFieldValue, maxLength: Int) =
    if (value.text.length <= maxLength) value
    else value.copy(text = value.text.take(maxLength))

/**
 * Puts the cursor after the last character: "abc" gives TextRange(3), so editing continues at the
 * end.
 */
internal fun fieldValue(text: String) =
    TextFieldValue(text, TextRange(text.length))

/**
 * Limit passed to limited for the server name field.
 */
private const val NAME_MAX_LENGTH = 32
/**
 * Limit passed to limited for the address field.
 */
private const val ADDRESS_MAX_LENGTH = 128
/**
 * Translation key resolved for the name field's placeholder.
 */
private const val DEFAULT_NAME_KEY = "selectServer.defaultName"
