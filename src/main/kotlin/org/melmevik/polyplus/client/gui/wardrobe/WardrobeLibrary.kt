/*
 * Builds the wardrobe's Compose pieces: outfit thumbnails and previews, pixel-drawn skin
 * thumbnails, an outfit switcher row and the add-skin panel. Outfit and skin previews all go
 * through outfitPreviewSource, which turns a saved slot-to-id map plus an optional Mojang cape and
 * skin into a PlayerPreviewSource. The composables read cache and library versions at the top and
 * use them as remember keys, so previews rebuild as textures load in the background, while
 * LaunchedEffects request any equipped asset not yet cached. The add-skin panel keeps its form in
 * remembered MutableStates that it passes to plain helper functions. Submitting validates the
 * form, takes a skin-change guard, does the work on PolyPlusClient.SCOPE and writes results back
 * through ClientPlatform.runOnMain.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.minecraft.class_2960
import org.melmevik.oneconfig.api.ui.v1.api.TinyFdApi
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.PetDefinition
import org.melmevik.polyplus.client.cosmetics.outfits.LibraryState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitException
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.gui.preview.PreviewTint
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Longest Minecraft username in characters; the username field's maxLength uses the same value,
 * 16.
 */
private const val MAX_USERNAME_LENGTH = 16

/**
 * Longest image URL in characters; the URL field's maxLength uses the same value, 512.
 */
private const val MAX_URL_LENGTH = 512

/**
 * Share of the available size the skin figure fills, the same 0.85 factor drawSkinFront applies
 * before rounding to whole pixels.
 */
private const val SKIN_FIGURE_FILL = 0.85f

/** Shown when a picked skin file can't be used. */
private const val UNREADABLE_SKIN_FILE = "Couldn't read that file."

/**
 * Longest skin name in characters; nameField caps its input at this same value, 64.
 */
const val MAX_LIBRARY_NAME_LENGTH = 64

/**
 * Display text for each arm model, used by the Arms tab row in the add-skin panel.
 */
val SkinModel.label: String get() = when (this) {
    SkinModel.Classic -> "Classic"
    SkinModel.Slim -> "Slim"
}

/**
 * The gallery card's small player render.
 */
@Composable
fun OutfitThumbnail(outfit: OutfitInfo, modifier: Modifier) {
    // These values are read before the remember calls so they can serve as keys, and the preview
    // source rebuilds when assets, capes or skins change.
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val equipped = outfit.equipped
    // Fetch every equipped part that isn't loaded yet.
    LaunchedEffect(equipped) {
        // Reruns only when the equipped map changes, so a recomposition does not repeat the
        // requests; assets already cached are skipped through isOutfitAssetLoaded.
        outfit.equipped.forEach { (slot, id) ->
            if (!isOutfitAssetLoaded(slot, id)) {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
            }
        }
    }

    val skins = SkinLibrary.skins
    val skinVersion = SkinLibrary.textureVersion

    // Each piece is keyed on the inputs it reads, so a cape or skin that arrives later replaces a
    // null result from an earlier pass.
    val mojangCape = remember(outfit.mojangCapeId, mojangState, textureVersion) { outfitMojangCape(outfit) }
    val skin = remember(outfit.skinId, skins, skinVersion) { outfitSkin(outfit) }
    // Uses the outfit's particle colour as the preview tint; changing only the colour rebuilds the
    // source.
    val source = remember(equipped, installs, mojangCape, skin, outfit.particleColor) {
        outfitPreviewSource(outfit.equipped, mojangCape, skin, tint = PreviewTint(outfit.particleColor))
    }
    // Counts the equipped entries that are now cached; e.g. three equipped parts with two loaded
    // gives 2, and the count goes into the key string below.
    val loaded = outfit.equipped.count { (slot, id) -> isOutfitAssetLoaded(slot, id) }
    // The key string joins the outfit id, updatedAt, the loaded count, whether a Mojang cape
    // resolved, the skin texture and the particle colour. Any change in these, such as one more
    // asset arriving, gives a new key.
    PlayerPreview(
        modifier,
        source,
        false,
        false,
        0.42f,
        0.52f,
        202.9f,
        "outfit-${outfit.id}-${outfit.updatedAt}-$loaded-${mojangCape != null}-${skin?.texture}-${outfit.particleColor}",
        BodySlot.Aura in outfit.equipped || outfit.equipped[BodySlot.Cape]?.let { CosmeticAssetCache.isCapeAnimated(it) } == true,
    )
}

