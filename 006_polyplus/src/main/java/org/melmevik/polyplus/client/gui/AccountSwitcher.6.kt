package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn

/** Microsoft sign-in page. */
@Composable
private fun MicrosoftPage(state: AccountsPanelState) {
    val actions = state.actions
    val theme = OneConfigTheme.current
    val session = actions.loginSession
    PanelPageColumn {
        // Start a sign-in when none is pending, otherwise offer to cancel it.
        if (session == null) {
            OneFilledButton(
                if (actions.pendingMicrosoftAdd) "Complete the first sign-in first"
                else "Sign in through your Microsoft account's browser",
                enabled = actions.idle
            ) { actions.onStartMicrosoftLogin() }
        } else {
            OneOutlinedButton("Cancel Sign In", enabled = true) { actions.onCancelLogin() }
        }

        // The user code shows only while a sign-in session is pending.
        session?.let {
            Text(it.userCode, color = theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        AccountError(actions.accountError, null)
    }
}

/** Offline mode: a username only. */
@Composable
private fun OfflinePage(state: AccountsPanelState) {
    val actions = state.actions
    var username by remember { mutableStateOf("") }
    // Outcome of the last submit; null until something has been submitted.
    var submitted by remember { mutableStateOf<Boolean?>(null) }

    val trimmed = username.trim()
    // 3-16 characters of ASCII letters, digits and underscore only.
    val validChars = trimmed.all { (it.isLetterOrDigit() && it < '\u0080') || it == '_' }
    // all() is true on an empty string, so the length range is what rejects blank input. For
    // example, "  ab_1 " trims to "ab_1" (4 chars) and passes.
    val valid = trimmed.length in 3..16 && validChars
    val idle = actions.idle

    // Keyed on every captured value so the Enter handler never submits a stale name or skips the
    // current valid/idle check.
    val submit = remember(valid, idle, trimmed, actions) {
        { if (valid && idle) {
            submitted = null
            actions.onAddOfflineAccount(trimmed)
        } }
    }

    PanelPageColumn {
        val theme = OneConfigTheme.current
        OneField(
            label = "Username",
            value = username,
            onValueChange = { username = it; submitted = null },
            placeholder = "Steeve",
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            onEnter = submit
        )
        if (submitted == false) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Water Loo confirms you in the password handshake, so it cannot use this account.", color = theme.textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                Canvas(modifier = Modifier.size(11.dp)) {
                    // The outer radius is half the box, filling it (5.5dp in 11dp); the inner dot
                    // is a sixteenth, about 0.69dp.
                    drawCircle(color = theme.border, radius = size.minDimension / 2f)
                    drawCircle(color = theme.textSecondary, radius = size.minDimension / 16f)
                }
            }
        }
        AccountError(actions.accountError, null)
        // While the last submit failed the button is hidden; editing the field resets submitted to
        // null and brings it back.
        if (submitted != false) {
            OneFilledButton("Add Account", enabled = valid && idle, onClick = submit)
        }
    }
}

/** Error explanation as plain danger-coloured text, followed by bulleted steps. */
@Composable
private fun AccountError(error: String?, steps: List<String>?) {
    // Nothing is emitted, not even the padded column, when there is no error and no steps.
    if (error == null && steps.isNullOrEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        error?.let { DangerText(it) }
        steps?.forEach { DangerText("\u2022 $it", secondary = true) }
    }
}
