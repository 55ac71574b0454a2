/*
 * Shows a modal dialog for adding or editing one server list entry, with a form on the left and a
 * live status preview on the right. The remembered ServerEditForm holds the shared editable state
 * that the fields, footer, key handler and confirmation all read and write. ServerStatusProbe is
 * driven with the current address and feeds the preview card. Saving and deleting go through
 * ServerEditStore and then the caller's callbacks, and a shared finished flag stops a second run.
 * Delete first raises a ConfirmDialog layered above the modal.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.class_1074
import net.minecraft.class_310
import net.minecraft.class_642

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.SocialDropdown
import org.melmevik.polyplus.client.gui.SocialSwitch
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialOffStateBackground
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame

/**
 * Both limits are applied in the fields' change handlers through limited, so pasted text is cut
 * rather than refused: a 40-character name keeps its first 32 characters.
 */
private const val NAME_MAX_LENGTH = 32
private const val ADDRESS_MAX_LENGTH = 128
/**
 * Translation key passed through class_1074.method_4662 and shown as the name field's placeholder.
 */
private const val DEFAULT_NAME_KEY = "selectServer.defaultName"

private val DialogWidth = 720.dp
private val BodyHeight = 280.dp
private val PreviewWidth = 268.dp
private val ButtonWidth = 96.dp
private val ButtonHeight = 38.dp
/**
 * Extra body height used only while the capture row is shown, so the body grows from 280 dp to 334
 * dp.
 */
private val CaptureRowSpace = 54.dp

/** Builds a field value with the cursor at the end. */
internal fun fieldValue(text: String) = TextFieldValue(text, TextRange(text.length))

/** Keep a field from running past its maximum length while typing. */
private fun TextFieldValue.limited(maxLength: Int) =
    if (text.length <= maxLength) this else copy(text = text.take(maxLength))

/** Add/edit dialog for a server list entry; [server] is null when adding a new one. */
@Composable
fun ServerEditDialog(
    server: class_642?,
    serverIndex: Int,
    onDone: () -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Keyed on server, so the form and probe survive recomposition, but a different server object
    // builds fresh ones and discards unsaved edits.
    val form = remember(server) { ServerEditForm(server) }
    val probe = remember(server) { ServerStatusProbe(class_310.method_1551(), server) }
    // Not keyed, so the same requester stays attached to the name field across recompositions.
    val nameFocus = remember { FocusRequester() }

    // While the delete confirmation is open, cancelling closes only the confirmation.
    val cancel = {
        if (form.confirmingDelete) form.confirmingDelete = false else onDismiss()
    }
    // Save is ignored after a finish, while the delete confirmation is open (so Enter there cannot
    // save), and while the address is invalid. finished is set before storing, so repeated presses
    // after the first do nothing.
    val save = {
        if (!form.finished && !form.confirmingDelete && form.addressValid) {
            form.finished = true
            // Stores form.displayName, the same value the preview card shows, rather than the raw
            // name field.
            ServerEditStore.save(server, serverIndex, form.displayName, form.address.text, form.packStatus)
            // Capture settings are applied only when the row was shown, after the entry is stored
            // and before the caller is told.
            if (form.showCapture) form.applyCapture()
            onDone()
        }
    }
    // Runs only for an existing entry and shares the finished flag with save, so one dialog can
    // never both save and delete.
    val delete = {
        if (!form.finished && server != null) {
            form.finished = true
            ServerEditStore.delete(server, serverIndex)
            onDelete?.invoke()
        }
    }

    // Escape closes the open resource pack dropdown.
    if (form.packOpen.value) EscapeCloses { form.packOpen.value = false }

    // Driven only while the dialog is on screen.
    DriveServerProbe(
        probe,
        form.address.text,
        form.addressValid,
        form.address.text != form.initialAddress,
    )

    // cancel goes to the modal, so a dismiss from there closes an open confirmation before the
    // dialog itself.
    ModalDialog(cancel, DialogWidth, Dp.Unspecified, PaddingValues(0.dp), 0.dp, false) {
        // Focus the name field when the dialog opens.
        LaunchedEffect(Unit) { nameFocus.requestFocus() }

        // The preview handler on the outer column sees keys before the focused text field does, so
        // Enter saves even while typing in the name or address.
        Column(
            Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent { dialogKey(it, cancel, save) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The close button gets onDismiss directly rather than cancel, so it closes the whole
            // dialog even while the confirmation is up.
            DialogHeader(if (server == null) "Add server" else "Edit server", onDismiss)
            Hairline()
            // Body height example: 280 dp alone, or 280 + 54 = 334 dp with the capture row.
            // Padding comes inside that height.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(BodyHeight + if (form.showCapture) CaptureRowSpace else 0.dp)
                    .padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { ServerFields(form, nameFocus) }
                // The card gets the display name and address validity from the form, plus the
                // probe driven above.
                ServerPreviewCard(
                    form.displayName,
                    form.addressValid,
                    probe,
                    Modifier.width(PreviewWidth).fillMaxHeight(),
                )
            }
            Hairline()
            // Delete needs both an existing server and a delete callback, so the Add dialog never
            // shows it.
            DialogFooter(form, server != null && onDelete != null, onDismiss, save)
        }
    }

    // Drawn after and outside the modal so it sits on top. Confirming runs delete, and dismissing
    // only clears the flag and returns to the form.
    if (form.confirmingDelete) {
        ConfirmDialog(
            "Delete this server?",
            "It will be removed from your server list.",
            "Delete server",
            "Keep server",
            themedIcon("trash"),
            true,
            true,
            delete,
            { form.confirmingDelete = false },
        )
    }
}

