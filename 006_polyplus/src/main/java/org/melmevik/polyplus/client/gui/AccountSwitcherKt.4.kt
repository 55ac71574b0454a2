package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.launcher.MicrosoftAuth
import org.melmevik.polyplus.client.utils.ClientPlatform

// Microsoft sign-in page content: the sign-in hint, the code and link, the action buttons,
// and the busy or error state.
@Composable
private fun ColumnScope.MicrosoftPageContent(
    microsoftSession: MicrosoftAuth.MicrosoftLoginSession?,
    actions: AccountActions,
    state: AccountsPanelState,
    theme: OneConfigUITheme,
) {
    if (microsoftSession != null) {
        // Sign-in in progress: show the code and the buttons to copy it or open the page.
        PanelHint("We opened the Microsoft sign-in page in your browser. Finish there and you'll come back here.")
        Box(
            Modifier.fillMaxWidth().card(12.dp).padding(vertical = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Selectable so the code can also be copied by hand
            SelectionContainer { MicrosoftPageCodeText(microsoftSession, theme) }
        }
        // Equal weights split the row evenly between the two buttons.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            TextButton("Copy code", "assets/polyplus/mainmenu/copy-01.svg", { copyToClipboard(microsoftSession.userCode) }, Modifier.weight(1f))
            TextButton("Open browser", "assets/polyplus/mainmenu/link-external-01.svg", { ClientPlatform.openUri(microsoftSession.verificationUri) }, Modifier.weight(1f), ControlStyle.Primary)
        }
        // The link is shown as selectable text for when the browser did not open.
        PanelHint("If the page didn't open, go to this link and enter the code:")
        SelectionContainer { MicrosoftPageLinkText(microsoftSession, theme) }

        // Busy text still shows beneath the code while a session is open, so progress stays
        // visible during sign-in.
        actions.busy?.let { BusyLine(it) }
    } else {
        if (actions.busy != null) {
            // busy is read a second time here, so the earlier null check does not carry over to
            // this read; the fallback covers that.
            BusyLine(actions.busy ?: "")
        } else {
            // With no session and no busy text, sign-in has stopped; a generic message stands in
            // when no error text is set.
            AccountError(actions.error ?: "Sign-in stopped.", actions.errorSteps)
            TextButton("Try again", state::retryMicrosoftSignIn, Modifier.fillMaxWidth(), ControlStyle.Primary)
        }
    }
}
