/*
 * Wraps each wardrobe action (cape, outfit, skin, aura colour, emote and cosmetic equips) so that
 * it runs on PolyPlusClient.SCOPE and reports a status string back on the main thread. Skin, cape
 * and outfit changes that alter the look share one slot, lookChangePending. The slot is claimed
 * synchronously before launching and released as soon as the remote call returns, before the
 * status is posted. The locker half turns catalog groups into CosmeticUiItem tiles. It goes from
 * the owned and worn variants, to one entry per name and hand, to side-labelled chips with added
 * "Both" chips.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticGroupView
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSources
import org.melmevik.polyplus.client.cosmetics.capes.OwnedCape
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform

// Set while a skin, cape or outfit change is running; only one may run at a time.
// Cosmetic equips aren't gated; they go through the equip queue.
private val lookChangePending = AtomicBoolean(false)

// Bumped each time an aura colour change fails.
var auraColorFailures by mutableIntStateOf(0)
    /**
     * Only selectAuraColor's failure handler increments this. That handler runs inside runOnMain,
     * so the bump happens on the main thread, and as Compose state it recomposes any reader.
     */
    private set

private const val LOOK_CHANGE_BUSY = "Another change is still running. Try again in a moment."

/** Claims the single look-change slot. */
private fun beginLookChange(): Boolean =
    !OutfitLibrary.busy &&
        !SkinLibrary.busy &&
        !MojangCapeService.busy &&
        lookChangePending.compareAndSet(false, true)

/**
 * Posts LOOK_CHANGE_BUSY when the slot can't be claimed. The caller must return without launching,
 * because nothing was claimed that it would need to release.
 */
private fun beginLookChange(onStatus: (String) -> Unit): Boolean {
    val started = beginLookChange()
    if (!started) onStatus(LOOK_CHANGE_BUSY)
    return started
}

/** Equips a Mojang cape, or unequips it when it's the one already worn. */
fun toggleMojangCape(cape: MojangCape, onStatus: (String) -> Unit) {
    // Returns silently, with no status, when no managed Mojang source exists. This check comes
    // before the slot is claimed, so an early return never leaves lookChangePending set.
    val source = CapeSources.managed(CapeProvider.MOJANG) ?: return
    if (!beginLookChange(onStatus)) return
    // Reads cape.active before launching. The pending text, the call chosen and the success text
    // all use this same snapshot, even if the cape object changes meanwhile.
    onStatus(if (cape.active) "Unequipping ${cape.name}..." else "Equipping ${cape.name}...")
    PolyPlusClient.SCOPE.launch {
        val result = try {
            if (cape.active) source.unequip() else source.equip(cape.id)
        } finally {
            // The finally block frees the slot whether the call returns or throws, and before the
            // status reaches the main thread.
            lookChangePending.set(false)
        }
        ClientPlatform.runOnMain { onStatus(result.fold(
            onSuccess = { if (cape.active) "Unequipped ${cape.name}. Others see changes after you rejoin." else "Equipped ${cape.name}. Others see changes after you rejoin." },
            onFailure = MojangCapeService::failureMessage,
        )) }
    }
}

/** Equips or unequips a cape from one of the managed cape sources. */
fun toggleSourceCape(cape: OwnedCape, onStatus: (String) -> Unit) {
    // The provider is taken from the cape itself, so each OwnedCape goes to its own managed
    // source. A provider with no managed source does nothing.
    val source = CapeSources.managed(cape.provider) ?: return
    if (!beginLookChange(onStatus)) return
    onStatus(if (cape.equipped) "Unequipping ${cape.name}..." else "Equipping ${cape.name}...")
    PolyPlusClient.SCOPE.launch {
        val result = try {
            if (cape.equipped) source.unequip() else source.equip(cape.id)
        } finally {
            lookChangePending.set(false)
        }
        ClientPlatform.runOnMain { onStatus(result.fold(
            onSuccess = { if (cape.equipped) "Unequipped ${cape.name}." else "Equipped ${cape.name}." },
            onFailure = { it.message ?: "Couldn't change your ${cape.provider.displayName} cape." },
        )) }
    }
}