/** Whether the asset for this slot and id has arrived in the cache. */
private fun isOutfitAssetLoaded(slot: BodySlot, id: Int) = when (slot) {
    // A pet counts as loaded when it has attachment data or a pet definition, matching the two
    // lookups outfitPreviewSource tries for the Pet slot.
    BodySlot.Cape -> CosmeticAssetCache.isCapeLoaded(id)
    BodySlot.Pet -> CosmeticAssetCache.getAttachedCosmetic(id) != null || CosmeticAssetCache.getPetDefinition(id) != null
    else -> CosmeticAssetCache.getAttachedCosmetic(id) != null
}

/**
 * The player preview for a selected outfit, or null when there is none.
 */
@Composable
fun rememberOutfitPreview(outfit: OutfitInfo?): SelectionPreview? {
    // Read up front and used as remember keys, as in OutfitThumbnail, so the source follows asset,
    // cape and skin loads.
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val skins = SkinLibrary.skins
    val skinVersion = SkinLibrary.textureVersion
    val equipped = outfit?.equipped
    // With a null outfit the key is null and the loop runs over an empty map, so nothing is
    // fetched.
    LaunchedEffect(equipped) {
        (outfit?.equipped ?: emptyMap()).forEach { (slot, id) ->
            if (!isOutfitAssetLoaded(slot, id)) {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
            }
        }
    }

    // Keyed on the whole outfit, so any field change rebuilds the source, not only a change to the
    // equipped map.
    val source = remember(outfit, installs, textureVersion, mojangState, skins, skinVersion) {
        outfit?.let { outfitPreviewSource(it.equipped, outfitMojangCape(it), outfitSkin(it), tint = PreviewTint(it.particleColor)) }
    }
    // A null outfit always gives null here, because the remembered source is built only through
    // outfit?.let.
    if (outfit == null || source == null) return null
    // The second argument is whether the outfit has something in the Hat slot.
    return SelectionPreview(source, BodySlot.Hat in outfit.equipped)
}

/**
 * Previews a library skin on the player's current look, meaning the local equipped cosmetics and
 * the local Mojang cape texture, rather than on a saved outfit. The source is built even when skin
 * is null, but the result is then null.
 */
@Composable
fun rememberSkinPreview(skin: PlayerSkinInfo?): SelectionPreview? {
    // Keys the outfit source on the asset-bundle and cape versions, and the skin preview on
    // the skin texture version, so both rebuild once their textures have loaded.
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val skinVersion = SkinLibrary.textureVersion
    // Takes the equipped map from CosmeticCatalog's local state, so the preview shows the
    // candidate skin with whatever is worn now.
    val outfitEquipped = CosmeticCatalog.localEquipped().equipped
    // Null when the library has no texture for this skin yet; the outfit source then gets a null
    // skin until skinVersion changes and this reruns.
    val previewedSkin = remember(skin, skinVersion) { skin?.let { previewSkin(it) } }
    val source = remember(outfitEquipped, installs, textureVersion, mojangState, previewedSkin) {
        outfitPreviewSource(outfitEquipped, MojangCapeService.localCapeTexture(), skin = previewedSkin)
    }
    return if (skin == null) null else SelectionPreview(source, BodySlot.Hat in outfitEquipped)
}

/**
 * Gives null in each case where no texture can be produced: the outfit has no Mojang cape id, the
 * cape service isn't Loaded, its cape list is null, or no cape in it has that id.
 */
private fun outfitMojangCape(outfit: OutfitInfo): class_2960? {
    val id = outfit.mojangCapeId ?: return null
    val state = MojangCapeService.state
    if (state !is MojangCapeState.Loaded) return null
    return state.capes?.firstOrNull { it.id == id }?.let(MojangCapeService::texture)
}

/** The [PlayerSkinInfo] a saved outfit used, mapped to a previewable texture, if it's still
 * in the library. */
private fun outfitSkin(outfit: OutfitInfo): PreviewSkin? {
    val id = outfit.skinId ?: return null
    // A skin deleted from the library since the outfit was saved falls through to null here.
    val info = SkinLibrary.skins.firstOrNull { it.id == id } ?: return null
    return previewSkin(info)
}

/** Resolve a library entry's texture along with its model, or null if there's no texture. */
private fun previewSkin(skin: PlayerSkinInfo): PreviewSkin? {
    // Looks the texture up by hash and URL; the slim flag is true only for SkinModel.Slim.
    val texture = SkinLibrary.texture(skin.hash, skin.url) ?: return null
    return PreviewSkin(texture, skin.model == SkinModel.Slim)
}

