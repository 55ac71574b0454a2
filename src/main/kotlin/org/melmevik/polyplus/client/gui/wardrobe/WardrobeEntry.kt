/*
 * Defines the closed set of entry kinds a wardrobe list can hold. Each entry exposes a string key
 * built from a kind-specific prefix plus identifying fields, and a fullSpan flag. fullSpan
 * defaults to false; header-style kinds (divider, group, note, banner, cape summary, cape group,
 * library header) override it to true.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.OwnedCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

sealed interface WardrobeEntry {
    /**
     * Prefixes keep keys from different kinds distinct even when ids collide: an Outfit and a Skin
     * with id "a" yield "outfit-a" and "skin-a".
     */
    val key: String
    val fullSpan: Boolean get() = false

    /**
     * Only label feeds the key, so two dividers with the same label share a key whatever their
     * anchor value.
     */
    data class Divider(val label: String, val anchor: Boolean) : WardrobeEntry {
        override val key: String get() = "divider-$label"
        override val fullSpan: Boolean get() = true
    }

    data class Group(val id: String, val title: String, val note: String, val forceToggle: Boolean = false) : WardrobeEntry {
        override val key: String get() = "group-$id"
        override val fullSpan: Boolean get() = true
    }

    data class Note(val id: String, val text: String) : WardrobeEntry {
        override val key: String get() = "note-$id"
        override val fullSpan: Boolean get() = true
    }

    data class Banner(val id: String, val text: String, val action: String) : WardrobeEntry {
        override val key: String get() = "banner-$id"
        override val fullSpan: Boolean get() = true
    }

    data class Owned(val item: CosmeticUiItem) : WardrobeEntry {
        /**
         * Both the type's serialized name and the tag go into the key, so items sharing a tag but
         * differing in type stay distinct.
         */
        override val key: String get() = "owned-${item.type.serializedName}-${item.key.tag}"
    }

    data class Shop(val info: CosmeticStoreInfo, val group: String) : WardrobeEntry {
        /**
         * Group is part of the key: store item "x" under group "hats" gives "shop-hats-x", and the
         * same item under another group gets its own key.
         */
        override val key: String get() = "shop-$group-${info.id}"
    }

    data class Mojang(val cape: MojangCape) : WardrobeEntry {
        override val key: String get() = "mojang-${cape.id}"
    }

    data class CapeSummary(val polyPlusCape: String?) : WardrobeEntry {
        /**
         * The key is constant, so every CapeSummary shares it regardless of polyPlusCape.
         */
        override val key: String get() = "cape-summary"
        override val fullSpan: Boolean get() = true
    }

    data class CapeGroup(val provider: CapeProvider, val hasCape: Boolean, val online: Boolean) : WardrobeEntry {
        override val key: String get() = "cape-group-${provider.id}"
        override val fullSpan: Boolean get() = true
    }

    data class ModCape(val provider: CapeProvider) : WardrobeEntry {
        override val key: String get() = "cape-mod-${provider.id}"
    }

    data class SourceCape(val cape: OwnedCape) : WardrobeEntry {
        override val key: String get() = "cape-${cape.provider.id}-${cape.id}"
    }

    data class Bundle(val bundle: BundleInfo) : WardrobeEntry {
        override val key: String get() = "bundle-${bundle.id}"
    }

    data class LibraryHeader(val section: WardrobeSection, val note: String, val action: String? = null) : WardrobeEntry {
        /**
         * Only section feeds the key; note and action never change it.
         */
        override val key: String get() = "library-${section.name}"
        override val fullSpan: Boolean get() = true
    }

    /**
     * The key uses only the outfit id, so toggling active keeps the same key.
     */
    data class Outfit(val outfit: OutfitInfo, val active: Boolean) : WardrobeEntry {
        override val key: String get() = "outfit-${outfit.id}"
    }

    /**
     * As with Outfit, worn is excluded from the key.
     */
    data class Skin(val skin: PlayerSkinInfo, val worn: Boolean) : WardrobeEntry {
        override val key: String get() = "skin-${skin.id}"
    }
}
