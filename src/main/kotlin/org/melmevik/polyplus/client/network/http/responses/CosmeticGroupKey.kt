package org.melmevik.polyplus.client.network.http.responses

/** Names a cosmetic category as offered for choice: its group id, and whether it is a group of variants. */
data class CosmeticGroupKey(val groupId: Int, val grouped: Boolean)
