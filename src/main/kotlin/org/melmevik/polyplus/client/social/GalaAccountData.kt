package org.melmevik.polyplus.client.social

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in Gala account as gala_account.json stores it; [balance] is its NexGems. */
@Serializable
data class GalaAccountData(
    val id: String,
    val username: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val token: String? = null,
    val balance: Int = 0,
    @SerialName("signed_in") val signedIn: Boolean = true,
)
