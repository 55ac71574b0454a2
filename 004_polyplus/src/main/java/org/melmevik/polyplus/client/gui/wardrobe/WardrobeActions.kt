/*
 * Runs the wardrobe screen's actions (capes, outfits, skins, aura colour, emote wheels, cosmetic
 * equip and unequip) and builds the cosmetic list the screen shows. Each action checks what it can
 * up front, starts its service call on PolyPlusClient.SCOPE, and reports the result through
 * onStatus or onComplete inside ClientPlatform.runOnMain. Cape, outfit-wear, outfit-create,
 * skin-wear and skin-model changes share one guard: the library busy flags plus lookChangePending,
 * which the background work clears when it ends. Equip and unequip requests are serialized by
 * equipLock instead. rememberCosmeticItems turns catalog data into UI items, merging hand variants
 * and adding "Both" chips.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticGroupView
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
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

/**
 * Set by beginLookChange and cleared by the finally blocks around each guarded call, or by
 * endSkinChange, so at most one guarded change is in flight at a time.
 */
private val lookChangePending = AtomicBoolean(false)
/**
 * Held around every equip and unequip service call in this file, so each request sees the slots
 * left by the one before it.
 */
private val equipLock = Mutex()

/**
 * Compose-observable count of failed aura colour updates; it is only incremented, from the failure
 * formatter, which runs inside runOnMain.
 */
var auraColorFailures by mutableIntStateOf(0)
    private set

private const val LOOK_CHANGE_BUSY = "Another change is still running. Try again in a moment."

/**
 * The busy checks run first and short-circuit, so a busy library leaves the flag untouched;
 * compareAndSet then lets exactly one concurrent caller win.
 */
private fun beginLookChange(): Boolean =
    !OutfitLibrary.busy && !SkinLibrary.busy && !MojangCapeService.busy &&
        lookChangePending.compareAndSet(false, true)

/**
 * Same check, but a refused caller is told why with the shared busy message.
 */
private fun beginLookChange(onStatus: (String) -> Unit): Boolean =
    beginLookChange().also { if (!it) onStatus(LOOK_CHANGE_BUSY) }

fun toggleMojangCape(cape: MojangCape, onStatus: (String) -> Unit) {
    if (!beginLookChange(onStatus)) return
    // The wording is chosen from the cape's active state as captured now, and the same snapshot
    // decides clear versus select below.
    onStatus(if (cape.active) "Removing ${cape.name}..." else "Equipping ${cape.name}...")
    PolyPlusClient.SCOPE.launch {
        val result = try {
            // The finally releases the guard before the result is shown, whether the call returns
            // or throws.
            if (cape.active) MojangCapeService.clear() else MojangCapeService.select(cape.id)
        } finally {
            lookChangePending.set(false)
        }
        // Status callbacks are UI code, so the folded result is delivered on the main thread.
        ClientPlatform.runOnMain {
            onStatus(result.fold(
                { if (cape.active) "Removed ${cape.name}." else "Equipped ${cape.name}." },
                MojangCapeService::failureMessage,
            ))
        }
    }
}

// -- Outfits.

private fun <T> launchLibraryCall(
    onStatus: (String) -> Unit,
    pending: String?,
    call: suspend () -> Result<T>,
    failure: (Throwable) -> String,
    success: (T) -> String,
) {
    // Null means no interim message; only the final success or failure text is shown.
    if (pending != null) onStatus(pending)
    PolyPlusClient.SCOPE.launch {
        // launchLibraryCall never touches the guard itself; guarded callers wrap their call in
        // releasing.
        val result = call()
        ClientPlatform.runOnMain { onStatus(result.fold(success, failure)) }
    }
}

/**
 * Clears the flag even if call throws, so a failed change cannot leave every later look change
 * refused.
 */
private suspend fun <T> releasing(flag: AtomicBoolean, call: suspend () -> Result<T>): Result<T> =
    try {
        call()
    } finally {
        flag.set(false)
    }

