/*
 * Contract for one cape source: its provider, tier, availability check and the cape look it gives
 * a target, with id, name and edit defaults taken from the provider.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import org.melmevik.polyplus.client.utils.ClientPlatform

/**Read cloak from source.*/
interface CapeSource {
    val provider: CapeProvider
    /** Declared tier. */
    val tier: CapeTier

    val id: String get() = provider.id
    val name: String get() = provider.displayName

    /** Edit link, or null for none. **/
    val editUrl: String? get() = null

    /** Button label for [editUrl] */
    val editLabel: String? get() = null

    /** Opens [editUrl] if there is one. */
    suspend fun openEditor(): String? {
        // Returns null whether or not a link was opened.
        editUrl?.let { ClientPlatform.openUri(it) }
        return null
    }

    fun available(): Boolean

    fun capeFor(target: CapeTarget): CapeLook
}
