package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageSwitch

sealed interface AccountsPage {
    data object Home : AccountsPage
    data object Refresh : AccountsPage
    data object MojangLogin : AccountsPage
    data object MicrosoftLogin : AccountsPage
    data object Crack : AccountsPage
}

private val HEAD_SIZE = 28.dp
private val PREVIEW_MAX_WIDTH = 320.dp
private val CARD_RADIUS = 20.dp

private const val PREVIEW_SHARE = 0.38f
private const val SKELETON_ROWS = 2
private const val SKELETON_MS = 700
private const val SKELETON_LOW = 0.06f
private const val SKELETON_HIGH = 0.14f
private const val SPIN_MS = 800

@Stable
class AccountsPanelState(val actions: AccountActions) {
    private var started = false

    // The first call only marks the state as started; later calls show the refresh page while busy.
    internal fun sync() {
        if (!started) {
            started = true
            return
        }
        // While an action is busy the refresh page always wins. Once it finishes, only the refresh
        // page falls back to Home, so a login page the user opened stays in place.
        if (actions.busy != null) {
            page = AccountsPage.Refresh
        } else if (page == AccountsPage.Refresh) {
            page = AccountsPage.Home
        }
    }

    var page: AccountsPage by mutableStateOf(AccountsPage.Home)
        private set
    var forward: Boolean by mutableStateOf(true)
        private set

    fun navigate(target: AccountsPage, goingForward: Boolean) {
        forward = goingForward
        page = target
    }

    fun reset() {
        page = AccountsPage.Home
        forward = true
    }

    fun back(): Boolean {
        // Returning false at Home lets the caller close the whole switcher instead.
        if (page == AccountsPage.Home) return false
        navigate(AccountsPage.Home, goingForward = false)
        // Flows are cancelled after moving Home, so an abandoned login does not keep running
        // behind the home page.
        actions.cancelFlows()
        return true
    }
}

@Composable
fun rememberAccountsPanelState(): AccountsPanelState {
    val actions = rememberAccountActions()
    // A new actions instance gives a fresh state, which also clears the started flag.
    return remember(actions) { AccountsPanelState(actions) }
}

@Composable
fun AccountsPanelContent(state: AccountsPanelState) {
    val actions = state.actions
    // Re-sync the shown page whenever the action state changes.
    LaunchedEffect(actions.busy, actions.loginSession, actions.offlineEntry, actions.error) {
        state.sync()
    }
    PanelPageSwitch(target = state.page, forward = state.forward) { show ->
        accountsPanelPage(state, show)
    }
}

@Composable
fun AccountSwitcherContent(actions: AccountActions, onClose: () -> Unit) {
    val state = remember(actions) { AccountsPanelState(actions) }

    // The Unit key reloads accounts once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { actions.reload() }

    val close = remember(state, onClose) {
        {
            // Resetting before closing means a reopened switcher that keeps this state starts at
            // Home with forward motion.
            state.reset()
            onClose()
        }
    }
    val back = remember(state, close) {
        { if (!state.back()) close() }
    }
    EscapeCloses(back)

    CompositionLocalProvider(LocalDensity provides scaledDensity(1.3f)) {
        accountSwitcherBody(close, actions, state)
    }
}

@Composable
private fun AccountsHome(state: AccountsPanelState) {
    val actions = state.actions
    val showAccounts = !PolyPlusMainMenuConfig.hideMainMenuAltManager
    PanelPageColumn {
        accountsHomeColumn(showAccounts, state, actions, this)
    }
}