/**
 * Build the [PlayerPreviewSource] to render a saved [equipped] map: attached cosmetics go on a
 * fresh [CosmeticEquipment], a pet without attachment data is carried separately, and the
 * [mojangCape] fallback is only used when no cape is equipped.
 */
fun outfitPreviewSource(
    equipped: Map<BodySlot, Int>,
    mojangCape: class_2960?,
    skin: PreviewSkin? = null,
    tint: PreviewTint? = null,
): PlayerPreviewSource {
    // A new CosmeticEquipment is made on each call, so the preview never shares equipment state
    // with another source.
    val equipment = CosmeticEquipment()
    var pet: PetDefinition? = null
    for ((slot, textureId) in equipped) {
        // The cape is handed to the Override as its own id below, so it is kept off the equipment.
        if (slot == BodySlot.Cape) continue
        val attached = CosmeticAssetCache.getAttachedCosmetic(textureId)
        // Attachment data wins for every slot; the pet definition is looked up only for a Pet
        // entry that has none, so a pet with attachment data is equipped like any other part.
        if (attached != null) equipment.equip(attached)
        else if (slot == BodySlot.Pet) pet = CosmeticAssetCache.getPetDefinition(textureId)
    }
    val cape = equipped[BodySlot.Cape]
    // Arguments in order: equipment, the loose pet definition, the equipped cape id, the Mojang
    // cape fallback, the skin and the tint.
    return PlayerPreviewSource.Override(
        equipment, pet,
        cape,
        if (cape == null) mojangCape else null,
        skin,
        tint,
    )
}

/**
 * Draws the front of [skin] (head, body, arms and legs) from its [SkinLibrary] bitmap, or
 * just an empty [Box] with [modifier] while the bitmap isn't available.
 */
@Composable
fun SkinThumbnail(skin: PlayerSkinInfo, modifier: Modifier) {
    // Reading bitmapVersion keys the remember below, so a bitmap that decodes after the first draw
    // replaces the null result and the empty Box.
    val bitmapVersion = SkinLibrary.bitmapVersion
    val bitmap = remember(skin.hash, bitmapVersion) { SkinLibrary.bitmap(skin) }
    val slim = skin.model == SkinModel.Slim
    if (bitmap == null) {
        Box(modifier)
    } else Canvas(modifier) { drawSkinFront(bitmap, slim) }
}

/**
 * Composite the player's front from the skin atlas, centred in the draw area at a whole-pixel
 * scale, with the second layers over the base parts. Legacy 64x32 skins have no left-limb
 * cells and no second layers apart from the hat.
 */
