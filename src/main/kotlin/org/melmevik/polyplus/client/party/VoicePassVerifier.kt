/*
 * Verifies compact JWS voice passes issued by the backend. verify splits the token, checks the
 * header's algorithm and key id, and gets the RSA key from keyFor. It then checks the signature
 * and the audience, issuer, expiry, party and puid claims. keyFor serves keys from a shared
 * concurrent cache and, on a miss, fetches the backend JWKS under a mutex at most once per
 * REFETCH_MS window. expiresAt reads the expiry without verifying anything.
 */
package org.melmevik.polyplus.client.party

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client-side verification of backend party voice passes. Checks the
 * signature against the backend's published JWKS and the remote player's
 * id + party binding; incorrect or unverifiable passes fail closed.
 */
object VoicePassVerifier {
	private val LOGGER = LogManager.getLogger()
	const val AUDIENCE = "polyplus-party-voice"
	/**
	 * Minimum gap between JWKS fetches caused by unknown key ids.
	 */
	private const val REFETCH_MS = 60_000L

	@Serializable
	private data class Jwk(val kid: String? = null, val kty: String? = null, val n: String? = null, val e: String? = null)

	@Serializable
	private data class Jwks(val keys: List<Jwk> = emptyList())

	private val keys = ConcurrentHashMap<String, PublicKey>()
	private val fetchLock = Mutex()

	@Volatile
	private var lastFetchMs = 0L

	private val decoder = Base64.getUrlDecoder()

	/** Expected issuer: the backend URL without a trailing slash. */
	private fun issuer(): String = PolyPlusConfig.apiUrl.toString().trimEnd('/')

	/** True when `pass` is backend-signed for this party and remote puid. Failures are treated as invalid. */
	suspend fun verify(pass: String, partyId: String, remotePuid: String): Boolean = runCatching {
		val parts = pass.split('.')
		// A compact JWS needs exactly header, payload and signature segments.
		if (parts.size != 3) return false
		val header = PolyPlusClient.JSON.decodeFromString<JsonObject>(
			String(decoder.decode(parts[0]), Charsets.UTF_8),
		)
		// Only RS256 is accepted, so the token's header cannot choose another verification
		// algorithm.
		if (header["alg"]?.jsonPrimitive?.content != "RS256") return false
		val kid = header["kid"]?.jsonPrimitive?.content ?: return false
		val key = keyFor(kid) ?: return false

		val signature = Signature.getInstance("SHA256withRSA")
		signature.initVerify(key)
		// The signature covers the Base64url text of header and payload joined by a dot, not their
		// decoded bytes.
		signature.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
		if (!signature.verify(decoder.decode(parts[2]))) return false

		val claims = PolyPlusClient.JSON.decodeFromString<JsonObject>(
			String(decoder.decode(parts[1]), Charsets.UTF_8),
		)
		val aud = claims["aud"]?.jsonPrimitive?.content
		val iss = claims["iss"]?.jsonPrimitive?.content?.trimEnd('/')
		// A missing or non-numeric exp becomes 0, which always fails the expiry check below.
		val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: 0L
		val party = claims["party"]?.jsonPrimitive?.content
		val puid = claims["puid"]?.jsonPrimitive?.content
		// exp is in seconds: exp 1000 becomes 1_000_000 ms and must be later than now.
		aud == AUDIENCE &&
			iss == issuer() &&
			exp * 1000L > System.currentTimeMillis() &&
			party.equals(partyId, ignoreCase = true) &&
			puid.equals(remotePuid, ignoreCase = true)
	}.onFailure {
		// If the coroutine was cancelled, ensureActive rethrows instead of returning false.
		if (it is CancellationException) currentCoroutineContext().ensureActive()
		LOGGER.warn("Rejected a party voice pass", it)
	}.getOrDefault(false)

	private suspend fun keyFor(kid: String): PublicKey? {
		keys[kid]?.let { return it }
		// One JWKS fetch at a time: concurrent verifies wait for the winner instead of flooding the backend.
		return fetchLock.withLock {
			// Re-check after taking the lock, since the previous holder may just have fetched this
			// key.
			keys[kid]?.let { return@withLock it }
			val now = System.currentTimeMillis()
			// Example: after a fetch at t=0, an unknown kid at t=30_000 gets null with no request,
			// and one at t=60_000 fetches again.
			if (now - lastFetchMs < REFETCH_MS && lastFetchMs != 0L) return@withLock null
			// Set before the request, so a failed fetch also starts the window.
			lastFetchMs = now
			runCatching { PolyPlusClient.HTTP.get("${issuer()}/.well-known/jwks.json").body<Jwks>() }
				.onFailure {
					if (it is CancellationException) currentCoroutineContext().ensureActive()
					LOGGER.warn("Could not fetch the backend's signing keys", it)
				}
				.getOrNull()?.keys
				?.forEach { jwk ->
					val id = jwk.kid ?: return@forEach
					// Unusable entries are skipped, and keys from earlier fetches stay cached
					// because the map is never cleared.
					if (jwk.kty != "RSA" || jwk.n == null || jwk.e == null) return@forEach
					val spec = RSAPublicKeySpec(
						BigInteger(1, decoder.decode(jwk.n)),
						BigInteger(1, decoder.decode(jwk.e)),
					)
					keys[id] = KeyFactory.getInstance("RSA").generatePublic(spec)
				}
			keys[kid]
		}
	}

	/** The pass's expiry (epoch ms), if readable. */
	fun expiresAt(pass: String): Long? = runCatching {
		// Reads the claim without checking the signature; malformed input gives null.
		val claims = PolyPlusClient.JSON.decodeFromString<JsonObject>(
			String(decoder.decode(pass.split('.')[1]), Charsets.UTF_8),
		)
		claims["exp"]?.jsonPrimitive?.longOrNull?.times(1000L)
	}.getOrNull()
}
