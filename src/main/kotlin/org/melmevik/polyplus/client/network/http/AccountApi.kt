package org.melmevik.polyplus.client.network.http

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.LinkedAccountInfo
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.network.http.responses.PlayerStatusBody
import org.melmevik.polyplus.client.network.http.responses.StartLinkResponse
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The signed-in account's presence status and its links to other services (Discord). Every call fails with
 * [OnlineServicesDisabledException] while online services are off, and with a [ResponseException]
 * on a non-success answer; a 401 is retried once with a refreshed token (SocialApi.authorized).
 */
object AccountApi {
    private val links get() = "${PolyPlusConfig.apiUrl}/account/links"
    private val status get() = "${PolyPlusConfig.apiUrl}/account/status"
    private val delegations get() = "${PolyPlusConfig.apiUrl}/account/delegations"

    suspend fun links(): Result<List<LinkedAccountInfo>> = call {
        SocialApi.authorized { url(links) }.body<List<LinkedAccountInfo>>()
    }

    /** Starts linking Discord; the answer is the consent page to open in the browser. */
    suspend fun startDiscordLink(): Result<String> = call {
        SocialApi.authorized {
            url("$links/discord")
            method = HttpMethod.Post
        }.body<StartLinkResponse>().url
    }

    suspend fun unlink(provider: String): Result<Unit> = call {
        SocialApi.authorized {
            url("$links/$provider")
            method = HttpMethod.Delete
        }
        Unit
    }

    /** The account's own presence status, as its friends see it. */
    suspend fun status(): Result<PlayerStatus> = call {
        SocialApi.authorized { url(status) }.body<PlayerStatusBody>().status
    }

    suspend fun setStatus(value: PlayerStatus): Result<Unit> = call {
        SocialApi.authorized {
            url(status)
            method = HttpMethod.Put
            contentType(ContentType.Application.Json)
            setBody(PlayerStatusBody(value))
        }
        Unit
    }

    /** The uuids of the accounts that let this one send chat as them. */
    suspend fun delegations(): Result<List<String>> = call {
        SocialApi.authorized { url(delegations) }.body<List<String>>()
    }

    private suspend fun <T> call(block: suspend () -> T): Result<T> {
        if (!PrivacyConsent.allowsOnlineServices()) return Result.failure(OnlineServicesDisabledException())
        return runSuspendCatching { block() }
    }
}