private fun DrawScope.drawSkinFront(skin: ImageBitmap, slim: Boolean) {
    // A 64x32 atlas is treated as legacy; any height of 32 or less takes this path.
    val legacy = skin.height <= 32
    val unitX = size.width / 16f
    // Fits a 16x32 figure into the area. E.g. for 100x200: unitX 6.25, height/32 is 6.25, times
    // 0.85 gives 5.3125, floored to 5 pixels per skin pixel, with origin (10, 20).
    val unitY = min(unitX, size.height / 32f) * 0.85f
    // Flooring keeps each skin pixel a whole number of screen pixels; the minimum of 1 keeps tiny
    // areas from drawing at zero size.
    val unit = floor(unitY).toInt().coerceAtLeast(1) // whole pixels
    val originX = ((size.width - 16 * unit) / 2f).roundToInt()
    val originY = ((size.height - 32 * unit) / 2f).roundToInt()
    // Slim arms are 3 skin pixels wide, classic arms 4; the right arm starts at 4 - arm so it
    // always touches the body at cell 4.
    val arm = if (slim) 3 else 4

    // Draws the atlas cell (u, v, w, h) at cell position (x, y), optionally flipped horizontally.
    fun part(u: Int, v: Int, w: Int, h: Int, x: Int, y: Int, mirror: Boolean = false) {
        // Cell coordinates are in skin pixels, so every destination edge is a multiple of unit
        // offset from the origin.
        val dstOffset = IntOffset(originX + x * unit, originY + y * unit)
        val dstSize = IntSize(w * unit, h * unit)
        if (mirror) {
            // Mirroring scales x by -1 around the centre of the destination rectangle, so the
            // flipped image lands in the same rectangle.
            val pivot = Offset(dstOffset.x + dstSize.width / 2f, dstOffset.y + dstSize.height / 2f)
            scale(-1f, 1f, pivot) {
                // FilterQuality.None keeps the skin pixels sharp instead of blurring them when
                // they are scaled up.
                drawImage(skin, IntOffset(u, v), IntSize(w, h), dstOffset, dstSize, filterQuality = FilterQuality.None)
            }
        } else {
            drawImage(skin, IntOffset(u, v), IntSize(w, h), dstOffset, dstSize, filterQuality = FilterQuality.None)
        }
    }

    // Base layers are drawn first; the second layers that follow must come after them to cover
    // them.
    part(8, 8, 8, 8, 4, 0) // head
    part(20, 20, 8, 12, 4, 8) // body
    // Right limb, then the left one; the legacy layout has no left-limb cells, so it mirrors
    // the right one in its place.
    part(44, 20, arm, 12, 4 - arm, 8) // front right arm
    // The left arm goes at cell 12, just right of the 8-wide body, in both layouts.
    if (legacy) part(44, 20, arm, 12, 12, 8, mirror = true)
    else part(36, 52, arm, 12, 12, 8)
    part(4, 20, 4, 12, 4, 20) // front right leg
    if (legacy) part(4, 20, 4, 12, 8, 20, mirror = true)
    else part(20, 52, 4, 12, 8, 20)
    // On the modern layout each limb and the body has its own overlay cell in the lower half of
    // the atlas.
    if (!legacy) {
        // Second layers, only present on modern skins.
        part(20, 36, 8, 12, 4, 8) // body overlay
        part(44, 36, arm, 12, 4 - arm, 8) // right arm overlay
        part(52, 52, arm, 12, 12, 8)
        part(4, 36, 4, 12, 4, 20) // right leg overlay
        part(4, 52, 4, 12, 8, 20)
    }
    // Head overlay last, so the hat sits on top of everything.
    part(40, 8, 8, 8, 4, 0) // head overlay
}

/**
 * A single row with previous and next arrows, the active outfit's name and a button that saves the
 * current look as a new outfit. The arrows wear the outfit next to the active one in the listed
 * order.
 */
