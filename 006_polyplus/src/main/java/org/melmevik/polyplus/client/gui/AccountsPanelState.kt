/*
 * Holds which accounts page is shown and the direction of the last move, both as Compose state.
 * Pages change through navigate, reset and back, and through sync, which follows actions.busy.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

sealed interface AccountsPage {
    data object Home : AccountsPage
    data object Refresh : AccountsPage
    data object MojangLogin : AccountsPage
    data object MicrosoftLogin : AccountsPage
    data object Crack : AccountsPage
}

@Stable
class AccountsPanelState(val actions: AccountActions) {
    private var started = false

    // The first call only marks the state as started; later calls show the refresh page while busy.
    internal fun sync() {
        if (!started) {
            started = true
            return
        }
        // While busy is non-null, each sync forces Refresh. Once busy is null, only a page still
        // on Refresh goes back to Home, and any other page is kept.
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

    /**
     * Returns false on Home, so the caller handles back itself. On any other page, it moves to
     * Home with forward false, then calls actions.cancelFlows.
     */
    fun back(): Boolean {
        if (page == AccountsPage.Home) return false
        navigate(AccountsPage.Home, goingForward = false)
        actions.cancelFlows()
        return true
    }
}
