package org.melmevik.polyplus.client.network.http.responses

/** Names a cosmetic category as offered for choice: its group id, and whether it is a group of variants. */
data class CosmeticGroupKey(val groupId: Int, val grouped: Boolean) {
    /** The key as one word for lists and caches: a group's and a single cosmetic's ids stay apart ("group-3", "cosmetic-3"). */
    val tag: String get() = (if (grouped) "group-" else "cosmetic-") + groupId
}