@Composable
fun OutfitSwitcher(onStatus: (String) -> Unit) {
    // Keyed on Unit, so the refresh check runs once each time the switcher enters the composition.
    LaunchedEffect(Unit) { OutfitLibrary.refreshIfNeeded() }
    val state = OutfitLibrary.state
    val theme = OneConfigTheme.current
    // Cycling follows this favoritesFirst order, so the arrows step through favourites before the
    // rest.
    val outfits = OutfitLibrary.outfits.favoritesFirst()
    val activeId = OutfitLibrary.activeOutfitId
    val busy = OutfitLibrary.busy
    val loaded = state == LibraryState.Loaded
    val active = outfits.firstOrNull { it.id == activeId }
    // Needs a non-empty loaded list and no pending work. With exactly one outfit that is already
    // active, cycling would land on the same outfit, so the arrows are disabled; if that one
    // outfit isn't active, they stay enabled.
    val canCycle = !busy && loaded && outfits.isNotEmpty() && (active == null || outfits.size > 1)
    // Checked in order: an Unavailable reason beats the active name, and the loading text only
    // shows when no active outfit was found.
    val label = when {
        state is LibraryState.Unavailable -> state.reason
        active != null -> active.name
        !loaded -> "Loading outfits..."
        outfits.isEmpty() -> "No saved outfits"
        else -> "No outfit selected"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A direction of -1 steps back; from the first outfit it wraps to the last.
        IconButton(
            icon = "left-arrow",
            contentDescription = "Previous outfit",
            onClick = { cycle(outfits, onStatus, activeId, direction = -1) },
            enabled = canCycle,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(8.dp))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The active outfit's name uses the primary text colour; the status texts use the
            // secondary colour.
            CardLabel(
                text = label,
                color = if (active != null) theme.textColor else theme.textColorSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        IconButton(
            icon = "right-arrow",
            contentDescription = "Next outfit",
            onClick = { cycle(outfits, onStatus, activeId, direction = 1) },
            enabled = canCycle,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
        // Enabled only when the library is loaded and idle, the same conditions the arrows need
        // apart from the list size.
        IconButton(
            icon = "plus",
            contentDescription = "New outfit from current look",
            onClick = { createOutfitFromCurrent(onStatus) },
            enabled = !busy && loaded,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
    }
}

/**
 * Panel for adding a skin: a header with a close button, a source tab row,
 * the input fields for the chosen source, a status message and the submit button.
 */
@Composable
fun AddSkinPanel(
    onClose: () -> Unit,
    onStatus: (String) -> Unit,
    modifier: Modifier,
    framed: Boolean = true,
) {
    val t = OneConfigTheme.current
    val sources = SkinSource.entries
    // All form state lives in remember, so it survives recomposition but starts fresh each time
    // the panel is shown again.
    val source = remember { mutableStateOf(SkinSource.Username) }
    val username = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val file = remember { mutableStateOf<Path?>(null) }
    val name = remember { mutableStateOf("") }
    val model = remember { mutableStateOf(SkinModel.Classic) }
    val picking = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Cleared on dispose, so a background add that finishes after the panel has gone does not call
    // onClose; an AtomicBoolean because the value is read from a callback.
    val shown = remember { AtomicBoolean(true) }
    DisposableEffect(Unit) {
        shown.set(true)
        onDispose { shown.set(false) }
    }

    // framed adds the card surface and padding; otherwise the caller's modifier is used as it is.
    val panelMod = if (framed) {
        Modifier
            .themedSurface(kind = SurfaceKind.Card, shape = OneConfigTheme.shape(16.dp))
            .padding(16.dp)
    } else {
        Modifier
    }
    Column(
        modifier = modifier.then(panelMod),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Add skin", color = t.textColor, style = t.typography.heading, modifier = Modifier.weight(1f))
            IconButton("close", "Close", onClick = onClose, style = IconButtonStyle.Framed, size = ControlSize.Compact)
        }

        // Switching tabs clears the message, so a validation error from one source does not stay
        // under another.
        TabRow(
            tabs = sources.map { TabItem(it, it.label, it.icon) },
            selected = source.value,
            onSelect = { onSourceChosen(source, message, it) },
            style = TabStyle.Segmented,
        )

        when (source.value) {
            SkinSource.Username -> FieldGroup("Minecraft username") {
                addSkinPanelUsernameField(onStatus, shown, onClose, t, username, working, source, url, file, name, model, message)
            }
            SkinSource.Url -> FieldGroup("Image URL") {
                addSkinPanelUrlField(onStatus, shown, onClose, t, url, working, source, username, file, name, model, message)
            }
            SkinSource.File -> FieldGroup("Skin file") {
                skinFileRow(t, picking, file, message)
            }
        }

        // Name and arm model are asked for only for URL and file adds; a username add passes just
        // the username to SkinLibrary.
        if (source.value != SkinSource.Username) {
            FieldGroup("Name") { nameField(name) }
            FieldGroup("Arms") { skinTabs(model) }
        }

        // Holds validation errors, progress text or a failure message; it is cleared on success.
        message.value?.let { Text(it, color = t.textColorSecondary, style = OneConfigTheme.current.typography.small) }
        // Disabled while an add is running; addSkinPanelSubmit also checks working, so a submit by
        // pressing enter is blocked too.
        TextButton(
            text = if (working.value) "Adding..." else "Add skin",
            icon = "plus",
            style = ControlStyle.Primary,
            enabled = !working.value,
            onClick = { addSkinPanelSubmit(working, source, username, url, file, name, model, message, onStatus, shown, onClose) },
        )
    }
}

/** Input medium for [AddSkinPanel]. */
private enum class SkinSource(val label: String, val icon: String) {
    /**
     * The order of these entries is the order of the tabs, and Username is the panel's first
     * selection.
     */
    Username("Username", UiIcons.PERSON),
    Url("URL", UiIcons.LINK),
    File("File", UiIcons.GRID),
}

/** A titled field with consistent spacing for the add-skin options. */
@Composable
private fun FieldGroup(label: String, content: @Composable () -> Unit) {
    val t = OneConfigTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = t.textColorSecondary, style = t.typography.label)
        content()
    }
}

// Lays out a muted label above a block of content.
@Composable
private fun FieldGroup_5(label: String, content: @Composable () -> Unit) {
    // Same layout as FieldGroup with 6 dp spacing and the muted small style for its label.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
        content()
    }
}

