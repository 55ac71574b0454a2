/*
 * Keeps the player's account as observable Compose state, loading it from the first usable JSON
 * file among game-directory and home-directory locations and writing it back to two files in the
 * game directory. Browser sign-in posts a session request, opens the returned auth URL, then a
 * separate coroutine polls the session every 1.5 seconds until it completes, is cancelled or five
 * minutes pass. A heartbeat coroutine started at initialisation checks the stored token every 10
 * seconds, clearing the account on a 401 for that same token and refreshing name and avatar on
 * success. All network work runs on Dispatchers.IO in PolyPlusClient.SCOPE, and outside load()
 * each assignment to account is followed by save().
 */
package org.melmevik.polyplus.client.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets

object GalaAccountService {
    private val LOGGER = LogManager.getLogger("Gala/Account")
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, isLenient accepts relaxed JSON
     * input, and prettyPrint makes the files save() writes indented.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }

    /**
     * Compose state, so UI reading it recomposes when it changes; the private setter means only
     * this object replaces it, from callers' threads and from IO coroutines alike.
     */
    var account by mutableStateOf<GalaAccountData?>(null)
        private set

    /**
     * True from startBrowserLogin until the login completes, fails, times out or is cancelled, and
     * it also makes a second startBrowserLogin call a no-op.
     */
    var isLoggingIn by mutableStateOf(false)
        private set

    /**
     * Progress text for browser sign-in; set back to empty whenever the login ends.
     */
    var loginStatus by mutableStateOf("")
        private set

    /**
     * Null when there is no error; cleared when a login starts, on success and on signOut, and set
     * on a failed start or a heartbeat 401.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** The Gala accounts service, where the `polyplus.accounts.url` setting points it (this machine's stand-in), else its own address. */
    private val accountsUrl: String get() = System.getProperty("polyplus.accounts.url", "https://accounts.example").trimEnd('/')

    /**
     * Replaced by each pollSession call after the previous job is cancelled, and cancelled by
     * cancelBrowserLogin.
     */
    private var pollJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Kept so cancelBrowserLogin can stop the session request before it reaches polling.
     */
    private var startJob: Job? = null

    /**
     * An account with signedIn true but a null or blank username still counts as signed out.
     */
    val isSignedIn: Boolean get() = account?.signedIn == true && !account?.username.isNullOrBlank()

    /**
     * Loading comes first, so by the heartbeat's first tick, 10 seconds later, it already sees any
     * saved account.
     */
    init {
        load()
        startHeartbeat()
    }

    /**
     * Order matters: load() takes the first file yielding a non-blank username, so game-directory
     * files win over the launcher files under the home directory; if the game instance is
     * unavailable, paths resolve against the working directory.
     */
    private fun candidateFiles(): List<File> {
        val list = mutableListOf<File>()
        val gameDir = runCatching { Minecraft.getInstance().gameDirectory }.getOrNull() ?: File(".")
        list += File(gameDir, "gala_account.json")
        list += File(gameDir, "config/gala/account.json")
        list += File(gameDir, "config/gala_account.json")

        list += File(gameDir, "gala_social.json")
        list += File(gameDir, "config/gala_social.json")

        val home = System.getProperty("user.home")?.let { File(it) }
        if (home != null) {

            list += File(home, "Library/Application Support/GalaLauncher/gala_account.json")
            list += File(home, "Library/Application Support/NexusLauncher/gala_account.json")
            list += File(home, "Library/Application Support/org.stsstudio.gala.dev/gala_account.json")
            list += File(home, "AppData/Roaming/GalaLauncher/gala_account.json")
            list += File(home, ".local/share/GalaLauncher/gala_account.json")
        }
        return list
    }

    /**
     * Also the first entry in candidateFiles, so what save() writes here is what load() tries
     * first next time.
     */
    private fun targetSaveFile(): File {
        val gameDir = runCatching { Minecraft.getInstance().gameDirectory }.getOrNull() ?: File(".")
        return File(gameDir, "gala_account.json")
    }

    /**
     * Missing, unparsable or nameless files are skipped and the next candidate tried; if none
     * fits, account keeps its current value.
     */
    fun load() {
        for (file in candidateFiles()) {
            if (!file.isFile) continue
            try {
                val text = file.readText()
                // Try direct GalaAccountData deserialization first
                val parsed = runCatching { json.decodeFromString<GalaAccountData>(text) }.getOrNull()
                // A record with a null or blank username is not accepted; the wrapper check below
                // then runs on the same text.
                if (parsed != null && !parsed.username.isNullOrBlank()) {
                    account = parsed
                    NexGemsService.credit(0)
                    return
                }

                // Fall back to a wrapper object: {"gala_account": { ... }} or {"account": { ... }}
                val obj = json.parseToJsonElement(text).jsonObject
                // "gala_account" wins over "account"; a wrapper value that is not an object throws
                // and the file is skipped.
                val galaObj = obj["gala_account"]?.jsonObject ?: obj["account"]?.jsonObject
                if (galaObj != null) {
                    val username = galaObj["username"]?.jsonPrimitive?.contentOrNull
                        ?: galaObj["gala_username"]?.jsonPrimitive?.contentOrNull
                    if (!username.isNullOrBlank()) {
                        val avatar = galaObj["avatar_url"]?.jsonPrimitive?.contentOrNull
                            ?: galaObj["avatarUrl"]?.jsonPrimitive?.contentOrNull
                        val token = galaObj["token"]?.jsonPrimitive?.contentOrNull
                        val balance = galaObj["balance"]?.jsonPrimitive?.intOrNull ?: 0
                        // A missing signed_in means true; any other text than "true", in any
                        // letter case, gives false.
                        val signedIn = galaObj["signed_in"]?.jsonPrimitive?.contentOrNull?.toBoolean() ?: true
                        // Without an id one is derived from the lowercased name, e.g. username
                        // "Alex" gives "gala_alex".
                        val id = galaObj["id"]?.jsonPrimitive?.contentOrNull ?: "gala_${username.lowercase()}"

                        account = GalaAccountData(
                            id = id,
                            username = username,
                            avatarUrl = avatar,
                            token = token,
                            balance = balance,
                            signedIn = signedIn
                        )
                        return
                    }
                }
            } catch (e: Exception) {
                LOGGER.debug("Could not read account candidate {}: {}", file, e.message)
            }
        }
    }

    /**
     * Writes the primary file first, then config/gala/account.json; an exception on the first
     * write skips the second, and failures are only logged.
     */
    fun save() {
        val cur = account
        val target = targetSaveFile()
        try {
            target.parentFile?.mkdirs()
            if (cur == null) {
                // load() rejects this placeholder on both of its paths because the username is
                // empty, and moves on to later candidates.
                target.writeText("{\"signed_in\":false,\"username\":\"\"}")
            } else {
                target.writeText(json.encodeToString(cur))
            }

            // Also save to config/gala/account.json
            val gameDir = runCatching { Minecraft.getInstance().gameDirectory }.getOrNull() ?: File(".")
            val cfg = File(gameDir, "config/gala/account.json")
            cfg.parentFile?.mkdirs()
            if (cur == null) {
                cfg.writeText("{\"signed_in\":false,\"username\":\"\"}")
            } else {
                cfg.writeText(json.encodeToString(cur))
            }
        } catch (e: Exception) {
            LOGGER.warn("Failed saving Gala account: {}", e.message)
        }
    }

    fun startBrowserLogin() {
        // Guard against a second concurrent login; the flag is set before launching so a quick
        // repeat call also returns here.
        if (isLoggingIn) return
        isLoggingIn = true
        loginStatus = "Starting browser sign-in..."
        errorMessage = null

        startJob = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            try {
                // Create session
                val url = URI("$accountsUrl/api/gala-account/app-session/start").toURL()
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    connectTimeout = 6000
                    readTimeout = 6000
                }
                connection.outputStream.use { os ->
                    val input = "{\"client\":\"gala-client-ingame\"}"
                    os.write(input.toByteArray(StandardCharsets.UTF_8))
                }

                // isLoggingIn is reset here because returning skips the catch block; the message
                // is the error body, or "HTTP <code>" when there is none.
                if (connection.responseCode !in 200..299) {
                    val error = connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: "HTTP ${connection.responseCode}"
                    isLoggingIn = false
                    errorMessage = "Failed to start sign-in: $error"
                    return@launch
                }

                val response = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val data = json.parseToJsonElement(response).jsonObject
                // A missing sessionId throws and ends up as "Login failed: Missing sessionId" in
                // the catch below.
                val sessionId = data["sessionId"]?.jsonPrimitive?.contentOrNull ?: throw IllegalStateException("Missing sessionId")
                // Without an authUrl in the response, one is built from the service address and
                // the session id.
                val authUrl = data["authUrl"]?.jsonPrimitive?.contentOrNull ?: "$accountsUrl/auth/?app_session=$sessionId"

                // Cancellation is cooperative, so a cancelBrowserLogin during the blocking request
                // is only seen here, before the browser opens.
                if (!isActive) return@launch
                loginStatus = "Finish sign in in your browser..."

                // Open browser
                ClientPlatform.openUri(authUrl)

                // Poll for completion
                pollSession(sessionId)
            } catch (e: Exception) {
                LOGGER.error("Failed to start Gala browser login", e)
                isLoggingIn = false
                errorMessage = "Login failed: ${e.message}"
            }
        }
    }

    /**
     * The poll runs as its own job, so the start coroutine finishes right after calling this.
     */
    private fun pollSession(sessionId: String) {
        pollJob?.cancel()
        pollJob = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            // 300000 ms; with the 1.5 s delay before each request that allows at most 200 polls,
            // fewer when requests are slow.
            val timeout = 5 * 60 * 1000L // 5 minutes

            while (isActive && System.currentTimeMillis() - startTime < timeout) {
                // The delay comes before the request, so the first check happens 1.5 s after
                // polling starts; cancellation during it ends the job without reaching the cleanup
                // after the loop.
                delay(1500L)
                try {
                    val url = URI("$accountsUrl/api/gala-account/app-session/$sessionId").toURL()
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 4000
                        readTimeout = 4000
                    }

                    // Non-200 replies and any status other than "completed" just wait for the next
                    // round; exceptions are logged at debug level and retried the same way.
                    if (connection.responseCode == 200) {
                        val response = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                        val data = json.parseToJsonElement(response).jsonObject
                        val status = data["status"]?.jsonPrimitive?.contentOrNull

                        if (status == "completed") {
                            val token = data["token"]?.jsonPrimitive?.contentOrNull
                            val userJson = data["account"]?.jsonObject
                            // Without an account object the name is "Player" and the id
                            // "gala_Player", not lowercased as in load().
                            val username = userJson?.get("galaUsername")?.jsonPrimitive?.contentOrNull ?: "Player"
                            val avatarUrl = userJson?.get("avatarUrl")?.jsonPrimitive?.contentOrNull
                            val id = userJson?.get("id")?.jsonPrimitive?.contentOrNull ?: "gala_$username"
                            val balance = userJson?.get("balance")?.jsonPrimitive?.intOrNull ?: 0

                            val newAccount = GalaAccountData(
                                id = id,
                                username = username,
                                avatarUrl = avatarUrl,
                                token = token,
                                balance = balance,
                                signedIn = true
                            )
                            account = newAccount
                            // Saved before isLoggingIn is cleared, so the files already hold the
                            // new account when the UI sees the login end.
                            save()

                            isLoggingIn = false
                            loginStatus = ""
                            errorMessage = null
                            LOGGER.info("Gala Account successfully signed in: @{}", username)

                            // Launched as a child of the poll job; refreshMe itself only reads the
                            // token and starts its own coroutine in SCOPE.
                            launch(Dispatchers.IO) {
                                refreshMe()
                                CosmeticCatalog.refreshPlayer()
                            }
                            break
                        }
                    }
                } catch (e: Exception) {
                    LOGGER.debug("Polling Gala session {}: {}", sessionId, e.message)
                }
            }

            // After a timeout the flag is still true, so it is reset here; errorMessage is left as
            // it was.
            if (isLoggingIn) {
                isLoggingIn = false
                loginStatus = ""
            }
        }
    }

    /**
     * errorMessage is not touched here, so a previous error stays visible after cancelling.
     */
    fun cancelBrowserLogin() {
        startJob?.cancel()
        startJob = null
        pollJob?.cancel()
        pollJob = null
        isLoggingIn = false
        loginStatus = ""
    }

    /**
     * No-op when signed out.
     */
    fun updateBalance(newBalance: Int) {
        val cur = account ?: return
        account = cur.copy(balance = newBalance)
        save()
    }

    /**
     * save() writes the signed-out placeholder to both files.
     */
    fun signOut() {
        cancelBrowserLogin()
        account = null
        errorMessage = null
        save()
        LOGGER.info("Signed out of Gala Account")
    }

    /**
     * Called only from init; cancelling any previous job keeps a single heartbeat.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            while (isActive) {
                delay(10_000L)
                // With no account or no token the round is skipped without a request, and the loop
                // keeps running.
                val cur = account ?: continue
                val token = cur.token ?: continue
                try {
                    val url = URI("$accountsUrl/api/gala-account/me").toURL()
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        setRequestProperty("Authorization", "Bearer $token")
                        connectTimeout = 4000
                        readTimeout = 4000
                    }

                    // Only clears the account if the token is still current, so a 401 for a token
                    // already replaced by a new sign-in does not remove the new account; unlike
                    // signOut, login jobs are not cancelled.
                    if (connection.responseCode == 401 && account?.token == token) {
                        val errMsg = connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
                        LOGGER.warn("Gala Account token 401 unauthorized: {}. Signing out device.", errMsg)
                        val wasUser = account?.username
                        account = null
                        save()
                        errorMessage = "Signed out: Gala Account (@$wasUser) was logged in on another device."
                    } else if (connection.responseCode in 200..299) {
                        val response = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                        val data = json.parseToJsonElement(response).jsonObject
                        val userJson = data["account"]?.jsonObject
                        if (userJson != null) {
                            val u = userJson["galaUsername"]?.jsonPrimitive?.contentOrNull
                            val av = userJson["avatarUrl"]?.jsonPrimitive?.contentOrNull
                            val c = account
                            if (c != null && !u.isNullOrBlank()) {
                                val updated = c.copy(
                                    username = u,
                                    avatarUrl = av ?: c.avatarUrl
                                )
                                if (updated != account) {
                                    account = updated
                                    save()
                                }
                            }
                        }
                    }
                    // Reached only when no exception was thrown; a failed request leaves the
                    // account untouched.
                    connection.disconnect()
                } catch (e: Exception) {
                    // Offline or server unreachable: don't sign out
                    LOGGER.debug("Gala Account heartbeat network check skipped (offline): {}", e.message)
                }
            }
        }
    }

    /**
     * Returns at once without a token; unlike the heartbeat, non-2xx replies including 401 are
     * ignored, a missing name keeps the current one, and save() runs even when nothing changed.
     */
    fun refreshMe() {
        val token = account?.token ?: return
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            try {
                val url = URI("$accountsUrl/api/gala-account/me").toURL()
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                if (connection.responseCode in 200..299) {
                    val response = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                    val data = json.parseToJsonElement(response).jsonObject
                    val userJson = data["account"]?.jsonObject
                    if (userJson != null) {
                        val u = userJson["galaUsername"]?.jsonPrimitive?.contentOrNull ?: (account?.username ?: "")
                        val av = userJson["avatarUrl"]?.jsonPrimitive?.contentOrNull
                        // If account became null meanwhile, e.g. through signOut, copy yields null
                        // and save() writes the placeholder.
                        account = account?.copy(
                            username = u,
                            avatarUrl = av ?: account?.avatarUrl
                        )
                        save()
                    }
                }
            } catch (e: Exception) {
                LOGGER.debug("Gala Account refreshMe: {}", e.message)
            }
        }
    }
}
