package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.launcher.MicrosoftAuth.MicrosoftLoginSession
import org.melmevik.polyplus.client.launcher.MicrosoftAuthException
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts.Account
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Builds and remembers the [AccountActions] hub, bound to the composition's own coroutine scope and recreated when
 * that scope changes.
 */
@Composable
fun rememberAccountActions(): AccountActions {
    // This scope is cancelled when the call leaves composition, stopping any work launched in it.
    val scope = rememberCoroutineScope()
    return remember(scope) { AccountActions(scope) }
}

/**
 * Shared account actions plus busy/error state for the Accounts UI, run on the [scope]
 * passed in by the caller.
 */
class AccountActions(private val scope: CoroutineScope) {
    var accounts: List<Account>? by mutableStateOf(null)
        private set

    /** Non-null status label ("Switching…") while an action is in flight. */
    var busy: String? by mutableStateOf(null)
        private set

    var error: String? by mutableStateOf(null)
        private set
    var errorSteps: List<String>? by mutableStateOf(null)
        private set

    val idle: Boolean
        get() = busy == null

    /* ---- Microsoft login flow ---- */

    /** Pending Microsoft login session; null when no login is pending. */
    var loginSession: MicrosoftLoginSession? by mutableStateOf(null)
        private set

    /** The in-flight login coroutine, cancelled by [cancelLogin]. */
    private var loginJob: Job? = null

    /** A Microsoft sign-in is still running (started, its session perhaps not handed back yet). */
    val pendingMicrosoftAdd: Boolean
        get() = loginJob?.isActive == true

    /** Id of the account currently being refreshed, or null. */
    var refreshingId: UUID? by mutableStateOf(null)
        private set

    var offlineEntry: Boolean by mutableStateOf(false)
        private set

    suspend fun reload() { accounts = withContext(Dispatchers.IO) { OneLauncherAccounts.list() } }

    fun clearError() { error = null; errorSteps = null }

    /** Open the offline-username editor (doesn't set busy). */
    fun openOfflineEntry() { clearError(); offlineEntry = true }

    /** Drop the offline editor without adding anything. */
    fun cancelOfflineEntry() { clearError(); offlineEntry = false }

    private fun fail(t: Throwable, fallback: String) {
        error = t.message ?: fallback
        // An empty step list is stored as null, so callers only see steps when there is at least
        // one.
        errorSteps = (t as? MicrosoftAuthException)?.stepsToFix?.takeIf { it.isNotEmpty() }
    }

    private fun runBusy(label: String, block: suspend () -> Unit) {
        // A second action started while one is in flight is dropped, not queued.
        if (busy != null) return
        busy = label
        scope.launch {
            clearError()
            try {
                block()
                // Only reached when block doesn't throw. On a throw, finally still clears busy but
                // the list is not reloaded.
                reload()
            } finally {
                busy = null
            }
        }
    }

    fun switchTo(account: Account) {
        // Switching to the already active account is a no-op and never sets busy.
        if (account.active) return
        runBusy("Switching…") {
            if (!withContext(Dispatchers.IO) { OneLauncherAccounts.switchTo(account.id) }) error = "Couldn't switch to that account"
        }
    }

    fun refresh(account: Account) = runBusy("Refreshing session…") {
        refreshingId = account.id
        try {
            runCatching { withContext(Dispatchers.IO) { OneLauncherAccounts.refresh(account.id) } }
                // rethrow if this coroutine itself was cancelled
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .onFailure { fail(it, "Couldn't refresh that account") }
        } finally {
            // In finally, so the marker also clears on failure or cancellation.
            refreshingId = null
        }
    }

    fun addOffline(username: String) = runBusy("Adding account…") {
        runCatching { withContext(Dispatchers.IO) { OneLauncherAccounts.addOffline(username) } }
            // rethrow if this coroutine itself was cancelled
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .onSuccess { offlineEntry = false }
            .onFailure { error = it.message ?: "Couldn't add that account" }
    }

    fun remove(account: Account) = runBusy("Removing account…") {
        if (!withContext(Dispatchers.IO) { OneLauncherAccounts.remove(account.id) }) error = "Couldn't remove that account"
    }

    /**
     * Run the Microsoft sign-in flow on the [scope] we're handed. Cancelling [loginJob] or the
     * scope aborts it.
     */
    fun addMicrosoft() {
        if (busy != null) return
        busy = "Starting Microsoft sign-in…"
        loginJob = scope.launch {
            clearError()
            var session: MicrosoftLoginSession? = null
            try {
                val started = runCatching {
                    withContext(Dispatchers.IO) {
                        OneLauncherAccounts.beginLogin().also { session = it }
                    }
                }
                    // rethrow if this coroutine itself was cancelled
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .onFailure { fail(it, "Couldn't start sign-in") }
                    .getOrNull()
                // Begin failed. The `return@launch` skips the shared reset below, so busy and
                // loginJob are cleared here; the finally block still runs.
                if (started == null) {
                    busy = null
                    loginJob = null
                    return@launch
                }

                // Published before the browser opens, so the UI can offer cancel while waiting.
                loginSession = started
                ClientPlatform.openUri(started.browserAuthUrl)
                busy = "Waiting for you to finish signing in…"
                runCatching {
                    withContext(Dispatchers.IO) { OneLauncherAccounts.finishLogin(started) }
                }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                    .onFailure { fail(it, "Microsoft sign-in failed") }
            } finally {
                // Runs on every exit, including success and cancellation. The session is captured
                // inside the IO block, so it is released even if cancellation lands before
                // `started` is assigned.
                session?.let { runCatching { OneLauncherAccounts.cancelLogin(it) } } // best-effort cleanup of the started session
            }
            // Reached after finishLogin either succeeds or fails without cancellation; the reload
            // shows any newly added account.
            loginSession = null
            loginJob = null
            reload()
            busy = null
        }
    }

    /** Cancel a pending login: cancels [loginJob], then best-effort
     *  [OneLauncherAccounts.cancelLogin] on the current session if one exists. */
    fun cancelLogin() {
        // Cancellation is cooperative, so this resets the state at once instead of waiting for the
        // job. The job's finally may call cancelLogin again on the same session; both calls are
        // wrapped in runCatching.
        loginJob?.cancel()
        loginSession?.let { runCatching { OneLauncherAccounts.cancelLogin(it) } }
        loginJob = null
        loginSession = null
        busy = null
        clearError()
    }
}