fun wearOutfit(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    if (!beginLookChange(onStatus)) return
    // The guard is taken before launching and released by releasing inside the coroutine; the
    // success text uses the name returned by the library.
    launchLibraryCall(onStatus, "Switching to ${outfit.name}...", { releasing(lookChangePending) { OutfitLibrary.apply(outfit.id) } }, OutfitLibrary::failureMessage) { "Wearing ${it.name}." }
}

fun createOutfitFromCurrent(onStatus: (String) -> Unit) {
    if (!beginLookChange(onStatus)) return
    launchLibraryCall(onStatus, "Saving your current look...", { releasing(lookChangePending) { OutfitLibrary.createFromCurrent() } }, OutfitLibrary::failureMessage) { "Saved ${it.name}." }
}

fun renameOutfit(outfit: OutfitInfo, name: String, onStatus: (String) -> Unit) {
    // Renames are not guarded, so they can run while a look change is pending.
    launchLibraryCall(onStatus, null, { OutfitLibrary.rename(outfit.id, name) }, OutfitLibrary::failureMessage) { "Renamed ${outfit.name} to ${it.name}." }
}

fun toggleOutfitFavorite(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    // The new value is the inverse of the snapshot passed in: an outfit with favorite false asks
    // for true and reports "Added ... to favourites."
    val favorite = !outfit.favorite
    launchLibraryCall(onStatus, null, { OutfitLibrary.setFavorite(outfit.id, favorite) }, OutfitLibrary::failureMessage) {
        if (favorite) "Added ${it.name} to favourites." else "Removed ${it.name} from favourites."
    }
}

fun deleteOutfit(outfit: OutfitInfo, onStatus: (String) -> Unit) {
    launchLibraryCall(onStatus, "Deleting ${outfit.name}...", { OutfitLibrary.delete(outfit.id) }, OutfitLibrary::failureMessage) { "Deleted ${outfit.name}." }
}

// -- Skins. Skin changes go through the same guard as outfits.

fun beginSkinChange(): Boolean = beginLookChange()
/**
 * Releases the guard taken by beginSkinChange for callers that run their own skin work; it does
 * not check that the flag was taken.
 */
fun endSkinChange() = lookChangePending.set(false)

fun wearSkin(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    if (!beginLookChange(onStatus)) return
    // The success text uses the local skin name, not the library's returned value.
    launchLibraryCall(onStatus, "Changing your skin to ${skin.name}...", { releasing(lookChangePending) { SkinLibrary.wear(skin.id) } }, SkinLibrary::failureMessage) { "Wearing ${skin.name}." }
}

fun renameSkin(skin: PlayerSkinInfo, name: String, onStatus: (String) -> Unit) {
    launchLibraryCall(onStatus, null, { SkinLibrary.rename(skin.id, name) }, SkinLibrary::failureMessage) { "Renamed ${skin.name} to ${it.name}." }
}

fun toggleSkinFavorite(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    val favorite = !skin.favorite
    launchLibraryCall(onStatus, null, { SkinLibrary.setFavorite(skin.id, favorite) }, SkinLibrary::failureMessage) {
        if (favorite) "Added ${it.name} to favourites." else "Removed ${it.name} from favourites."
    }
}

fun switchSkinModel(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    // The target model is flipped from the snapshot: Slim becomes Classic, anything else becomes
    // Slim.
    val model = if (skin.model == SkinModel.Slim) SkinModel.Classic else SkinModel.Slim
    if (!beginLookChange(onStatus)) return
    // The message reads the model from the returned skin, so it reports what the library actually
    // stored.
    launchLibraryCall(onStatus, null, { releasing(lookChangePending) { SkinLibrary.setModel(skin.id, model) } }, SkinLibrary::failureMessage) {
        "${it.name} now uses ${if (it.model == SkinModel.Slim) "slim" else "classic"} arms."
    }
}

fun deleteSkin(skin: PlayerSkinInfo, onStatus: (String) -> Unit) {
    // Deletion is not guarded; the success text uses the name captured before the call.
    launchLibraryCall(onStatus, "Deleting ${skin.name}...", { SkinLibrary.delete(skin.id) }, SkinLibrary::failureMessage) { "Deleted ${skin.name}." }
}