/**
 * Shows the optional pending text at once, runs the call in the coroutine, then formats the result
 * with success or failure on the main thread. With pending null the user sees nothing until the
 * call ends. The Job is returned so that a caller can attach cleanup, as selectAuraColor does.
 */
private fun <T> launchLibraryCall(
    onStatus: (String) -> Unit,
    pending: String?,
    call: suspend () -> Result<T>,
    failure: (Throwable) -> String,
    success: (T) -> String,
): Job {
    pending?.let(onStatus)
    return PolyPlusClient.SCOPE.launch {
        val result = call()
        ClientPlatform.runOnMain { onStatus(result.fold(onSuccess = success, onFailure = failure)) }
    }
}

/**
 * Clears the flag when the call returns, throws or is cancelled. Callers must already have claimed
 * it through beginLookChange.
 */
private suspend fun <T> releasing(
    flag: AtomicBoolean,
    call: suspend () -> Result<T>,
): Result<T> = try {
    call()
} finally {
    flag.set(false)
}

/** Switches to a saved outfit. */
fun wearOutfit(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    // Claimed here on the caller's thread and released inside the coroutine by releasing.
    if (!beginLookChange(onStatus)) return
    launchLibraryCall(
        onStatus, "Switching to ${outfit.name}...",
        { releasing(lookChangePending) { OutfitLibrary.apply(outfit.id) } },
        OutfitLibrary::failureMessage,
        { "Wearing ${it.name}." },
    )
}

/** Saves the current look as a new outfit. */
fun createOutfitFromCurrent(onStatus: (String) -> Unit) {
    if (!beginLookChange(onStatus)) return
    launchLibraryCall(
        onStatus, "Saving your current look...",
        { releasing(lookChangePending) { OutfitLibrary.createFromCurrent() } },
        OutfitLibrary::failureMessage,
        { "Saved ${it.name}." },
    )
}

/**
 * Renames, favourites and deletes don't alter the worn look, so they skip the look-change slot and
 * can run alongside a skin or outfit change.
 */
fun renameOutfit(outfit: OutfitInfo, name: String, onStatus: (String) -> Unit) {
    launchLibraryCall(
        onStatus, null, { OutfitLibrary.rename(outfit.id, name) }, OutfitLibrary::failureMessage,
        { "Renamed ${outfit.name} to ${it.name}." },
    )
}

fun toggleOutfitFavorite(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    // Computed from the tile's current value. A tile showing favorite = true sends false, and the
    // success text uses the same value.
    val favorite = !outfit.favorite
    launchLibraryCall(
        onStatus, null,
        { OutfitLibrary.setFavorite(outfit.id, favorite) },
        OutfitLibrary::failureMessage,
        { if (favorite) "Added ${it.name} to favourites." else "Removed ${it.name} from favourites." },
    )
}

/**
 * The success text uses outfit.name captured before deletion, because nothing is returned to name
 * it from.
 */
fun deleteOutfit(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    launchLibraryCall(
        onStatus, "Deleting ${outfit.name}...", { OutfitLibrary.delete(outfit.id) },
        OutfitLibrary::failureMessage, { "Deleted ${outfit.name}." },
    )
}

// Claims and releases the shared look-change slot for skin changes made elsewhere.
fun beginSkinChange(): Boolean = beginLookChange()

/**
 * Clears the slot unconditionally. It must be paired with a beginSkinChange that returned true, or
 * it would free a change still running here.
 */
fun endSkinChange() = lookChangePending.set(false)

/** Switches to a saved skin. */
fun wearSkin(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    // Skin applies hold the same slot as capes and outfits, so wearing a skin is refused while an
    // outfit switch runs.
    if (!beginLookChange(onStatus)) return
    launchLibraryCall(
        onStatus, "Changing your skin to ${skin.name}...",
        { releasing(lookChangePending) { SkinLibrary.wear(skin.id) } }, SkinLibrary::failureMessage,
        { "Wearing ${skin.name}." },
    )
}