// Reads a skin file off the main thread, rejecting files larger than 64 KB.
private suspend fun readSkinFile(path: Path): Result<ByteArray> = withContext(Dispatchers.IO) {
    // A file that can't be sized, for example one that no longer exists, gets the same message as
    // a read failure.
    val size = runCatching { Files.size(path) }.getOrElse {
        return@withContext Result.failure(OutfitException("Couldn't read that file."))
    }
    // The limit is 65536 bytes: a file of exactly 65536 bytes passes, 65537 is rejected before any
    // bytes are read.
    if (size > 65536L) {
        return@withContext Result.failure(OutfitException("That skin file is too large. Skins can be at most 64 KB."))
    }
    // Any exception from the read is replaced with an OutfitException, so callers get a
    // user-facing message from the failure.
    runCatching { Files.readAllBytes(path) }.recoverCatching {
        throw OutfitException("Couldn't read that file.")
    }
}

/**
 * Opens the platform file dialog filtered to *.png; addSkinPanelChooseFile calls it on
 * Dispatchers.IO and treats a null result as no choice made.
 */
internal fun pickSkinFile(): Path? = TinyFdApi.getInstance().openFileSelector(
    "Choose a skin",
    null,
    arrayOf("*.png"),
    "PNG images",
)

/**
 * Draws one atlas cell (sx, sy, sw, sh) at cell position (tx, ty) from an explicit origin, scaled
 * by unit; it does the same work as part() inside drawSkinFront.
 */
private fun DrawScope.drawSkinFrontPart(
    origin: IntOffset,
    unit: Int,
    skin: ImageBitmap,
    sx: Int,
    sy: Int,
    sw: Int,
    sh: Int,
    tx: Int,
    ty: Int,
    mirror: Boolean = false,
) {
    val dstOffset = IntOffset(origin.x + tx * unit, origin.y + ty * unit)
    val dstSize = IntSize(sw * unit, sh * unit)
    if (mirror) {
        // flip horizontally about the center of the destination rectangle, then draw the part into it
        withTransform(
            {
                scale(
                    scaleX = -1f,
                    scaleY = 1f,
                    pivot = Offset(
                        x = dstOffset.x + dstSize.width / 2f,
                        y = dstOffset.y + dstSize.height / 2f,
                    ),
                )
            }
        ) {
            drawImage(
                image = skin,
                srcOffset = IntOffset(sx, sy),
                srcSize = IntSize(sw, sh),
                dstOffset = dstOffset,
                dstSize = dstSize,
                filterQuality = FilterQuality.None,
            )
        }
    } else {
        drawImage(
            image = skin,
            srcOffset = IntOffset(sx, sy),
            srcSize = IntSize(sw, sh),
            dstOffset = dstOffset,
            dstSize = dstSize,
            filterQuality = FilterQuality.None,
        )
    }
}

/** Wears the outfit [direction] places from the active one, wrapping around; starts at either end when none is active. */
private fun cycle(outfits: List<OutfitInfo>, onStatus: (String) -> Unit, currentId: Int?, direction: Int) {
    // The list must not be empty, since first() and last() are used; OutfitSwitcher's canCycle
    // checks this before the arrows can be pressed.
    val current = outfits.indexOfFirst { it.id == currentId }
    val target = when {
        current < 0 -> if (direction > 0) outfits.first() else outfits.last()
        else -> outfits[Math.floorMod(current + direction, outfits.size)]
    }
    wearOutfit(target, onStatus)
}

/**
 * Opens the file dialog without blocking the UI and stores the chosen path in the panel's state.
 */
private fun addSkinPanelChooseFile(
    selectingFile: MutableState<Boolean>,
    selectedFile: MutableState<Path?>,
    error: MutableState<String?>,
) {
    // Returns while a dialog is already open, so repeated clicks can't stack several dialogs.
    if (selectingFile.value) return

    selectingFile.value = true

    PolyPlusClient.SCOPE.launch {
        val file = withContext(Dispatchers.IO) { pickSkinFile() }
        // State is written back on the main thread; picking is reset whether or not a file was
        // chosen.
        ClientPlatform.runOnMain {
            selectingFile.value = false
            // A cancelled dialog leaves the earlier file and message as they were; a new file
            // clears any old error.
            if (file != null) {
                selectedFile.value = file
                error.value = null
            }
        }
    }
}