// -- Customize. Aura colour and emote wheels.

fun selectAuraColor(color: Int?, onStatus: (String) -> Unit) {
    // A null colour clears the aura; the pending and success wording follow that same null check.
    launchLibraryCall(
        onStatus,
        if (color == null) "Clearing aura color..." else "Updating aura color...",
        { CosmeticService.setParticleColor(color) },
        { auraColorFailures += 1; wardrobeFailure(it, "update your aura color") },
        { if (color == null) "Aura color cleared." else "Aura color updated." },
    )
}

fun addEmoteToWheel(item: CosmeticUiItem, targetSlot: Int?, onStatus: (String) -> Unit) {
    // The wheel is read once so both placement and message refer to the same wheel; the message is
    // 1-based, so index 0 shows as "Wheel 1".
    val wheel = EmoteWheels.activeIndex
    val placed = if (targetSlot != null) {
        // An explicit slot is assigned directly and always counts as placed.
        EmoteWheels.assign(wheel, targetSlot, item.groupId)
        targetSlot
    } else {
        // A null result here is what produces the "full" message below.
        EmoteWheels.addToFirstEmpty(wheel, item.groupId)
    }
    onStatus(
        if (placed == null) "Wheel ${wheel + 1} is full. Pick a slot to replace."
        else "Added ${item.name} to wheel ${wheel + 1}."
    )
}

/** The emote wheel keybind warning, or null when it is fine. */
fun emoteKeybindWarning(): String? =
    when {
        // A missing binding takes priority; conflicts are reported only when the key is bound and
        // at least one other binding shares it.
        !EmoteWheelKeybind.isBound ->
            "The emote wheel has no keybind yet, so it can't be opened in game."
        else -> EmoteWheelKeybind.conflictingKeybindNames().takeIf { it.isNotEmpty() }?.let {
            "The emote wheel keybind is also used by " + it.joinToString() + "."
        }
    }

@Composable
fun rememberCosmeticItems(refreshKey: Int): List<CosmeticUiItem> = remember(refreshKey) {
    val owned = CosmeticCatalog.ownedIds()
    // Only the equipped ids matter here, not which slot holds them.
    val equipped = CosmeticCatalog.localEquipped().equipped.values.toSet()
    val selectedEmote = CosmeticCatalog.selectedEmoteId()
    // Groups are ordered by cosmetic type declaration order, then by groupId within a type.
    val groupItems = CosmeticCatalog.cosmeticGroupViews()
        .sortedWith(compareBy<CosmeticGroupView> { it.type.ordinal }.thenBy { it.groupId })
        .map { view ->
            // One chip per variant name and hand; a repeated pair keeps the first variant's id.
            val collapsed = LinkedHashMap<Pair<String, BodySlot?>, CosmeticVariantUi>()
            view.variants.forEach { variant ->
                val side = handSide(variant)
                // getOrPut keeps the first variant for each name and hand pair, so later
                // duplicates are dropped.
                collapsed.getOrPut(variant.variantName to side) {
                    CosmeticVariantUi(variant.id, variant.variantName, side = side)
                }
            }
            // Side labels are applied before Both chips are built, because withBothChips strips
            // the labels again to match left and right pieces.
            val variants = withBothChips(collapsed.values.map { variant -> variant.withSideLabel(collapsed.keys) })

            // The first worn member in catalog order supplies equippedCosmeticId.
            val equippedVariant = view.variants.firstOrNull { it.id in equipped }
            // Worn variants are mapped to their collapsed chip ids so a worn duplicate still marks
            // its surviving chip.
            val wornChipIds = view.variants.filter { it.id in equipped }
                .mapNotNullTo(HashSet()) { collapsed[it.variantName to handSide(it)]?.id }
            // A "Both" chip counts as worn when each of its pieces is.
            val equippedChip = variants.firstOrNull { chip ->
                chip.pieces.size > 1 && wornChipIds.containsAll(chip.pieces)
            }
            // Pre-select what is actually worn: both hands when that is what
            // is on, specifically the one worn when a single hand is, and nothing
            // when none of it is.
            val defaultVariantId = when {
                // A fully worn Both chip beats a single-hand match.
                equippedChip != null -> equippedChip.id
                // Falls back to the raw variant id if no collapsed chip exists for its pair.
                equippedVariant != null -> collapsed[equippedVariant.variantName to handSide(equippedVariant)]?.id
                    ?: equippedVariant.id
                else -> null
            }
            // memberIds keeps every variant id, including duplicates dropped from the chips, so
            // unequip lookups still find them.
            CosmeticUiItem(
                groupId = view.groupId,
                type = view.type,
                name = view.name,
                collection = "${view.type.displayName} Collection",
                owned = view.variants.any { it.id in owned },
                equipped = equippedVariant != null,
                variants = variants,
                equippedVariantId = defaultVariantId,
                equippedCosmeticId = equippedVariant?.id,
                memberIds = view.variants.mapTo(HashSet(), CosmeticDefinition::id),
            )
        }
    // Emotes are listed one per definition from the whole emote library.
    val emoteItems = CosmeticCatalog.allEmoteDefinitions()
        .sortedBy { it.id }
        .map { def ->
            CosmeticUiItem(
                groupId = def.id,
                type = CosmeticType.Emote,
                name = def.name,
                collection = "${CosmeticType.Emote.displayName} Collection",
                owned = owned.contains(def.id),
                equipped = selectedEmote == def.id,
                variants = listOf(CosmeticVariantUi(def.id, def.name)),
                equippedVariantId = if (selectedEmote == def.id) def.id else null,
            )
        }
    // Group items come first, then emotes, each in its own sorted order.
    groupItems + emoteItems
}