/** Escape cancels and Enter saves from anywhere inside the dialog. */
private fun dialogKey(event: KeyEvent, cancel: () -> Unit, save: () -> Unit): Boolean {
    // Only key-down is handled. Key-up and other events return false and pass through.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        // let { true } runs the action and then consumes the key, even when save's guards made it
        // do nothing.
        Key.Escape -> cancel().let { true }
        // Both the main and the keypad Enter keys go through the same guarded save.
        Key.Enter, Key.NumPadEnter -> save().let { true }
        else -> false
    }
}

/** One pixel divider in the shared border colour. */
@Composable
private fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(socialBorderColor))
}

/** Dialog heading: title and a close button. */
@Composable
private fun DialogHeader(title: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(60.dp).padding(start = 18.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.weight(1f),
        ) {
            DialogTitle(title)
        }
        // The close button cannot take focus, so Tab moves only among the form controls.
        IconButton(
            themedIcon("close"),
            null,
            "Close",
            Modifier.focusProperties { canFocus = false },
            null,
            socialTextPrimary,
            TooltipPlacement.BelowStart,
            onDismiss,
        )
    }
}

/** Name, address and resource pack fields, plus the capture row when it applies. */
@Composable
private fun ServerFields(form: ServerEditForm, nameFocus: FocusRequester) {
    // An empty address is not shown as an error, so a fresh Add dialog opens without red text.
    // Save's enabled state still follows addressValid.
    val addressInvalid = form.address.text.isNotEmpty() && !form.addressValid
    FormField("Server name") {
        TextField(
            form.name,
            { form.name = it.limited(NAME_MAX_LENGTH) },
            Modifier.fillMaxWidth().height(38.dp),
            Platform.i18n().getUnformattedText(
                class_1074.method_4662(DEFAULT_NAME_KEY),
            ),
            null,
            Int.MAX_VALUE,
            false,
            true,
            true,
            true,
            14.sp,
            "Server name",
            false,
            nameFocus,
            null,
            null,
            null,
        )
    }
    FormField(
        "Server address",
        helper = if (addressInvalid) "Enter a valid server address." else null,
        helperColor = socialDangerText,
    ) {
        // addressInvalid drives both the field's error state and the red helper line above it.
        TextField(
            form.address,
            { form.address = it.limited(ADDRESS_MAX_LENGTH) },
            Modifier.fillMaxWidth().height(38.dp),
            "play.example.net",
            null,
            Int.MAX_VALUE,
            addressInvalid,
            true,
            true,
            true,
            14.sp,
            "Server address",
            false,
            null,
            null,
            null,
            null,
        )
    }
    FormField("Server resource packs", packHelp(form.packStatus)) {
        // Lists every class_643 entry, labelled by translating its method_2997 value.
        // form.packOpen is the same state the Escape handler closes.
        SocialDropdown(
            "Use",
            class_642.class_643.entries,
            form.packStatus,
            { Platform.i18n().getUnformattedText(it.method_2997()) },
            Modifier.fillMaxWidth(),
            form.packOpen,
            { form.packStatus = it },
        )
    }
    if (form.showCapture) CaptureRow(form)
}

