/*
 * Response model whose only field is a url string.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/**
 * Decoding fails when url is absent, since it has no default.
 */
@Serializable
data class StartLinkResponse(val url: String)