/**
 * The hand a variant is limited to, or null when it allows both hands or neither.
 */
private fun handSide(variant: CosmeticDefinition): BodySlot? = when {
    // Equal answers cover both cases of no single side: a variant allowed in both hands or in
    // neither.
    variant.allowsSlot(BodySlot.LeftHand) == variant.allowsSlot(BodySlot.RightHand) -> null
    variant.allowsSlot(BodySlot.LeftHand) -> BodySlot.LeftHand
    else -> BodySlot.RightHand
}

/**
 * Prefixes a sided chip with its hand when the same name is also offered for the
 * other hand.
 */
private fun CosmeticVariantUi.withSideLabel(labels: Set<Pair<String, BodySlot?>>): CosmeticVariantUi {
    // Unsided chips are returned unchanged.
    val chipSide = side ?: return this
    val otherHand = if (chipSide == BodySlot.LeftHand) BodySlot.RightHand else BodySlot.LeftHand
    // A label is added only if the same name also exists for the opposite hand; for example,
    // "Gold" for both hands becomes "Left Gold" and "Right Gold".
    if ((name to otherHand) !in labels) return this
    return copy(name = if (chipSide == BodySlot.LeftHand) "Left $name" else "Right $name")
}

/** The name with its "left" and "right" words removed. */
private fun withoutSide(name: String): String =
    name.split(' ').filterNot { it.equals("left", true) || it.equals("right", true) }
        .joinToString(" ")

/**
 * Adds a "Both" chip when both hands of a finish are offered separately.
 *
 * The individual chips stay beside it. The "Both" chip's id is the negated left id.
 */