/**
 * The success text shows the old name from the tile and the new name from the returned skin.
 */
fun renameSkin(skin: PlayerSkinInfo, name: String, onStatus: (String) -> Unit) {
    launchLibraryCall(
        onStatus, null, { SkinLibrary.rename(skin.id, name) }, SkinLibrary::failureMessage,
        { "Renamed ${skin.name} to ${it.name}." },
    )
}

/**
 * Same flip as toggleOutfitFavorite: a skin showing favorite = false is sent true.
 */
fun toggleSkinFavorite(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    val favorite = !skin.favorite
    launchLibraryCall(
        onStatus, null, { SkinLibrary.setFavorite(skin.id, favorite) }, SkinLibrary::failureMessage,
        { if (favorite) "Added ${it.name} to favourites." else "Removed ${it.name} from favourites." },
    )
}

fun switchSkinModel(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    // Slim becomes Classic, and any other model becomes Slim. This is worked out before claiming
    // the slot. The success text reads the model back from the result rather than from this value.
    val model = if (skin.model == SkinModel.Slim) SkinModel.Classic else SkinModel.Slim
    if (!beginLookChange(onStatus)) return
    launchLibraryCall(
        onStatus, null,
        { releasing(lookChangePending) { SkinLibrary.setModel(skin.id, model) } },
        SkinLibrary::failureMessage,
        { "${it.name} now uses ${if (it.model == SkinModel.Slim) "slim" else "classic"} arms." },
    )
}

/**
 * Not gated by the look-change slot, so it can run while another skin is being applied.
 */
fun deleteSkin(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    launchLibraryCall(
        onStatus, "Deleting ${skin.name}...", { SkinLibrary.delete(skin.id) },
        SkinLibrary::failureMessage, { "Deleted ${skin.name}." },
    )
}

/** Saves or clears the aura colour. Returns false while earlier colour saves are still running. */
fun selectAuraColor(color: Int?, onStatus: (String) -> Unit): Boolean {
    // Hold other local colour saves until this one completes.
    val hold = ColourSaves.holdAura()
    // A null hold means earlier colour saves still hold the aura. The call is refused and false
    // tells the caller nothing was sent.
    if (hold == null) {
        onStatus("Your colors are still saving. Try again in a moment.")
        return false
    }
    // The hold is passed into setParticleColor so that save runs under it. invokeOnCompletion
    // releases it once the job ends for any reason, including failure or cancellation.
    launchLibraryCall(
        onStatus, if (color != null) "Updating aura color..." else "Clearing aura color...",
        { CosmeticService.setParticleColor(color, hold) },
        {
            // Counted before the message is built, so every failed save is counted even if the
            // message itself is generic.
            auraColorFailures++
            colourFailureMessage(it, wardrobeFailure(it, "update your aura color"))
        },
        { if (color != null) "Aura color updated." else "Aura color cleared." },
    ).invokeOnCompletion { hold.release() }
    // True only means the save was launched. Its outcome arrives later through onStatus.
    return true
}

/** Puts an emote on the active wheel: into the given slot, or the first free one. */
fun addEmoteToWheel(item: CosmeticUiItem, targetSlot: Int?, onStatus: (String) -> Unit) {
    // Wheel indices are zero-based. Index 0 is shown as "wheel 1".
    val wheel = EmoteWheels.activeIndex
    // With an explicit slot the emote always lands there, replacing what was there, and placed is
    // never null. Only addToFirstEmpty can return null, which happens when no slot is empty.
    val placed = if (targetSlot != null) targetSlot.also { EmoteWheels.assign(wheel, it, item.groupId) }
    else EmoteWheels.addToFirstEmpty(wheel, item.groupId)
    onStatus(if (placed == null) "Wheel ${wheel + 1} is full. Pick a slot to replace."
    else "Added ${item.name} to wheel ${wheel + 1}.")
}

/**
 * Checks are ordered. An unbound key with controller binding available gets the Controlify hint
 * first, any other unbound key gets the plain warning, and a bound key warns only when other
 * keybinds share it. The function returns null when nothing is wrong.
 */
