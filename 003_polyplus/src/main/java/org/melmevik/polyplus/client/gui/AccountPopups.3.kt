/*
 * A Compose modal that collects an offline account username, checks it locally, passes it to the
 * caller and closes itself once the caller reports the request finished. The caller runs the
 * actual request and signals progress through busy, which is non-null while it runs, and error,
 * which is non-null on failure. Submitting, cancelling and the auto-close all read these two
 * values together with the local username state. Clicking the scrim or Cancel dismisses the popup
 * only while no request is running.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// ─── Account popups ───────────────────────────────────────────────────────

@Composable
fun OfflineAccountPopup(
    busy: String?,
    error: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    var username by remember { mutableStateOf("") }
    val trimmed = username.trim()
    // Only ASCII letters, ASCII digits and underscore pass; for example 'é' fails because its code
    // 0xE9 is not below 0x80. An empty name passes this check, so length is tested separately.
    val validChars = trimmed.all { ch -> (ch.isLetterOrDigit() && ch.code < 0x80) || ch == '_' }
    // Length is measured after trimming, so "  ab  " counts as 2 characters and is rejected.
    val valid = trimmed.length in 3..16 && validChars
    // A non-null busy label means a request is still running.
    val idle = busy == null
    // Holds the last name that was sent; a non-null value arms the auto-close effect below.
    var submitted by remember { mutableStateOf<String?>(null) }

    // Keyed on every captured value so a press never acts on stale validity or busy state.
    val submit = remember(valid, idle, trimmed, onSubmit) {
        {
            if (valid && idle) {
                submitted = trimmed
                onSubmit(trimmed)
            }
        }
    }
    val cancel = remember(idle, onCancel) { { if (idle) onCancel() } }

    SocialModalScrim(onClick = cancel) {
        // Close once a submitted request has finished without an error.
        LaunchedEffect(submitted, idle, error) {
            // If busy is still null and error is null on the recomposition after onSubmit, the
            // popup closes at once.
            if (submitted != null && idle && error == null) onCancel()
        }
        SocialPanelContainer(W - 28, 18, X + 14, Y + 100) {
            SocialText(
                text = "ADD OFFLINE ACCOUNT",
                size = 12.sp,
                color = PanelTextDim,
                bold = true,
                letterSpacing = 1.3.sp,
            )
            SocialLabeledTextField(
                value = username,
                onValueChange = { username = it },
                placeholder = "OfflineUser",
                modifier = Modifier.fillMaxWidth(),
                contentHeight = 32,
                singleLine = true,
            )
            SocialText(
                text = "3-16 letters, numbers or _",
                size = 11.sp,
                color = if (trimmed.isEmpty() || validChars) PanelTextFaint else SocialWarned,
                lineHeight = 15.sp,
            )
            if (error != null) {
                SocialText(text = error, size = 11.sp, color = SocialDanger, lineHeight = 15.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.CenterVertically),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SocialActionButton("Cancel", PanelButtonPassive, PanelTextDim, Modifier.weight(1f)) { if (idle) onCancel() }
                // Shows the busy label while a request runs; submit still ignores presses during
                // that time.
                SocialActionButton(
                    busy ?: "Add",
                    if (valid) SocialCapeGray else SocialStroke,
                    if (valid) panelText else PanelTextFaint,
                    Modifier.weight(1f),
                ) { submit() }
            }
        }
    }
}
