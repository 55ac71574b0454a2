package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A listing of cosmetics: the public catalogue, or the answer to a lookup by id. */
@Serializable
data class CosmeticList(val contents: List<CosmeticGroupResponse> = emptyList())
