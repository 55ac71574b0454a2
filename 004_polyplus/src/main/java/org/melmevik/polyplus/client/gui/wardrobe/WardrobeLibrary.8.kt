package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.atomic.AtomicBoolean
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme

/** Username field of the add-skin panel; pressing enter submits the panel. */
@Composable
private fun addSkinPanelUsernameField(
    onStatus: (Any?) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
    theme: OneConfigUITheme,
    usernameState: MutableState<String>,
    workingState: MutableState<Any?>,
    sourceState: MutableState<Any?>,
    urlState: MutableState<String>,
    fileState: MutableState<Any?>,
    nameState: MutableState<Any?>,
    modelState: MutableState<Any?>,
    messageState: MutableState<Any?>,
) {
    TextField(
        addSkinPanelLambda4(usernameState),
        remember { { it: String -> addSkinPanelLambda30300(usernameState, it) } },
        Modifier.fillMaxWidth(),
        placeholder = "Username",
        size = ControlSize.Compact,
        label = "Minecraft username",
        maxLength = 16,
        onSubmit = remember(onStatus, shown, onClose) {
            {
                // Both fields submit the same way, so enter in either one sends the whole panel,
                // not just this field.
                addSkinPanelSubmit(
                    workingState, sourceState, usernameState, urlState, fileState, nameState, modelState,
                    messageState, onStatus, shown, onClose,
                )
            }
        },
    )
    Text(
        "Saves this player's current skin to your library without changing yours.",
        color = theme.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}

private fun addSkinPanelUrlChanged(urlState: MutableState<String>, it: String) {
    addSkinPanelLambda8(urlState, it)
}

/** Image URL field of the add-skin panel; pressing enter submits the panel. */
@Composable
private fun addSkinPanelUrlField(
    onStatus: (Any?) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
    theme: OneConfigUITheme,
    urlState: MutableState<String>,
    workingState: MutableState<Any?>,
    sourceState: MutableState<Any?>,
    usernameState: MutableState<String>,
    fileState: MutableState<Any?>,
    nameState: MutableState<Any?>,
    modelState: MutableState<Any?>,
    messageState: MutableState<Any?>,
) {
    TextField(
        addSkinPanelLambda7(urlState),
        remember { { it: String -> addSkinPanelUrlChanged(urlState, it) } },
        Modifier.fillMaxWidth(),
        placeholder = "https://",
        size = ControlSize.Compact,
        label = "Image URL",
        maxLength = 512,
        onSubmit = remember(onStatus, shown, onClose) {
            {
                addSkinPanelSubmit(
                    workingState, sourceState, usernameState, urlState, fileState, nameState, modelState,
                    messageState, onStatus, shown, onClose,
                )
            }
        },
    )
    Text(
        "Link to a 64\u00d764 or 64\u00d732 PNG skin. Adding it also puts it on.",
        color = theme.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}