private fun addSkinPanelSubmit(
    working: MutableState<Boolean>,
    source: MutableState<SkinSource>,
    username: MutableState<String>,
    url: MutableState<String>,
    file: MutableState<Path?>,
    name: MutableState<String>,
    model: MutableState<SkinModel>,
    message: MutableState<String?>,
    onStatus: (String) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
) {
    // Blocks a second submit while one is running, whether it comes from the button or from
    // pressing enter.
    if (isWorking(working)) return
    val chosenSource = getSource(source)
    val user = getUsername(username).trim()
    val link = getUrl(url).trim()
    val chosenFile = getFile(file)
    // A blank name turns into null, so SkinLibrary gets no name rather than an empty one.
    val chosenName = getName(name).trim().ifEmpty { null }
    val chosenModel = getModel(model)
    // Checks only the input of the selected source; e.g. a filled URL with the Username tab
    // selected and an empty username still gives the username error.
    val validation = when (chosenSource) {
        SkinSource.Username -> "Enter a Minecraft username.".takeIf { user.isEmpty() }
        SkinSource.Url -> "Enter the link to a skin image.".takeIf { link.isEmpty() }
        SkinSource.File -> "Choose a PNG file first.".takeIf { chosenFile == null }
    }
    if (validation != null) {
        setMessage(message, validation)
        return
    }

    // Takes the shared skin-change guard; endSkinChange in the finally below releases it once the
    // add returns.
    if (!beginSkinChange()) {
        setMessage(message, "Another skin change is still running.")
        return
    }
    setWorking(working, true)
    setMessage(message, "Adding skin...")

    PolyPlusClient.SCOPE.launch {
        // The finally releases the guard before the result goes to the main thread, so a new
        // change can start once the message updates.
        val result = try {
            when (chosenSource) {
                SkinSource.Username -> SkinLibrary.addFromUsername(user)
                SkinSource.Url -> SkinLibrary.addFromUrl(link, chosenName, chosenModel)
                SkinSource.File -> {
                    // A missing file turns into the same read failure message as an unreadable
                    // one.
                    val bytes = chosenFile?.let { readSkinFile(it) }
                        ?: Result.failure(OutfitException("Couldn't read that file."))
                    // Only a successful read reaches SkinLibrary; a read failure is passed on as
                    // the result.
                    bytes.fold(
                        onSuccess = { SkinLibrary.addFromBytes(it, chosenName, chosenModel) },
                        onFailure = { Result.failure(it) },
                    )
                }
            }
        } finally {
            endSkinChange()
        }
        // Every UI state write happens in this main-thread block, after the background work is
        // done.
        ClientPlatform.runOnMain {
            setWorking(working, false)
            result.onSuccess { skin ->
                setMessage(message, null)
                onStatus("Added ${skin.name} to your skins.")
                if (shown.get()) onClose()  // close after a successful add (not if closed meanwhile)
            }.onFailure { error ->
                setMessage(message, SkinLibrary.failureMessage(error))
            }
        }
    }
}

/**
 * Wraps drawSkinFront so it can be called with an explicit DrawScope.
 */
private fun skinThumbnailCanvas(bitmap: ImageBitmap, slim: Boolean, drawScope: DrawScope) =
    drawScope.drawSkinFront(bitmap, slim)

// Marks the panel as no longer shown once it leaves the composition.
private fun DisposableEffectScope.onSkinPanelDispose(shown: AtomicBoolean): DisposableEffectResult =
    onDispose { shown.set(false) }

/**
 * Changing the source clears the message, so feedback always belongs to the current tab.
 */
private fun onSourceChosen(source: MutableState<SkinSource>, message: MutableState<String?>, chosen: SkinSource) {
    setSource(source, chosen); setMessage(message, null)
}

private fun onUsernameChanged(username: MutableState<String>, value: String) = setUsername(username, value)

// The add-skin panel's state, read and written through these.
private fun isWorking(working: MutableState<Boolean>) = working.value
private fun setWorking(working: MutableState<Boolean>, value: Boolean) { working.value = value }
private fun getSource(source: MutableState<SkinSource>) = source.value
private fun setSource(source: MutableState<SkinSource>, value: SkinSource) { source.value = value }
private fun getUsername(username: MutableState<String>) = username.value
private fun setUsername(username: MutableState<String>, value: String) { username.value = value }
private fun getUrl(url: MutableState<String>) = url.value
private fun getFile(file: MutableState<Path?>) = file.value
private fun getName(name: MutableState<String>) = name.value
private fun getModel(model: MutableState<SkinModel>) = model.value
private fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
private fun addSkinPanelUsername(username: MutableState<String>) = username.value
private fun addSkinPanelUrl(url: MutableState<String>) = url.value
private fun addSkinPanelSetUrl(url: MutableState<String>, value: String) { url.value = value }