private fun withBothChips(chips: List<CosmeticVariantUi>): List<CosmeticVariantUi> {
    // Lists with no sided chip are returned unchanged.
    if (chips.all { it.side == null }) return chips
    // The capacity leaves room for one extra Both chip per two chips.
    return buildList(chips.size + chips.size / 2) {
        // Each finish is handled once, when its first sided chip comes up.
        val consumed = HashSet<String>()
        for (variant in chips) {
            val chipSide = variant.side
            if (chipSide == null) { add(variant); continue }
            val finish = withoutSide(variant.name)
            // Later chips of an already handled finish are skipped; their left and right chips
            // were added together at the first one.
            if (!consumed.add(finish)) continue
            // Each side takes the first chip of the matching finish, so the pair is added in
            // left-then-right order regardless of list order.
            val left = chips.firstOrNull { it.side == BodySlot.LeftHand && withoutSide(it.name) == finish }
            val right = chips.firstOrNull { it.side == BodySlot.RightHand && withoutSide(it.name) == finish }
            listOfNotNull(left, right).forEach(::add)
            if (left != null && right != null) {
                // With left id 12 and right id 13 for "Gold", this adds a chip with id -12, name
                // "Both Gold", and pieces [12, 13]; an empty finish gives just "Both".
                add(CosmeticVariantUi(-left.id, "Both".let { b -> if (finish.isEmpty()) b else "$b $finish" },
                                      pieces = listOf(left.id, right.id)))
            }
        }
    }
}

/**
 * The body slots the locker currently fills with any of this group's cosmetics.
 */
private fun wornGroupSlots(item: CosmeticUiItem): List<BodySlot> {
    // The equipped id is included in case it is not among memberIds.
    val groupIds = item.memberIds + listOfNotNull(item.equippedCosmeticId)
    // Returns every locker slot whose equipped id belongs to the group, in the map's iteration
    // order.
    return CosmeticCatalog.localEquipped().equipped
        .filter { it.value in groupIds }
        .keys.toList()
}

fun equip(item: CosmeticUiItem, variantId: Int, onComplete: (String) -> Unit) {
    // Unowned items fail right away with a message and no request, and the callback runs on the
    // caller's thread.
    if (!item.owned) return onComplete("${item.name} is not in your locker.")
    PolyPlusClient.SCOPE.launch {
        // Only one equip or unequip request runs at a time.
        val result = equipLock.withLock {
            val variant = item.variant(variantId)
            when {
                // Emotes have their own equip call.
                item.type == CosmeticType.Emote -> CosmeticService.equipEmote(variantId)
                // A sided variant equips its pieces, given the slots the group already fills.
                variant != null && variant.sided -> CosmeticService.equipPieces(
                    variant.pieces,
                    wornGroupSlots(item),
                )
                else -> CosmeticService.equip(variantId)
            }
        }
        // Failure text comes from wardrobeFailure with the attempted action.
        ClientPlatform.runOnMain { onComplete(result.fold({ "Equipped ${item.name}." }) { wardrobeFailure(it, "equip ${item.name}") }) }
    }
}

fun unequip(item: CosmeticUiItem, variantId: Int? = null, onComplete: (String) -> Unit) {
    PolyPlusClient.SCOPE.launch {
        // Shares equipLock with equip so an unequip cannot interleave with an equip.
        val result = equipLock.withLock {
            val variant = item.variant(variantId)
            // A null variantId or unknown variant leaves side null and falls through to clearing
            // the whole group.
            val side = variant?.side
            when {
                item.type == CosmeticType.Emote -> CosmeticService.clearEmote()
                // A worn sided variant clears only its own slot.
                side != null && wornGroupSlots(item).contains(side) ->
                    CosmeticService.clearSlot(side)
                else -> {
                    // Group ids are re-read from the catalog rather than taken from memberIds; a
                    // missing group leaves only the equipped id.
                    val groupIds = CosmeticCatalog.cosmeticGroupViews()
                        .firstOrNull { it.groupId == item.groupId }
                        ?.variants?.mapTo(HashSet()) { it.id }
                        .orEmpty() + listOfNotNull(item.equippedCosmeticId)
                    // Clears every slot currently holding any id of the group; an empty list is
                    // passed through as is.
                    CosmeticService.clearSlots(
                        CosmeticCatalog.localEquipped().equipped
                            .filter { it.value in groupIds }
                            .keys.toList()
                    )
                }
            }
        }
        // Reported on the main thread like every other callback here.
        ClientPlatform.runOnMain { onComplete(result.fold({ "Unequipped ${item.name}." }) { wardrobeFailure(it, "unequip ${item.name}") }) }
    }
}
