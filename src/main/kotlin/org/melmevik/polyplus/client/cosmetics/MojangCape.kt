/*
 * Holds one cape entry; textureHash is the URL's last path segment.
 */
package org.melmevik.polyplus.client.cosmetics

data class MojangCape(
    val id: String,
    val name: String,
    val url: String,
    val active: Boolean,
) {
    /**
     * With no '/' in url, substringAfterLast returns the whole url.
     */
    val textureHash: String get() = url.substringAfterLast('/')
}
