package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.launcher.MicrosoftAuth
import org.melmevik.polyplus.client.launcher.MicrosoftAuthException
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Account-management actions. Owns the busy/error/account-list state and the launcher calls
 * (login, switch, refresh, remove, add offline); launches on [scope].
 */
class AccountActions(private val scope: CoroutineScope) {
    var accounts by mutableStateOf<List<OneLauncherAccounts.Account>?>(null)
        private set
    var busy by mutableStateOf<String?>(null) // status text while an action runs, else null
        private set
    var error by mutableStateOf<String?>(null)
        internal set
    var errorSteps by mutableStateOf<List<String>?>(null) // actionable steps from a login failure
        private set
    var loginSession by mutableStateOf<MicrosoftAuth.MicrosoftLoginSession?>(null) // in-flight browser login
        private set
    var refreshingId by mutableStateOf<UUID?>(null) // account whose refresh is in flight
        private set

    /** Whether the "add offline account" prompt is open. */
    var offlineEntry by mutableStateOf(false)
        internal set

    private var loginJob: Job? = null

    val idle: Boolean get() = busy == null

    /** Re-reads the account list off the main thread. Does not touch [busy]. */
    suspend fun reload() { accounts = withContext(Dispatchers.IO) { OneLauncherAccounts.loadAccounts() } }

    fun clearError() { error = null; errorSteps = null }

    fun openOfflineEntry() { clearError(); offlineEntry = true }

    fun cancelOfflineEntry() { clearError(); offlineEntry = false }

    private fun fail(e: Throwable, fallback: String) {
        error = e.message ?: fallback
        // Empty step lists become null, so null means there are no steps to show.
        errorSteps = (e as? MicrosoftAuthException)?.stepsToFix?.takeIf { it.isNotEmpty() }
    }

    /** Runs [block] under `busy = status`, then reloads the list. No-op while another action runs. */
    private fun runBusy(status: String, block: suspend () -> Unit) {
        if (busy != null) return
        busy = status
        scope.launch {
            clearError()
            // reload runs only if block didn't throw. busy is cleared even on failure or
            // cancellation, so the UI never stays locked.
            try { block(); reload() } finally { busy = null }
        }
    }

    fun switchTo(account: OneLauncherAccounts.Account) {
        // Switching to the active account does nothing and never sets busy.
        if (account.active) return
        runBusy("Switching…") {
            if (!withContext(Dispatchers.IO) { OneLauncherAccounts.switchAccount(account) }) error = "Couldn't switch to that account"
        }
    }

    fun refresh(account: OneLauncherAccounts.Account) {
        runBusy("Refreshing session…") {
            refreshingId = account.id
            try {
                // runCatching also catches CancellationException. ensureActive rethrows it when
                // this coroutine itself was cancelled, so a cancelled refresh ends silently
                // instead of showing an error. Any other CancellationException falls through to
                // fail.
                runCatching { withContext(Dispatchers.IO) { OneLauncherAccounts.refreshAccount(account) } }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .onFailure { fail(it, "Couldn't refresh that account") }
            } finally {
                refreshingId = null
            }
        }
    }

    fun addOffline(username: String) {
        runBusy("Adding account…") { OneLauncherAccounts.addOfflineAccount(username) }
    }

    fun remove(account: OneLauncherAccounts.Account) {
        runBusy("Removing account…") {
            if (!withContext(Dispatchers.IO) { OneLauncherAccounts.removeAccount(account) }) error = "Couldn't remove that account"
        }
    }

    /** Runs the browser sign-in in the background; the launcher-side login is always cancelled afterwards. */
    fun addMicrosoft() {
        if (busy != null) return
        busy = "Starting Microsoft sign-in…"
        val job = scope.launch {
            var started: MicrosoftAuth.MicrosoftLoginSession? = null
            try {
                clearError()
                val session = runCatching {
                    // The session is saved to started inside the IO call, so the finally block can
                    // still cancel the launcher-side login if this coroutine is cancelled after
                    // the login started but before session is assigned.
                    withContext(Dispatchers.IO) { OneLauncherAccounts.startMicrosoftLogin().also { started = it } }
                }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .onFailure { fail(it, "Couldn't start sign-in") }.getOrNull()
                // The return still runs finally, but it skips the cleanup after it, so busy and
                // loginJob are cleared here.
                if (session == null) {
                    busy = null; loginJob = null
                    return@launch
                }
                loginSession = session
                ClientPlatform.openUri(session.browserAuthUrl)
                busy = "Waiting for you to finish signing in…"
                runCatching { withContext(Dispatchers.IO) { OneLauncherAccounts.awaitMicrosoftLogin(session) } }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .onFailure { fail(it, "Microsoft sign-in failed") }
            } finally {
                // Whether the sign-in finished, failed or was cancelled, the launcher-side login gets a cancel.
                started?.let { runCatching { OneLauncherAccounts.cancelLogin(it) } }
            }
            // These run only when the try block ends normally. On cancellation the exception
            // leaves the coroutine after finally, and cancelLogin() resets this state itself.
            loginSession = null; loginJob = null
            reload(); busy = null
        }
        loginJob = job
    }

    /** Cancels an in-flight sign-in and clears the session, including in the launcher service. */
    fun cancelLogin() {
        loginJob?.cancel()
        // The job's finally may also cancel this session, so the launcher can get two cancels.
        // runCatching ignores a failing one.
        loginSession?.let { runCatching { OneLauncherAccounts.cancelLogin(it) } }
        loginJob = null; loginSession = null
        busy = null; clearError()
    }
}
