package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** Compact add-offline-account modal: a single centred username field, with Cancel and Add buttons. */
@Composable
fun OfflineAccountPopup(
    busy: String?,
    error: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    var username by remember { mutableStateOf("") }
    // Remembers the last name sent, so a server error shows only while the field still holds that
    // name; editing the field hides it.
    var submitted by remember { mutableStateOf("") }
    // Checks and submission use the trimmed text, so " Steve " is sent as "Steve".
    val trimmed = username.trim()
    val validChars = trimmed.all { it.isLetterOrDigit() || it == '_' }
    // Valid means 3 to 16 characters, each a letter, a digit or an underscore.
    val valid = trimmed.length in 3..16 && validChars
    val idle = busy == null
    // Enter and the Add button share this lambda, so both do nothing while the name is invalid or
    // a request is busy.
    val submit: () -> Unit = {
        if (valid && idle) {
            submitted = trimmed
            onSubmit(trimmed)
        }
    }
    SocialModalScrim {
        Column(
            modifier = Modifier
                .width(380.dp)
                .clip(panelShape)
                .background(OneConfigTheme.current.pageBackground.copy(alpha = .8f))
                .border(
                    socialPanelBorderWidth,
                    socialPanelBorderBrush,
                    panelShape,
                )
                .swallowClicks()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Announce("Add offline account")
            SocialText("Add offline account", 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            TextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                placeholder = "Username",
                leadingIcon = themedIcon("assets/polyplus/mainmenu/user-01.svg"),
                onEnter = submit,
            )
            val usernameErr = when {
                // A server error for the submitted name takes precedence over the local checks. An
                // empty field shows no message, and a name over 16 characters gets no message
                // here; it only dims the Add button.
                error != null && submitted == trimmed -> error
                trimmed.isNotEmpty() && !validChars -> "Only letters, digits, and underscores"
                trimmed.isNotEmpty() && trimmed.length < 3 -> "At least 3 characters"
                else -> null
            }
            usernameErr?.let {
                SocialText(it, 12.sp, color = socialDangerText, textAlign = TextAlign.Center)
            }
            busy?.let {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoadingSpinner(14.dp)
                    SocialText(
                        it,
                        13.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LoginModalButton(
                    "Cancel",
                    "assets/polyplus/mainmenu/x-close.svg",
                    false,
                    Modifier.weight(1f).graphicsLayer {
                        // While busy, Cancel is dimmed and its click is ignored.
                        alpha = if (idle) 1f else 0.4f
                    },
                ) { if (idle) onCancel() }
                LoginModalButton(
                    "Add account",
                    "assets/polyplus/mainmenu/plus.svg",
                    true,
                    Modifier.weight(1f).graphicsLayer {
                        // The dimming only mirrors the rule. The click still goes through submit,
                        // which checks again.
                        alpha = if (valid && idle) 1f else 0.4f
                    },
                    submit,
                )
            }
        }
    }
}
