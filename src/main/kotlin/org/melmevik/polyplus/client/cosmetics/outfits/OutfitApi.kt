package org.melmevik.polyplus.client.cosmetics.outfits

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.cosmetics.MojangSkinException
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import org.melmevik.polyplus.privacy.PrivacyConsent

// Outfit-specific HTTP plumbing on top of the shared bearer token and HTTP client
// (`PolyAuthorization`, `PolyPlusClient.HTTP`): token-refresh-on-401 and failure
// mapping for the UI.
internal object OutfitApi {
	/** Shared wording for consent gates. */
	const val PRIVACY_MESSAGE =
		"Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings."

	// Message for backend-unreachable failures.
	private const val OFFLINE_MESSAGE = "Couldn't reach the PolyPlus servers."

	/**
	 * The path is appended as given, with no separator added.
	 */
	fun url(path: String): String = "${PolyPlusConfig.apiUrl}$path"

	/**
	 * send does not check consent, so callers gate on this and return privacyFailure when it is
	 * false.
	 */
	fun allowed(): Boolean = PrivacyConsent.allowsOnlineServices()

	fun <T> privacyFailure(): Result<T> = Result.failure(OutfitException(PRIVACY_MESSAGE))

	/**
	 * Send, attaching the bearer token (with refresh on a 401); back-end errors
	 * surface to the caller. No consent check.
	 */
	suspend inline fun <reified T> send(
		method: HttpMethod,
		path: String,
		body: JsonObject? = null,
	): Result<T> = runCatching {
		val requestUrl = url(path)
		// Both attempts reuse this block, so the retry sends the same method and JSON body as the
		// first request.
		val send: HttpRequestBuilder.() -> Unit = {
			this.method = method
			body?.let { contentType(ContentType.Application.Json); setBody(it) }
		}
		val first = PolyPlusClient.HTTP.request(requestUrl) {
			bearerAuth(PolyAuthorization.current())
			send()
		}
		// A 401 means the access token expired: refresh once and retry.
		val response = if (first.status == HttpStatusCode.Unauthorized) {
			// Retries only once. If the refreshed token also gets a 401, the response falls
			// through to the status check below and surfaces as a ClientRequestException, which
			// failureMessage shows as a sign-in failure.
			PolyPlusClient.HTTP.request(requestUrl) {
				bearerAuth(PolyAuthorization.refresh())
				send()
			}
		} else first
		if (!response.status.isSuccess()) {
			// The body is read before throwing so the exception message carries the server's text,
			// which backendText extracts for the UI.
			val text = response.bodyAsText()
			// 1xx and 3xx statuses are not successes either. They become a plain
			// ResponseException, which failureMessage treats as offline.
			throw when {
				response.status.value >= 500 -> ServerResponseException(response, text)
				response.status.value >= 400 -> ClientRequestException(response, text)
				else -> ResponseException(response, text)
			}
		}
		// A deserialization failure is also caught by runCatching and returned as a failure, not
		// thrown.
		response.body<T>()
	}.onFailure {
		// Don't swallow cancellation of the calling coroutine.
		if (it is CancellationException) currentCoroutineContext().ensureActive()
	}

	/**
	 * Maps a thrown outfit failure to text for the UI. Callers pass the wording
	 * for their own "not found", "conflict", and "bad request" outcomes.
	 */
	fun failureMessage(
		error: Throwable,
		notFound: String,
		conflict: String,
		badRequest: String,
	): String = when (error) {
		is OutfitException, is MojangSkinException -> error.message ?: OFFLINE_MESSAGE
		is OnlineServicesDisabledException -> PRIVACY_MESSAGE
		is ClientRequestException -> when (error.response.status) {
			HttpStatusCode.NotFound -> notFound
			HttpStatusCode.Conflict -> conflict
			// The server's explanation is preferred, and the caller's wording is used only when
			// the body is blank.
			HttpStatusCode.BadRequest -> backendText(error) ?: badRequest
			HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden ->
				"Couldn't sign in to PolyPlus. Try again in a moment."
			HttpStatusCode.TooManyRequests ->
				"Too many changes at once. Try again in a moment."
			else -> backendText(error) ?: OFFLINE_MESSAGE
		}
		is ServerResponseException -> "The PolyPlus servers are having trouble. Try again later."
		else -> OFFLINE_MESSAGE
	}

	// Ktor's ClientRequestException message ends with `. Text: "<body>"`.
	private fun backendText(error: ClientRequestException): String? =
		error.message.substringAfter("Text: \"", "").substringBeforeLast('"').trim()
			.takeIf(String::isNotBlank)
}
