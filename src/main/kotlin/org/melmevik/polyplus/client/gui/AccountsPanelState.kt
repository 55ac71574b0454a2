package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts.Account
import org.melmevik.polyplus.client.social.DiscordLink

/**
 * Where the accounts panel is, which account an operation is waiting on, and whether
 * the panel should slide forward or back.
 */
class AccountsPanelState(val actions: AccountActions) {
    var page by mutableStateOf(AccountsPage.Home)
        private set

    /** Incremented each time a consent is given. */
    var consentVersion by mutableIntStateOf(0)
        private set

    /** The account an operation is waiting on; cleared once the actions are idle again. */
    var pendingId by mutableStateOf<UUID?>(null)
        private set

    /** Whether the next navigation/open should animate forward or backward. */
    var forward by mutableStateOf(true)
        private set

    private var loginSeen = false

    /** Navigate to [target], doing the setup for it and undoing anything left over from [page]. */
    fun open(target: AccountsPage) {
        if (target == page) return
        // Home is always reachable so the user can back out mid-operation; other pages wait until
        // the current operation is idle.
        if (target != AccountsPage.Home && !actions.idle) return // wait for the current op
        // Runs before page changes, because leave() reads page to cancel the flow being left.
        leave()
        forward = target != AccountsPage.Home
        page = target
        when (target) {
            AccountsPage.AddMicrosoft -> startLogin()
            AccountsPage.AddOffline -> actions.openOfflineEntry()
            else -> actions.clearError()
        }
    }

    /** Returns true if it actually handled a back press. */
    fun back(): Boolean {
        if (page == AccountsPage.Home) return false
        open(AccountsPage.Home)
        return true
    }

    /** Back to a pristine Home, without a forward animation. */
    fun reset() {
        leave()
        forward = false
        page = AccountsPage.Home
    }

    fun startLogin() {
        // Cleared on every attempt so a retry has to go busy again before sync() treats it as
        // finished.
        loginSeen = false
        actions.addMicrosoft()
    }

    fun switchTo(account: Account) {
        // Switching to the already active account is skipped, so no pendingId is left waiting.
        if (!actions.idle || account.active) return
        pendingId = account.id
        actions.switchTo(account)
    }

    fun remove(account: Account) {
        if (!actions.idle) return
        pendingId = account.id
        actions.remove(account)
    }

    fun refresh(account: Account) {
        if (!actions.idle) return
        actions.refresh(account)
    }

    fun consentGiven() {
        consentVersion++
        DiscordLink.refresh()
        open(AccountsPage.Home)
    }

    /**
     * Follow the action state the parent owns: a finished operation's card owns no
     * spinner or toast, and finishing the Microsoft or offline flow takes us back to Home.
     */
    internal fun sync() {
        // Once idle, no account card keeps a pending spinner.
        if (actions.idle) pendingId = null
        when (page) {
            AccountsPage.AddMicrosoft -> {
                // Finishing requires having seen a busy state, so an idle state before the login
                // gets going doesn't send us straight back.
                if (!actions.idle) loginSeen = true
                // The login ran and ended with no session left and no error: back to Home.
                if (loginSeen && actions.idle && actions.loginSession == null && actions.error == null) finish()
            }
            AccountsPage.AddOffline -> if (!actions.offlineEntry) finish()
            else -> {}
        }
    }

    private fun finish() {
        forward = false
        page = AccountsPage.Home
    }

    private fun leave() {
        when (page) {
            AccountsPage.AddMicrosoft -> actions.cancelLogin()
            AccountsPage.AddOffline -> actions.cancelOfflineEntry()
            else -> {}
        }
    }
}