fun emoteKeybindWarning(): String? = when {
    !EmoteWheelKeybind.isBound && EmoteWheelKeybind.canBindController() ->
        "The emote wheel has no keyboard keybind. Unless it's bound in Controlify, it can't be opened in game."
    // This branch is reached only when controller binding isn't available.
    !EmoteWheelKeybind.isBound -> "The emote wheel has no keybind yet, so it can't be opened in game."
    else -> EmoteWheelKeybind.conflictingKeybindNames().takeIf { it.isNotEmpty() }?.let {
        "The emote wheel keybind is also used by ${it.joinToString()}."
    }
}

/** The locker items, rebuilt whenever [refreshKey] changes. */
@Composable
fun rememberCosmeticItems(refreshKey: Int): List<CosmeticUiItem> = remember(refreshKey) { cosmeticItems() }

/** The owned item holding a variant id, directly or through one of its chips, or null. */
fun List<CosmeticUiItem>.ownerOf(variantId: Int): CosmeticUiItem? = firstOrNull { item ->
    item.owned && (variantId in item.memberIds || item.variants.any { variantId in it.pieces })
}

/**
 * Builds one [CosmeticUiItem] per cosmetic group (its variants offered as chips),
 * followed by one per emote, marked owned and equipped against the catalog and the
 * selected emote.
 */
fun cosmeticItems(): List<CosmeticUiItem> {
    // These are read once per rebuild. Tiles reflect the catalog at that moment until refreshKey
    // changes.
    val owned = CosmeticCatalog.ownedIds()
    val equippedBySlot = CosmeticCatalog.localEquipped().equipped
    val equippedIds = equippedBySlot.values.toSet()
    val selectedEmote = CosmeticCatalog.selectedEmoteId()
    // Tiles are ordered by CosmeticType declaration order, then groupId. All emotes come after
    // every group; the catalog's emote groups are left to the emote tiles below.
    val groups = CosmeticCatalog.cosmeticGroupViews().filter { it.type != CosmeticType.Emote }.sortedWith(
        compareBy<CosmeticGroupView> { it.type.ordinal }.thenBy { it.groupId },
    ).map { group ->
        val shown = lockerVariants(group, owned, equippedIds)
        // Both the name-to-chip map and the chips are built from the shown variants, not the whole
        // group.
        val variants = variantsByLabel(shown)
        val chips = variantChips(variants)
        // If several variants are worn, the first in group order is the one the tile reports.
        val wornVariant = shown.variants.firstOrNull { it.id in equippedIds }
        val wornChipIds = shown.variants
            .filter { it.id in equippedIds }
            .mapNotNullTo(HashSet()) { variants[it.variantName to handSide(it)]?.id }
        // A "Both" chip counts as worn when every one of its pieces is worn.
        val equippedChip = chips.firstOrNull { it.pieces.size > 1 && wornChipIds.containsAll(it.pieces) }
        // The whole pair is preferred over a single side. With left 10 and right 11 both worn, the
        // Both chip (id -10, pieces 10 and 11) is picked. With only 10 worn, equippedId is 10.
        val equippedId = when {
            equippedChip != null -> equippedChip.id
            wornVariant != null -> variants[wornVariant.variantName to handSide(wornVariant)]?.id ?: wornVariant.id
            else -> null
        }
        // Owned looks only at shown variants, but memberIds covers every variant of the full
        // group. ownerOf and wornGroupSlots therefore match ids that the tile doesn't show as
        // chips.
        CosmeticUiItem(
            group.groupId,
            group.type,
            group.name,
            "${group.type.displayName} Collection",
            shown.variants.any { it.id in owned },
            wornVariant != null,
            chips,
            equippedId,
            wornVariant?.id,
            group.variants.mapTo(HashSet()) { it.id },
            group.grouped,
        )
    }
    // Each emote is a tile with a single chip of its own id. It counts as equipped only when it is
    // the selected emote.
    val emotes = CosmeticCatalog.allEmoteDefinitions().sortedBy { it.id }.map { emote ->
        CosmeticUiItem(
            emote.id, CosmeticType.Emote, emote.name, "${CosmeticType.Emote.displayName} Collection",
            emote.id in owned, selectedEmote == emote.id,
            listOf(CosmeticVariantUi(emote.id, emote.name)),
            emote.id.takeIf { selectedEmote == it },
        )
    }
    return groups + emotes
}

