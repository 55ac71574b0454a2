/*
 * Renders the body of a centred popup for adding an offline account, placed inside a BoxScope so
 * the caller positions it. The caller owns all state: it passes the username text, a validity flag
 * and an idle flag, and receives the result through a shared submitted state plus the onSubmit
 * callback. Typing writes straight into the username state, validity and idleness decide how the
 * buttons look and react, and Save passes the trimmed name out.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * "Add offline account" popup body: collects a username, and on Save fires [onSubmit] with
 * the trimmed username.
 */
@Composable
private fun BoxScope.OfflineAccountPopupBody(
    valid: Boolean,
    idle: Boolean,
    username: MutableState<String>,
    onSubmit: (String) -> Unit,
    submitted: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // A fixed 360 dp panel with a nearly opaque page background and the shared social panel
    // border; children are centred and spaced 14 dp apart.
    Column(
        modifier = Modifier
            .width(360.dp)
            .clip(panelShape)
            .background(OneConfigTheme.current.pageBackground.copy(alpha = 0.95f))
            .border(socialPanelBorderWidth, socialPanelBorderBrush, panelShape)
            .swallowClicks()
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Announce is given the same text as the visible title, so the popup's purpose is
        // announced as well as shown.
        Announce(text = "Add offline account")
        SocialText(
            text = "Add offline account",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        SocialText(
            text = "Offline accounts run Minecraft without authenticating with Microsoft. Useful for testing or for servers running in offline mode.",
            fontSize = 13.sp,
            color = socialTextSecondary,
            textAlign = TextAlign.Center,
        )
        // The input sits in its own full-width column with tighter 5 dp spacing, separate from the
        // outer 14 dp rhythm.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Each keystroke replaces username.value. Nothing here computes valid; the caller must
            // derive it from this state and pass it back on recomposition.
            SocialOneConfigTextInput(
                value = username.value,
                onChange = { username.value = it },
                placeholder = "Username",
                isValid = valid,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is only dimmed to half alpha while not idle. The graphicsLayer changes
            // appearance, and onDismiss stays wired as the click handler.
            Box(modifier = Modifier.weight(1f).graphicsLayer { alpha = if (idle) 1f else 0.5f }) {
                SocialActionButton(
                    label = "Cancel",
                    icon = "assets/polyplus/mainmenu/plus.svg",
                    bordered = true,
                    textColor = socialTextPrimary,
                    iconTint = socialTextPrimary,
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    onClick = onDismiss,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Save looks fully opaque only when valid and idle are both true. Its enabled flag
            // follows valid alone, so idleness is checked again inside onClick.
            Box(modifier = Modifier.weight(1f).graphicsLayer { alpha = if (valid && idle) 1f else 0.5f }) {
                SocialActionButton(
                    label = "Save",
                    icon = "assets/polyplus/mainmenu/plus.svg",
                    bordered = true,
                    textColor = socialTextPrimary,
                    iconTint = socialTextPrimary,
                    disabledTextColor = socialTextSecondary,
                    disabledIconTint = socialTextSecondary,
                    enabled = valid,
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    onClick = {
                        val trimmed = username.value.trim()
                        if (valid && idle) {
                            // The submitted state is written before the callback runs, so the
                            // callback can already read it. For example, typing "  Steve " stores
                            // and sends "Steve".
                            submitted.value = trimmed
                            onSubmit(trimmed)
                        }
                    },
                )
            }
        }
    }
}