/** Username field of the add-skin panel; pressing enter submits the panel. */
@Composable
private fun addSkinPanelUsernameField(
    onStatus: (String) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
    theme: OneConfigUITheme,
    usernameState: MutableState<String>,
    workingState: MutableState<Boolean>,
    sourceState: MutableState<SkinSource>,
    urlState: MutableState<String>,
    fileState: MutableState<Path?>,
    nameState: MutableState<String>,
    modelState: MutableState<SkinModel>,
    messageState: MutableState<String?>,
) {
    // The change callback is remembered without keys; it still works because the panel passes the
    // same remembered MutableState on each recomposition.
    TextField(
        addSkinPanelUsername(usernameState),
        remember { { it: String -> onUsernameChanged(usernameState, it) } },
        Modifier.fillMaxWidth(),
        placeholder = "Username",
        size = ControlSize.Compact,
        label = "Minecraft username",
        maxLength = 16,
        onSubmit = remember(onStatus, shown, onClose) {
            {
                addSkinPanelSubmit(
                    workingState, sourceState, usernameState, urlState, fileState, nameState, modelState,
                    messageState, onStatus, shown, onClose,
                )
            }
        },
    )
    Text(
        "Saves this player's current skin to your library without changing yours.",
        color = theme.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}

private fun addSkinPanelUrlChanged(urlState: MutableState<String>, it: String) {
    addSkinPanelSetUrl(urlState, it)
}

/** Image URL field of the add-skin panel; pressing enter submits the panel. */
@Composable
private fun addSkinPanelUrlField(
    onStatus: (String) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
    theme: OneConfigUITheme,
    urlState: MutableState<String>,
    workingState: MutableState<Boolean>,
    sourceState: MutableState<SkinSource>,
    usernameState: MutableState<String>,
    fileState: MutableState<Path?>,
    nameState: MutableState<String>,
    modelState: MutableState<SkinModel>,
    messageState: MutableState<String?>,
) {
    // Set up like the username field; pressing enter runs the same submit with the URL source.
    TextField(
        addSkinPanelUrl(urlState),
        remember { { it: String -> addSkinPanelUrlChanged(urlState, it) } },
        Modifier.fillMaxWidth(),
        placeholder = "https://",
        size = ControlSize.Compact,
        label = "Image URL",
        maxLength = 512,
        onSubmit = remember(onStatus, shown, onClose) {
            {
                addSkinPanelSubmit(
                    workingState, sourceState, usernameState, urlState, fileState, nameState, modelState,
                    messageState, onStatus, shown, onClose,
                )
            }
        },
    )
    // Matches the 64x64 and 64x32 layouts that drawSkinFront can draw.
    Text(
        "Link to a 64\u00d764 or 64\u00d732 PNG skin. Adding it also puts it on.",
        color = theme.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}

// File picker button with the chosen file's name beside it, followed by a hint about valid skins.
@Composable
private fun skinFileRow(
    theme: OneConfigUITheme,
    picking: MutableState<Boolean>,
    file: MutableState<Path?>,
    message: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label shows Choosing... while the dialog is open; addSkinPanelChooseFile ignores
        // clicks until it closes.
        TextButton(
            text = if (picking.value) "Choosing..." else "Choose file",
            icon = "folder",
            onClick = { addSkinPanelChooseFile(picking, file, message) },
        )
        // Only the file name is shown, not the full path; the secondary colour marks that nothing
        // is chosen.
        CardLabel(
            text = file.value?.fileName?.toString() ?: "No file chosen",
            color = if (file.value != null) theme.textColor else theme.textColorSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
    }
    Text(
        "A 64×64 or 64×32 PNG skin. Adding it also puts it on.",
        color = theme.textColorSecondary,
        textStyle = OneConfigTheme.current.typography.small,
    )
}

@Composable
private fun nameField(name: MutableState<String>) {
    // Optional; a blank value is sent as no name when the panel is submitted.
    TextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Optional",
        title = "Name",
        maxLength = 64,
        size = ControlSize.Compact,
    )
}

@Composable
private fun skinTabs(model: MutableState<SkinModel>) {
    // One tab for each SkinModel entry, labelled through the label extension; the choice is sent
    // with URL and file adds.
    TabRow(
        tabs = SkinModel.entries.map { skinModel ->
            TabItem(value = skinModel, label = skinModel.label)
        },
        value = model.value,
        onValueChange = { model.value = it },
        style = TabStyle.Segmented,
    )
}

