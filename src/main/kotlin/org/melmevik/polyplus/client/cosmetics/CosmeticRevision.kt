/*
 * Reduces a cosmetic asset's hash and URL to a comparable identity string. A real digest wins;
 * otherwise the URL is stripped of signing query parameters and sorted, so re-signed links to the
 * same object give equal revisions. The companion's factories build that string through content,
 * stableUrl and versionTag, and tag and sameContent read it back.
 */
package org.melmevik.polyplus.client.cosmetics

import java.security.MessageDigest
import java.util.HexFormat
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition

/**
 * Identifies the content of an asset independently of the link used to fetch it.
 *
 * A content-addressed asset is identified by its hash. A URL-only asset is
 * identified by its URL with signing parameters removed, together with the
 * issuer's version tag when one is present.
 */
data class CosmeticRevision(
    val content: String,
    /** Variant key of the asset, or `""` when it has none. */
    val variant: String,
) {
    /**
     * Short tag derived from [content] and [variant]: `r` followed by the first
     * [TAG_BYTES] bytes of their SHA-256 in hex. Deterministic across process runs.
     */
    val tag: String by lazy {
        // Computed on first read and cached per instance; the | separator keeps content and
        // variant apart in the hashed text.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$content|$variant".toByteArray(Charsets.UTF_8))
        "r" + HexFormat.of().formatHex(digest, 0, TAG_BYTES)
    }

    /**
     * Whether [other] has the same content, so no refetch is needed. The variant
     * is not compared.
     */
    fun sameContent(other: CosmeticRevision?): Boolean = other != null && other.content == content

    companion object {
        /** Hash value that is treated as naming no content. */
        const val PLACEHOLDER_HASH = "74234e98afe7498fb5daf1f36ac2d78acc339464f950703b8c019892f982b90b"

        /** Width of a hex SHA-256 digest. */
        private const val HASH_HEX = 64
        /**
         * 8 bytes give 16 hex digits, so every tag is 17 characters long.
         */
        private const val TAG_BYTES = 8

        private val HEX = Regex("[0-9a-fA-F]+")

        private val SIGNING_PREFIXES = listOf("x-amz-", "x-goog-", "x-oss-", "x-cos-")

        // Query parameters that belong to URL signing rather than to the
        // identity of the object; matched case-insensitively on the whole name.
        private val SIGNING_PARAMS = setOf(
            "expires", "signature",
            "key-pair-id", "policy",
            "awsaccesskeyid", "googleaccessid",
            "ossaccesskeyid", "sig",
            "se", "st", "sv", "sp", "sr",
            "spr", "ss", "srt", "si", "sip", "skoid", "sktid", "skt", "ske", "sks", "skv",
            "token", "verify", "hdnts", "hmac", "exp",
        )

        fun of(definition: CosmeticDefinition) = of(definition.hash, definition.url, definition.variantKey)

        /**
         * A null variantKey is stored through orEmpty, which matches the documented no-variant
         * form.
         */
        fun of(hash: String?, url: String?, variantKey: String? = null) =
            CosmeticRevision(content(hash, url), variantKey.orEmpty())

        /**
         * `true` when [hash] is a 64-digit hex digest other than [PLACEHOLDER_HASH].
         */
        fun isContentHash(hash: String?): Boolean =
            hash != null && hash.length == HASH_HEX && HEX.matches(hash)
                && !hash.equals(PLACEHOLDER_HASH, ignoreCase = true)

        /**
         * Returns [url] with empty and signing parameters removed from its query
         * and the remaining parameters sorted, so links to the same object
         * compare equal.
         */
        fun stableUrl(url: String): String {
            val query = url.indexOf('?')
            // A URL without a query has nothing to strip, so it is returned unchanged.
            if (query < 0) return url
            val stripped = ArrayList<String>()
            for (param in url.substring(query + 1).split('&')) {
                if (param.isEmpty()) continue
                // A parameter with no = is judged by its whole text as the name.
                if (!isSigningParam(param.substringBefore('='))) stripped.add(param)
            }
            // Sorting whole name=value strings makes parameter order irrelevant. For example,
            // a.png?X-Amz-Signature=s&b=2&a=1& drops the prefixed signature and the empty tail and
            // yields a.png?a=1&b=2.
            stripped.sort()
            val base = url.substring(0, query)
            // When every parameter is stripped, the ? is dropped too, so a bare base and a fully
            // signed link match.
            return if (stripped.isEmpty()) base else stripped.joinToString(separator = "&", prefix = "$base?")
        }

        private fun isSigningParam(name: String): Boolean {
            val key = name.lowercase()
            return key in SIGNING_PARAMS || SIGNING_PREFIXES.any { key.startsWith(it) }
        }

        /**
         * Prefixes each kind of identity (`sha256:`, `url:`, `hash:`) so that
         * identities of different kinds never compare equal.
         */
        private fun content(hash: String?, url: String?) = when {
            // Lower-casing makes upper- and lower-case spellings of one digest give one identity;
            // the !! holds because isContentHash has already rejected null.
            isContentHash(hash) -> "sha256:${hash!!.lowercase()}"
            // URL-only assets keep the issuer's version tag, if any, next to the stable URL.
            url != null -> versionTag(hash)?.let { "url:${stableUrl(url)}|etag:$it" }
                ?: "url:${stableUrl(url)}"

            else -> "hash:${hash.orEmpty().lowercase()}"
        }

        /**
         * The trimmed [hash] as the issuer's version tag, or `null` when it is
         * blank or the placeholder.
         */
        private fun versionTag(hash: String?): String? {
            val tag = hash?.trim()
            // The trim happens before the checks, so a hash made only of whitespace counts as
            // absent.
            return tag?.takeUnless { it.isEmpty() || it.equals(PLACEHOLDER_HASH, ignoreCase = true) }
        }
    }
}