/** Toggle row for scene capture; greyed out and not clickable when the server blocks it. */
@Composable
private fun CaptureRow(form: ServerEditForm) {
    // When blocked, the row is drawn at half alpha, ignores hover and gets no click modifier. It
    // stays visible but cannot be toggled.
    val blocked = form.captureBlocked
    val on = form.captureOn
    val (rowInteraction, rowHovered) = rememberSocialHover()
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer { alpha = if (blocked) 0.5f else 1f }
            .rowFrame(false, rowHovered && !blocked)
            .hoverable(rowInteraction, enabled = !blocked)
            .focusProperties { canFocus = false }
            .then(
                if (blocked) {
                    Modifier
                } else {
                    // A click only flips form.captureDraft. The draft reaches anything outside the
                    // form only when save calls applyCapture.
                    Modifier.clickableWithSound(
                        "Capture scenes here",
                        A11yRole.Switch,
                        selected = on,
                    ) { form.captureDraft = !on }
                },
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label("Capture scenes here", 14.sp)
            // Blocked takes precedence over on, so a blocked server never shows the saving text.
            Label(
                when {
                    blocked -> "Blocked by this server"
                    on -> "Saves good spots while you play here"
                    else -> "Not saving spots on this server"
                },
                12.sp,
                color = socialTextSecondary,
            )
        }
        Label(if (on) "On" else "Off", 12.sp, color = socialTextSecondary)
        // The switch only displays the state. Clicks are handled by the surrounding row.
        SocialSwitch(on, 42.dp, 21.dp, socialOffStateBackground)
    }
}

/** One-line description of the selected resource pack option. */
private fun packHelp(status: class_642.class_643): String = when (status) {
    // The when has no else, so it compiles only while these three constants cover every class_643
    // entry.
    class_642.class_643.field_3768 -> "Use the server's resource pack without asking."
    class_642.class_643.field_3764 -> "Never use the server's resource pack."
    class_642.class_643.field_3767 -> "Ask each time the server offers a resource pack."
}

/**
 * A labelled field with a fixed-height helper line under it, so showing or hiding
 * the helper text doesn't shift the layout.
 */
@Composable
private fun FormField(
    label: String,
    helper: String? = null,
    helperColor: Color = mutedText,
    control: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SocialText(label, 12.sp, color = mutedText, fontWeight = FontWeight.Medium, maxLines = 1)
        control()
        // The 14 dp box is always reserved, whether or not a helper is given.
        Box(Modifier.height(14.dp)) {
            if (helper != null) {
                SocialText(helper, 11.sp, color = helperColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Delete on the left, Cancel and Save on the right. */
@Composable
private fun DialogFooter(form: ServerEditForm, canDelete: Boolean, onDismiss: () -> Unit, save: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(70.dp)
            .padding(horizontal = 18.dp)
            .focusProperties { canFocus = false },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete only sets the confirmation flag. The actual removal waits for the ConfirmDialog.
        if (canDelete) {
            TextButton(
                "Delete",
                themedIcon("trash"),
                Modifier.height(ButtonHeight),
                ButtonStyle.Danger,
                true,
                { form.confirmingDelete = true },
            )
        }
        // The weighted spacer pushes Cancel and Save to the right edge whatever the Delete
        // button's width.
        Spacer(Modifier.weight(1f))
        TextButton(
            "Cancel",
            null,
            Modifier.widthIn(min = ButtonWidth).height(ButtonHeight),
            ButtonStyle.Secondary,
            true,
            onDismiss,
        )
        // Enabled by the same addressValid flag that save checks, so the button and the Enter key
        // agree.
        TextButton(
            "Save",
            null,
            Modifier.widthIn(min = ButtonWidth).height(ButtonHeight),
            ButtonStyle.Primary,
            form.addressValid,
            save,
        )
    }
}
