/*
 * Defines the kinds of entries a wardrobe list can show, from section headings, notes, banners and
 * dividers to cards for owned items, shop items, Mojang capes, bundles, outfits and skins. Each
 * entry gives a string key that begins with a prefix for its kind, so entries of different kinds
 * never share a key even when their ids match. Headings, notes, banners, library headers and
 * dividers report fullSpan as true, and the card kinds keep the default false.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

sealed interface WardrobeEntry {
    val key: String

    /**
     * True for entries that occupy a whole row instead of a single card slot.
     */
    val fullSpan: Boolean get() = false

    data class Group(val id: String, val title: String, val note: String, val forceToggle: Boolean = false) : WardrobeEntry {
        override val fullSpan: Boolean get() = true
        override val key: String get() = "group-$id"
    }

    data class Note(val id: String, val text: String) : WardrobeEntry {
        override val fullSpan: Boolean get() = true
        override val key: String get() = "note-$id"
    }

    data class Banner(val id: String, val text: String, val action: String) : WardrobeEntry {
        override val fullSpan: Boolean get() = true
        override val key: String get() = "banner-$id"
    }

    data class Owned(val item: CosmeticUiItem) : WardrobeEntry {
        /**
         * The key is built from the item's type and groupId, so two owned items with the same type
         * and group get the same key.
         */
        override val key: String get() = "owned-${item.type.serializedName}-${item.groupId}"
    }

    data class Shop(val info: CosmeticStoreInfo, val group: String) : WardrobeEntry {
        /**
         * Including the group lets one store item appear in several groups with distinct keys,
         * e.g. group "featured" and id "42" give "shop-featured-42".
         */
        override val key: String get() = "shop-${group}-${info.id}"
    }

    data class Mojang(val cape: MojangCape) : WardrobeEntry {
        override val key: String get() = "mojang-${cape.id}"
    }

    data class Bundle(val bundle: BundleInfo) : WardrobeEntry {
        override val key: String get() = "bundle-${bundle.id}"
    }

    data class Outfit(val outfit: OutfitInfo, val active: Boolean) : WardrobeEntry {
        /**
         * The active flag is not part of the key, so toggling it changes equality but keeps the
         * same key.
         */
        override val key: String get() = "outfit-${outfit.id}"
    }

    data class Skin(val skin: PlayerSkinInfo, val worn: Boolean) : WardrobeEntry {
        override val key: String get() = "skin-${skin.id}"
    }

    /**
     * Heading for a library section, with an optional action.
     */
    data class LibraryHeader(val section: WardrobeSection, val note: String, val action: String? = null) : WardrobeEntry {
        override val fullSpan: Boolean get() = true
        /**
         * The key depends only on the section, so two headers for one section would share a key.
         */
        override val key: String get() = "library-${section.name}"
    }

    data class Divider(val label: String, val anchor: Boolean) : WardrobeEntry {
        override val fullSpan: Boolean get() = true
        /**
         * Only the label forms the key; two dividers with the same label but a different anchor
         * share it.
         */
        override val key: String get() = "divider-$label"
    }
}
