package org.melmevik.polyplus.client.social

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException

/**
 * What to tell the player about a failed online action: the cause when it is one the player can
 * act on (online services off, signed out, too many requests, the servers in trouble), the reason
 * a failure the program raised itself carries (an error or check with no cause under it, such as
 * peer-to-peer hosting without Epic Online Services), otherwise [fallback], the caller's own sentence.
 */
fun Throwable.toUserMessage(fallback: String): String = when {
    this is OnlineServicesDisabledException -> "Online features are off. Turn them on under Privacy in Gala Client settings."
    this is ClientRequestException && response.status == HttpStatusCode.TooManyRequests -> "Too many requests. Try again in a moment."
    this is ClientRequestException &&
        (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) -> "Couldn't sign in to Gala Client."
    this is ServerResponseException -> "The Gala Client servers are having trouble. Try again later."
    this is IllegalStateException && cause == null && message != null -> message!!
    else -> fallback
}
