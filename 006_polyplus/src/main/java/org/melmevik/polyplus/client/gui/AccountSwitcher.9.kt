package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import org.melmevik.polyplus.client.social.GalaAccountService

@Composable
private fun accountsHomeGalaSection(state: AccountsPanelState, actions: AccountActions) {
    val account = GalaAccountService.account
    // A signed-in account with a blank username still falls back to the sign-in row.
    if (account != null && account.signedIn && account.username.isNotBlank()) {
        GalaAccountRow(state, account)
    } else {
        val working = GalaAccountService.isLoggingIn
        // While a browser login is running, the same row cancels it instead of starting another.
        // It is disabled unless no account action is running.
        DrillRow(
            icon = if (working) "loading-02" else "user-plus-01",
            title = if (working) "Finish in browser..." else "Sign in with Gala account",
            desc = if (working) GalaAccountService.loginStatus else (GalaAccountService.errorMessage ?: "Link cosmetics, wardrobe & NexGems"),
            onClick = {
                if (working) GalaAccountService.cancelBrowserLogin() else GalaAccountService.startBrowserLogin()
            },
            enabled = actions.idle,
        )
    }
}

@Composable
private fun ColumnScope.accountsHomeMinecraftSection(state: AccountsPanelState, actions: AccountActions) {
    val accounts = actions.accounts
    // A null list means accounts have not loaded yet, so two placeholder rows are shown; an empty
    // list instead gets the hint.
    if (accounts == null) {
        repeat(2) { SkeletonRow() }
    } else if (accounts.isEmpty()) {
        PanelHint("No accounts yet. Add one below.")
    } else {
        // Keying each row by account id keeps per-row state with its account when the list is
        // reordered or an entry is removed.
        accounts.forEach { key(it.id) { AccountRow(state, it) } }
    }
    // The error shows only on the Home page.
    if (state.page == AccountsPage.Home) AccountError(actions.error, actions.errorSteps)
    DrillRow("globe-01", title = "Add Microsoft account", desc = null, onClick = { state.open(AccountsPage.AddMicrosoft) }, enabled = actions.idle)
    DrillRow("user-plus-01", title = "Add offline account", desc = null, onClick = { state.open(AccountsPage.AddOffline) }, enabled = actions.idle)
}

@Composable
private fun ColumnScope.accountsHomeConnectedSection(state: AccountsPanelState) {
    ConnectedRows(state)
    PanelHint("More connections are coming.")
}

@Composable
private fun ColumnScope.accountsHomePage(showAccounts: Boolean, state: AccountsPanelState, actions: AccountActions) {
    PanelSection("Gala account", divider = false) { accountsHomeGalaSection(state, actions) }
    if (showAccounts) PanelSection("Minecraft accounts", divider = true) { accountsHomeMinecraftSection(state, actions) }
    PanelSection("Connected", divider = true) { accountsHomeConnectedSection(state) }
}

// Dims the row while another account action is running.
private fun Modifier.accountRowAlpha(idle: Boolean, rowWorking: Boolean, theme: OneConfigUITheme) =
    graphicsLayer { alpha = if (!idle && !rowWorking) theme.disabledAlpha else 1.0f }

private fun accountRowConfirmRemove(state: AccountsPanelState, account: OneLauncherAccounts.Account, confirmRemove: MutableState<Boolean>) {
    // The confirmation flag is cleared before removal starts, so the prompt closes whatever remove
    // does.
    confirmRemove.value = false
    state.remove(account)
}
