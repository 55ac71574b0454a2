package org.melmevik.polyplus.client.network.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.math.BigInteger
import java.security.SecureRandom
import java.util.UUID
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * The backend's bearer token for the signed-in Minecraft account. A sign-in joins Mojang's session
 * server with a fresh server id and logs in to the backend with it (joinAndLogin); one sign-in job
 * runs at a time and its token is cached for the same account until it nears expiry. The session
 * server is the one the `polyplus.sessionserver.url` setting names.
 */
object PolyAuthorization {
    private val logger = LogManager.getLogger("PolyPlus/Authorization")
    private val random = SecureRandom()

    /** How long a 429 from the session server pauses sign-ins that need it. */
    private const val MOJANG_LIMIT_MILLIS = 60_000L

    private val sessionServerUrl: String
        get() = System.getProperty("polyplus.sessionserver.url", "https://sessionserver.mojang.com").trimEnd('/')

    val LOCK = Mutex()
    var currentJob: Deferred<Authorized>? = null
    var currentJobProfileId: UUID? = null
    var cachedResponse: LoginResponse? = null
    var cachedProfileId: UUID? = null
    var cachedExpiresAtMs = 0L

    /** The access token that the session server refused; it is not sent again. */
    @Volatile
    var rejectedAccessToken: String? = null

    @Volatile
    private var mojangLimitedUntil = 0L

    @Serializable
    class LoginResponse(val token: String, @SerialName("refresh_token") val refreshToken: String? = null)

    class Authorized(val response: LoginResponse, val profileId: UUID)

    class SessionRejectedException : IllegalStateException("The session server rejected the access token")

    class SessionVerificationException(cause: Throwable) :
        IllegalStateException("The backend could not verify the session", cause)

    @Serializable
    private class JoinRequest(val accessToken: String, val selectedProfile: String, val serverId: String)

    @Serializable
    private class LoginRequest(
        @SerialName("server_id") val serverId: String,
        val uuid: String,
        val username: String,
    )

    @Serializable
    private class RenewRequest(@SerialName("refresh_token") val refreshToken: String)

    @Serializable
    private class ModEntry(val id: String, val version: String)

    /** The token for the current account, signing in when none is cached. */
    suspend fun current(): String {
        val profileId = profileId()
        LOCK.withLock {
            val cached = cachedResponse
            if (cached != null && cachedProfileId == profileId && System.currentTimeMillis() < cachedExpiresAtMs) return handOut(cached.token)
        }
        return start(profileId, null).response.token.let { LOCK.withLock { handOut(it) } }
    }

    /**
     * A new token after the backend refused the one this coroutine was handed. When another caller
     * has already replaced that token, the replacement is the answer: renewing it again would
     * revoke the token that caller is retrying with.
     */
    suspend fun refresh(): String {
        val profileId = profileId()
        val renewable = LOCK.withLock {
            val cached = cachedResponse?.takeIf { cachedProfileId == profileId }
            val failed = currentCoroutineContext()[Job]?.let { handedOut[it] }
            if (cached != null && failed != null && failed != cached.token && System.currentTimeMillis() < cachedExpiresAtMs) {
                return handOut(cached.token)
            }
            cached?.refreshToken.also { cachedResponse = null }
        }
        return start(profileId, renewable).response.token.let { LOCK.withLock { handOut(it) } }
    }

    /** The token each coroutine was last handed, held under [LOCK]; [refresh] compares it with the cached one. */
    private val handedOut = WeakHashMap<Job, String>()

    private suspend fun handOut(token: String): String = token.also { currentCoroutineContext()[Job]?.let { job -> handedOut[job] = token } }

    /** Forgets the token and stops a running sign-in, so the next request signs in afresh. */
    suspend fun reset() {
        LOCK.withLock {
            currentJob?.cancel()
            currentJob = null
            currentJobProfileId = null
            cachedResponse = null
            cachedProfileId = null
            cachedExpiresAtMs = 0L
        }
    }

    /** True while Mojang's session server is rate-limiting this client. */
    fun isMojangLimited(): Boolean = System.currentTimeMillis() < mojangLimitedUntil

    fun generateServerId(): String = BigInteger(130, random).toString(16)