/** The variants a locker tile should offer: every owned or worn one. A group with
 *  nothing owned is left whole. */
fun lockerVariants(
    group: CosmeticGroupView,
    owned: Set<Int>,
    equipped: Set<Int>,
): CosmeticGroupView {
    // With nothing owned, filtering would leave no variants, so the whole group is returned for
    // preview. Otherwise, for variants 1, 2, 3 with owned {2} and equipped {3}, the result is [2,
    // 3].
    if (group.variants.none { it.id in owned }) return group
    return group.copy(
        variants = group.variants.filter { it.id in owned || it.id in equipped },
    )
}

/**
 * Keyed by variant name and hand. The LinkedHashMap keeps group order, and getOrPut keeps only the
 * first variant per key, so later duplicates get no chip.
 */
private fun variantsByLabel(group: CosmeticGroupView): Map<Pair<String, BodySlot?>, CosmeticVariantUi> {
    val variants = LinkedHashMap<Pair<String, BodySlot?>, CosmeticVariantUi>()
    group.variants.forEach { cosmeticVariant ->
        val side = handSide(cosmeticVariant)
        variants.getOrPut(cosmeticVariant.variantName to side) {
            CosmeticVariantUi(cosmeticVariant.id, cosmeticVariant.variantName, side = side)
        }
    }
    return variants
}

/** The chips for a group's variants, with left/right labels and "Both" chips. */
fun variantChips(
    group: CosmeticGroupView,
): List<CosmeticVariantUi> = variantChips(variantsByLabel(group))

/**
 * Side labels use the raw names in the keys, so both halves of a pair see each other before either
 * is renamed.
 */
private fun variantChips(
    variants: Map<Pair<String, BodySlot?>, CosmeticVariantUi>,
): List<CosmeticVariantUi> {
    // Label the sided variants first, then add a "Both" chip for each pair.
    return withBothChips(variants.values.map { withSideLabel(it, variants.keys) })
}

/** The hand a variant is limited to, or null when it allows both hands or neither. */
private fun handSide(variant: CosmeticDefinition): BodySlot? {
    // A variant allowed in both hands, or in neither, counts as unsided.
    val left = variant.allowsSlot(BodySlot.LeftHand)
    val right = variant.allowsSlot(BodySlot.RightHand)
    return when {
        left == right -> null
        left -> BodySlot.LeftHand
        else -> BodySlot.RightHand
    }
}

/** Prefixes a sided variant's name with its side when the other side is offered
 *  under the same name. */
private fun withSideLabel(
    variant: CosmeticVariantUi,
    labels: Set<Pair<String, BodySlot?>>,
): CosmeticVariantUi {
    // The match is on the unprefixed name. Left "Gold" gets the label "Left Gold" only when a
    // right "Gold" exists; a lone left "Gold" keeps its name.
    val side = variant.side ?: return variant
    val opposite = if (side == BodySlot.LeftHand) BodySlot.RightHand else BodySlot.LeftHand
    if (variant.name to opposite !in labels) return variant
    val prefix = if (side == BodySlot.LeftHand) "Left" else "Right"
    return variant.copy(name = "$prefix ${variant.name}")
}

/** A chip name with every "left"/"right" word removed, so both sides of a pair share it. */
private fun withoutSide(name: String): String =
    name.split(' ').filterNot { it.equals("left", true) || it.equals("right", true) }.joinToString(" ")

/** Adds a "Both" chip after each left/right pair of the same finish, leaving
 *  unsided chips and lone sides as they are. Run after [withSideLabel], so sided
 *  names are final. */
