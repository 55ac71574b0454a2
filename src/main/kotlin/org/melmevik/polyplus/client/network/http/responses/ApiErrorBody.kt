package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** The backend's error body: a machine-readable [error] code and a [message] for people. */
@Serializable
data class ApiErrorBody(val error: String? = null, val message: String? = null)