    // Joins the running sign-in of this account, or starts one.
    private suspend fun start(profileId: UUID?, renewable: String?): Authorized {
        val job = Ref.ObjectRef<Deferred<Authorized>>()
        val deferred = LOCK.withLock {
            currentJob?.takeIf { currentJobProfileId == profileId && !it.isCompleted }
                ?: PolyPlusClient.SCOPE.async(start = CoroutineStart.LAZY) { startAuthorizationJob(renewable, job) }.also {
                    job.element = it
                    currentJob = it
                    currentJobProfileId = profileId
                }
        }
        return deferred.await()
    }

    private fun profileId(): UUID? = class_310.method_1551().method_1548().method_44717()

    suspend fun authorize(): Authorized = joinAndLogin { mojangLimitedUntil = 0L }

    /** Swaps a refresh token for a new one; a refused refresh token signs in afresh. */
    suspend fun renew(renewable: String): Authorized {
        val response = PolyPlusClient.HTTP.post("${PolyPlusConfig.apiUrl}/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RenewRequest(renewable))
        }
        if (response.status == HttpStatusCode.Unauthorized) return authorize()
        check(response.status.isSuccess()) { "Token refresh failed: ${response.status}" }
        return Authorized(response.body(), profileId()!!)
    }

    /**
     * Joins the session server so the backend can check the account. A refused token is
     * remembered and fails; a rate limit or another failure lets the login go on.
     */
    suspend fun authorizeSessionService(serverId: String, profileId: UUID, accessToken: String): Boolean {
        MinecraftLoginGate.awaitOpen()
        val response = PolyPlusClient.HTTP.post("$sessionServerUrl/session/minecraft/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinRequest(accessToken, profileId.toString().replace("-", ""), serverId))
        }
        return when {
            response.status.isSuccess() -> true
            response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden -> {
                rejectedAccessToken = accessToken
                throw SessionRejectedException()
            }
            else -> {
                if (response.status == HttpStatusCode.TooManyRequests) mojangLimitedUntil = System.currentTimeMillis() + MOJANG_LIMIT_MILLIS
                logger.debug("Session join failed: {}", response.status)
                false
            }
        }
    }

    /** Logs in to the backend; a refused login throws ClientRequestException. */
    suspend fun login(serverId: String, profileId: UUID, playerName: String): Authorized {
        val response = PolyPlusClient.HTTP.post("${PolyPlusConfig.apiUrl}/auth/login") {
            expectSuccess = true
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(serverId, profileId.toString(), playerName))
        }
        return Authorized(response.body(), profileId)
    }

    /** Reports the installed mods in the background once signed in. */
    fun signedIn(authorized: Authorized) {
        PolyPlusClient.SCOPE.launch {
            runCatching { reportModsForSignedIn(authorized) }.onFailure { logger.debug("Could not report mods", it) }
        }
    }

    suspend fun reportMods(token: String) {
        val mods = FabricLoader.getInstance().allMods.map { ModEntry(it.metadata.id, it.metadata.version.friendlyString) }
        val response = PolyPlusClient.HTTP.post("${PolyPlusConfig.apiUrl}/account/mods") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(mods)
        }
        check(response.status.isSuccess()) { "Mod report refused: ${response.status}" }
    }
}

/** POSTs to the backend with the current token, and once more with a refreshed one after a 401. */
suspend fun HttpClient.postAuthorized(url: String, block: HttpRequestBuilder.() -> Unit): HttpResponse {
    val response = post(url) {
        bearerAuth(PolyAuthorization.current())
        block()
    }
    if (response.status != HttpStatusCode.Unauthorized) return response
    return post(url) {
        bearerAuth(PolyAuthorization.refresh())
        block()
    }
}

/** Sends [method] to the backend with the current token, and once more with a refreshed one after a 401. */
suspend fun HttpClient.requestAuthorized(url: String, method: HttpMethod, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
    val response = request(url) {
        this.method = method
        bearerAuth(PolyAuthorization.current())
        block()
    }
    if (response.status != HttpStatusCode.Unauthorized) return response
    return request(url) {
        this.method = method
        bearerAuth(PolyAuthorization.refresh())
        block()
    }
}