private fun withBothChips(chips: List<CosmeticVariantUi>): List<CosmeticVariantUi> {
    // With no sided chips the list is returned as is, with no copy.
    if (chips.none { it.side != null }) return chips
    // At most one Both chip is added per two sided chips, so size plus half is enough capacity.
    return ArrayList<CosmeticVariantUi>(chips.size + chips.size / 2).apply {
        val handled = HashSet<String>()
        chips.forEach { chip ->
            if (chip.side == null) {
                add(chip)
                return@forEach
            }
            // Each finish is handled once, at its first sided chip.
            val finish = withoutSide(chip.name)
            // The finish is recorded even when its partner is missing, so the later chips of that
            // finish are skipped.
            if (!handled.add(finish)) return@forEach
            val left = chips.firstOrNull { it.side == BodySlot.LeftHand && withoutSide(it.name) == finish }
            val right = chips.firstOrNull { it.side == BodySlot.RightHand && withoutSide(it.name) == finish }
            // A lone side is kept even without its partner.
            listOfNotNull(left, right).forEach(::add)
            // The Both chip takes the negated left id and lists both ids as pieces. An empty
            // finish, from chips named only "Left"/"Right", yields plain "Both".
            if (left != null && right != null) add(CosmeticVariantUi(-left.id, if (finish.isEmpty()) "Both" else "Both $finish", pieces = listOf(left.id, right.id)))
        }
    }
}

/** The slots where this tile's cosmetic, base or any variant, is worn. */
internal fun wornGroupSlots(item: CosmeticUiItem): List<BodySlot> {
    // Adds the tile's equippedCosmeticId to the group ids, so a slot is also found when it holds
    // that id.
    val group = item.memberIds + listOfNotNull(item.equippedCosmeticId)
    // Returns body-slot keys of the local equipped map in map order. The list is empty when
    // nothing from the group is worn.
    return CosmeticCatalog.localEquipped().equipped.entries.filter { it.value in group }.map { it.key }
}

/** Equips [variantId] of [item] through the equip queue and reports the outcome. */
fun equip(
    item: CosmeticUiItem,
    variantId: Int,
    onComplete: (String) -> Unit,
) {
    // Returns before launching anything, so an unowned item makes no network call.
    if (!item.owned) return onComplete("${item.name} is not in your locker.")
    // Refuse while the item's colours are still saving; emotes carry no colour.
    if (item.type != CosmeticType.Emote && coloursSaving(item)) {
        return onComplete("Your colors are still saving. Try again in a moment.")
    }
    // Taken on the caller's thread before launching and handed to equipResult inside the queue.
    val cape = ColourSaves.ticket()
    PolyPlusClient.SCOPE.launch {
        val wanted = item.variant(variantId)
        // Wait for any skin change touching these pieces first. Emotes are skipped.
        if (item.type != CosmeticType.Emote) {
            // A sided chip such as Both waits on each of its pieces. Any other variant waits only
            // on its own id.
            CosmeticService.awaitSkinChangeFor(
                if (wanted != null && wanted.sided) wanted.pieces else listOf(variantId),
            )
        }
        // Equips go through equipQueue instead of the look-change slot, so they are never refused
        // as busy.
        val result = CosmeticService.equipQueue.run { item.equipResult(variantId, cape) }
        ClientPlatform.runOnMain {
            onComplete(
                result.fold(
                    { "Equipped ${item.name}." },
                    { wardrobeFailure(it, "equip ${item.name}") },
                ),
            )
        }
    }
}

/** Unequips [item] ([variantId] when given) through the equip queue and reports the outcome. */
fun unequip(
    item: CosmeticUiItem,
    variantId: Int? = null,
    onComplete: (String) -> Unit,
) {
    // Unlike equip, there is no ownership, colour or skin-change check. The request goes straight
    // to the equip queue.
    PolyPlusClient.SCOPE.launch {
        val result = CosmeticService.equipQueue.run { item.unequipResult(variantId) }
        ClientPlatform.runOnMain {
            onComplete(
                result.fold(
                    { "Unequipped ${item.name}." },
                    { wardrobeFailure(it, "unequip ${item.name}") },
                ),
            )
        }
    }
}
