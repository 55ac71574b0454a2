package org.melmevik.polyplus.client.network.http

/** A refused party request: the HTTP [status] and the backend's error [code] and [message], when it sent them. */
class PartyApiException(
    val status: Int,
    val code: String?,
    message: String?,
    cause: Throwable? = null,
) : Exception(message ?: code ?: "Party request failed ($status)", cause)
