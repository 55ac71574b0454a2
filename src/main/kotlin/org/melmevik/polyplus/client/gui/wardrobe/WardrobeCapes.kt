/*
 * Builds the flat list of entries for the wardrobe's capes tab: a summary entry, then, for each
 * provider in the order CapeOrder.available() returns, a group header followed by either that
 * provider's capes or a single explanatory note. Each group's equipped flag comes from that
 * provider's own state. The matches predicate filters capes by name for search. Cosmetica capes
 * are added by addCosmeticaCapes, which requests a refresh and then chooses between capes, a
 * failure note, a loading note and two kinds of empty note.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.class_2960
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.GridReorderState
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Switch
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.rememberGridReorderState
import org.melmevik.design.ui.components.reorderAutoScroll
import org.melmevik.design.ui.components.reorderContainer
import org.melmevik.design.ui.components.reorderOverlay
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.components.withItemMoved
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSources
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.capes.CosmeticaCapeSource
import org.melmevik.polyplus.compat.capes.OtherCapeModsSource
import org.melmevik.polyplus.compat.capes.WynntilsCapes

private const val WINNER_POLL_MS = 500L

private const val MOD_CAPE_POLL_MS = 1_000L

private const val LOBBY_CAPE_COLUMNS = 2

private val CAPE_CARD_MIN_WIDTH = 160.dp

private val CAPE_CARD_GAP = 12.dp

private val ORDER_LIST_MAX_HEIGHT = 320.dp

private const val POLYPLUS_CONSENT = "PolyPlus capes need online services."

const val MOJANG_REJOIN_NOTE = "Others see changes after you rejoin."

private const val WYNNTILS_NOTE = "Wynntils draws this on Wynncraft."

internal fun capeEntries(
    polyPlus: List<WardrobeEntry>,
    polyPlusEmpty: String,
    polyPlusCape: String?,
    mojangState: MojangCapeState,
    matches: (String) -> Boolean,
    online: Boolean,
    otherCape: Boolean,
): List<WardrobeEntry> = buildList {
    add(WardrobeEntry.CapeSummary(polyPlusCape))
    CapeOrder.available().forEach { provider ->
        val equipped =
            when (provider) {
                // PolyPlus counts as equipped whenever a cape id is passed in.
                CapeProvider.POLYPLUS -> polyPlusCape != null
                CapeProvider.MOJANG ->
                    (mojangState as? MojangCapeState.Loaded)?.capes?.any { it.active } == true
                // Cosmetica reads as equipped while signed out, so only a signed-in user with no
                // equipped Cosmetica cape sees the group as unequipped.
                CapeProvider.COSMETICA ->
                    !CosmeticaCapeSource.signedIn() || CosmeticaCapeSource.owned().any { it.equipped }
                CapeProvider.OTHER -> otherCape
                else -> true
            }
        add(WardrobeEntry.CapeGroup(provider, equipped, online))
        when (provider) {
            CapeProvider.POLYPLUS ->
                when {
                    // The offline check comes first, so the consent note replaces PolyPlus capes
                    // even when the polyPlus list is non-empty.
                    !online -> add(WardrobeEntry.Note("polyplus-consent", POLYPLUS_CONSENT))
                    polyPlus.isEmpty() -> add(WardrobeEntry.Note(
                        "polyplus",
                        polyPlusEmpty
                    ))
                    else -> addAll(polyPlus)
                }
            CapeProvider.MOJANG ->
                when (mojangState) {
                    MojangCapeState.Idle,
                    MojangCapeState.Loading ->
                        add(WardrobeEntry.Note("minecraft", "Loading your Minecraft capes..."))
                    is MojangCapeState.Unavailable ->
                        add(WardrobeEntry.Note("minecraft", mojangState.reason))
                    is MojangCapeState.Loaded ->
                        mojangState.capes.filter { matches(it.name) }.map(WardrobeEntry::Mojang).let {
                            // Filtering runs before these checks, but owning nothing is tested on
                            // the unfiltered list. For example, owning 3 capes with none matching
                            // gives the search note, while owning 0 gives the ownership note.
                            when {
                                mojangState.capes.isEmpty() ->
                                    add(WardrobeEntry.Note(
                                        "minecraft",
                                        "You don't own any Minecraft capes."
                                    ))
                                it.isEmpty() ->
                                    add(WardrobeEntry.Note(
                                        "minecraft",
                                        "No Minecraft capes match your search."
                                    ))
                                else -> addAll(it)
                            }
                        }
                }
            CapeProvider.COSMETICA ->
                if (!CosmeticaCapeSource.signedIn()) {
                    // A signed-out user gets one ModCape entry instead of a list of capes or a
                    // note.
                    add(WardrobeEntry.ModCape(provider))
                } else addCosmeticaCapes(this, matches)
            // otherCape decides both this group's equipped flag and whether its ModCape entry
            // appears.
            CapeProvider.OTHER ->
                if (otherCape) add(WardrobeEntry.ModCape(provider))
                else add(WardrobeEntry.Note("other", OTHER_EMPTY))
            else -> add(WardrobeEntry.ModCape(provider))
        }
    }
}

private const val OTHER_EMPTY = "No cape from your other cape mods."

/**
 * Adds the signed-in user's Cosmetica capes that match the search, or a note saying why none
 * are shown.
 */
private fun addCosmeticaCapes(
    entries: MutableList<WardrobeEntry>,
    matches: (String) -> Boolean,
) {
    CosmeticaCapeSource.refreshIfStale()
    val capes = CosmeticaCapeSource.owned()
    val shown = capes.filter { matches(it.name) }
    when {
        // Matching capes are checked before any status, so capes already held are still listed
        // while a reload is failing or in progress.
        shown.isNotEmpty() -> shown.mapTo(entries, WardrobeEntry::SourceCape)
        // A failed load must not read as a loaded empty one.
        CosmeticaCapeSource.failed ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "Couldn't load your Cosmetica capes. Try again later."
                )
            )
        // The loading state is checked before emptiness, so an empty list that is still loading
        // does not claim the user owns no capes.
        !CosmeticaCapeSource.loaded() || CosmeticaCapeSource.loading ->
            entries.add(WardrobeEntry.Note("cosmetica", "Loading your Cosmetica capes..."))
        // This branch separates owning no Cosmetica capes from having capes that the search hides;
        // the else branch covers the second case.
        capes.isEmpty() ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "None of your Cosmetica outfits has a cape yet."
                )
            )
        else ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "No Cosmetica capes match your search."
                )
            )
    }
}

/** Polls which local cape provider is currently showing, re-keyed on the cape order revision. */
@Composable
fun rememberLocalCapeWinner(): CapeProvider? {
    val revision = CapeOrder.revision
    // The first frame already shows the current provider, and a new revision restarts the loop at
    // once instead of waiting up to 500 ms.
    val winner = produceState<CapeProvider?>(initialValue = CapeResolver.localShowing(), revision) {
        while (true) {
            value = CapeResolver.localShowing()
            delay(500)
        }
    }
    return winner.value
}

/** Polls the name of the cape the given mod provider is currently showing. */
@Composable
fun rememberModCapeName(provider: CapeProvider): String {
    // Keyed on provider, so switching providers restarts polling with that provider's name right
    // away.
    val name = produceState(modCapeName(provider), provider) {
        while (true) {
            value = modCapeName(provider)
            delay(1_000)
        }
    }
    return name.value
}

@Composable
fun rememberLocalModCape(provider: CapeProvider): class_2960? {
    // The first value is computed at once so the first frame already shows a cape, and keying on
    // provider restarts the polling loop when the provider changes.
    val texture by produceState<class_2960?>(localModCape(provider), provider) {
        while (true) {
            value = localModCape(provider)
            delay(1_000)
        }
    }
    return texture
}

/**
 * Returns null when the provider has no source or the source reports itself unavailable.
 */
private fun localModCape(provider: CapeProvider): class_2960? = CapeSources.of(provider)?.takeIf { it.available() }
    ?.let {
        // Wynntils has its own local-cape lookup, so no CapeTarget is built for it.
        if (provider == CapeProvider.WYNNTILS) return@let WynntilsCapes.localCape()
        // A source that throws yields null, and only a Texture look gives a texture id.
        runCatching {
            val target = CapeTarget().apply {
                id = ClientPlatform.localPlayerUuid()
                name = ClientPlatform.localPlayerName()
                local = true
            }
            (it.capeFor(target) as? CapeLook.Texture)?.id
        }.getOrNull()
    }

fun capeName(item: CosmeticUiItem, variantId: Int? = item.equippedVariantId): String {
    val variant = item.variant(variantId) ?: item.variants.firstOrNull()
    // A missing or blank variant name falls back to the item name.
    val version = variant?.name?.takeIf { it.isNotBlank() } ?: return item.name
    // The variant name is shown alone when the item is named like its type or is ungrouped with a
    // single variant; otherwise the item name is kept.
    val onlyVersion = item.name.equals(item.type.displayName, ignoreCase = true)
        || !item.grouped && item.variants.size == 1
    return if (onlyVersion) version else item.name
}

fun modCapeName(provider: CapeProvider): String =
    if (provider == CapeProvider.OTHER) OtherCapeModsSource.localLabel() ?: "Cape from another mod"
    else "${provider.displayName} cape"

fun modCapeNote(provider: CapeProvider, texture: class_2960?): String = when {
    provider == CapeProvider.WYNNTILS -> "Wynntils draws this on Wynncraft."
    texture == null -> "No cape found for you."
    else -> "Only changes what you see."
}

fun hostOf(url: String): String = url.substringAfter("://").substringBefore('/')

/** The button that opens where a cape source's cape is changed: its label and icon. */
class CapeEditor(val label: String, val icon: String)

fun capeEditor(provider: CapeProvider): CapeEditor? {
    val source = CapeSources.of(provider) ?: return null
    // A source's editLabel wins over its editUrl.
    source.editLabel?.let { return CapeEditor(it, "settings") }
    source.editUrl?.let { return CapeEditor("Change on ${hostOf(it)}", "external-link") }
    return null
}

fun openCapeEditor(provider: CapeProvider, onStatus: (String) -> Unit) {
    val source = CapeSources.of(provider) ?: return
    PolyPlusClient.SCOPE.launch {
        // A null status means there is nothing to report.
        val status = source.openEditor() ?: return@launch
        ClientPlatform.runOnMain { onStatus(status) }
    }
}

private fun sourceName(provider: CapeProvider): String =
    if (provider == CapeProvider.OTHER) "another cape mod" else provider.displayName

/**
 * Providers without their own case get a generic sentence built from their display name.
 */
private fun whoSees(provider: CapeProvider): String = when (provider) {
    CapeProvider.POLYPLUS -> "Players with PolyPlus see this."
    CapeProvider.MOJANG -> "Everyone sees this."
    CapeProvider.OTHER -> "Players with that cape mod see this."
    CapeProvider.WYNNTILS -> "Players with Wynntils see this on Wynncraft."
    else -> "Players with ${provider.displayName} see this."
}

@Composable
fun ProviderBadge(provider: CapeProvider) {
    Badge(
        text = provider.displayName,
        modifier = Modifier.height(18.dp),
        style = BadgeStyle.Hairline,
        textStyle = TextStyle(fontSize = 10.sp),
        contentPadding = PaddingValues(horizontal = 6.dp)
    )
}

@Composable
fun CapeCardNote(note: String) {
    val t = PolyTheme.current
    // Long notes stop at two lines and end with an ellipsis.
    Text(text = note, color = t.textColorSecondary, style = t.typography.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Card showing which cape is currently visible on the local player, with a button to edit the cape order. */
@Composable
fun CapeSummary(polyPlusCape: String?) {
    val theme = PolyTheme.current
    // Null means no provider is currently showing a cape, and every branch below treats that case
    // separately.
    val winner = rememberLocalCapeWinner()
    val otherName = rememberModCapeName(CapeProvider.OTHER)
    // Remembered so the open or closed sheet survives recomposition, and reset to false when this
    // card leaves composition.
    var ordering by remember { mutableStateOf(false) }

    // POLYPLUS and MOJANG fall back to generic labels when no specific name is available, and any
    // provider not listed goes through modCapeName.
    val name = when (winner) {
        null -> "No cape is showing"
        CapeProvider.POLYPLUS -> polyPlusCape ?: "PolyPlus cape"
        // Name of the active Mojang cape, if the profile capes are loaded.
        CapeProvider.MOJANG -> (MojangCapeService.state as? MojangCapeState.Loaded)
            ?.capes?.firstOrNull { it.active }?.name ?: "Minecraft cape"
        // Uses the name remembered above instead of calling modCapeName.
        CapeProvider.OTHER -> otherName
        else -> modCapeName(winner)
    }

    // With winner MOJANG, polyPlusCape "Foo" and POLYPLUS disabled in the order, the extra
    // sentence is appended; if POLYPLUS is enabled but still loses, only whoSees(winner) is shown.
    val detail = when {
        winner == null -> "Equip a cape below, or check your cape order."
        // The PolyPlus cape is still rendered for PolyPlus users even when another provider wins locally.
        winner != CapeProvider.POLYPLUS && polyPlusCape != null && !CapeOrder.isEnabled(CapeProvider.POLYPLUS) ->
            whoSees(winner) + " Players with PolyPlus still see your PolyPlus cape."
        else -> whoSees(winner)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .themedSurface(
                kind = SurfaceKind.Card,
                shape = PolyTheme.shape(16.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the text column take the leftover width, so the button keeps its natural
        // size at the right.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Showing on you",
                color = theme.textColorSecondary,
                style = theme.typography.caption,
                maxLines = 1,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weighted inside the inner row so a long name is cut with an ellipsis instead of
                // pushing the badge out.
                Text(
                    name,
                    Modifier.weight(1f),
                    color = theme.textColor,
                    style = theme.typography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (winner != null) ProviderBadge(winner)
            }
            Text(
                detail,
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )
        }
        TextButton(
            "Cape order",
            icon = "sort",
            onClick = { ordering = true },
        )
    }
    // Drawn outside the card only while ordering is true, and dismissing it clears the flag.
    if (ordering) CapeOrderSheet(onDismiss = { ordering = false })
}

// Heading row for one cape provider: name, info tip, status badges, editor button and an optional hint.
@Composable
fun CapeProviderHeading(
    provider: CapeProvider,
    hasCape: Boolean,
    online: Boolean,
    onStatus: (String) -> Unit,
) {
    val theme = PolyTheme.current
    val revision = CapeOrder.revision
    val winner = rememberLocalCapeWinner()
    val enabled = CapeOrder.isEnabled(provider)
    val order = remember(revision) { CapeOrder.order() }
    // May be null, and then no editor button is drawn.
    val editor = capeEditor(provider)

    // Branches are checked top to bottom, so a disabled provider always reads "Off in cape order",
    // whatever its sign-in state. For Mojang, any service state other than Ready or Unavailable
    // reads as "Loading".
    val status = when {
        !enabled -> "Off in cape order"
        provider == CapeProvider.POLYPLUS -> if (online) "Signed in" else "Online services off"
        provider == CapeProvider.MOJANG -> when (MojangCapeService.state) {
            is MojangCapeState.Loaded -> "Signed in"
            is MojangCapeState.Unavailable -> "Unavailable"
            else -> "Loading"
        }
        provider == CapeProvider.COSMETICA ->
            if (CosmeticaCapeSource.signedIn()) "Signed in" else "Sign in to Cosmetica"
        else -> "Installed"
    }

    // Explains why this provider's cape isn't the one being shown, if that's the case.
    val hint = when {
        // This must stay above the generic disabled case, or Mojang would get the generic message.
        !enabled && provider == CapeProvider.MOJANG ->
            "Off in your cape order. Players without PolyPlus still see it."
        !enabled -> "Off in your cape order, so you won't see these capes."
        provider == CapeProvider.COSMETICA && !CosmeticaCapeSource.signedIn() ->
            "Cosmetica isn't signed in, so you can only show or hide its cape here."
        // Shown only when another provider wins and sits earlier in the order. For example, with
        // order [MOJANG, POLYPLUS], a POLYPLUS heading with a cape and winner MOJANG gives 0 < 1,
        // so the hint names Mojang. If the winner sat later in the order, no hint would be shown.
        hasCape && winner != null && winner != provider && order.indexOf(winner) < order.indexOf(provider) ->
            "Your cape from ${sourceName(winner)} shows instead because it's higher in your cape order."
        else -> null
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            Modifier.fillMaxWidth().height(28.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(provider.displayName, Modifier, theme.textColor, theme.typography.label)
            // Only the Mojang tip adds the rejoin note.
            InfoTip(
                if (provider == CapeProvider.MOJANG) whoSees(provider) + " Others see changes after you rejoin."
                else whoSees(provider)
            )
            // A disabled provider gets the Warning tone, so the "Off" status stands out.
            Badge(
                status,
                Modifier.height(18.dp),
                if (enabled) BadgeTone.Neutral else BadgeTone.Warning,
                style = TextStyle(fontSize = 10.sp),
                contentPadding = PaddingValues(horizontal = 6.dp)
            )
            // Needs both conditions, so a disabled provider never shows "Showing", even if it
            // equals winner.
            if (enabled && winner == provider) {
                Badge(
                    "Showing",
                    Modifier.height(18.dp),
                    BadgeTone.Accent,
                    style = TextStyle(fontSize = 10.sp),
                    contentPadding = PaddingValues(horizontal = 6.dp)
                )
            }
            // Weighted spacer takes the leftover width, pushing the editor button to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            if (editor != null) {
                TextButton(
                    editor.label,
                    editor.icon,
                    remember(provider, onStatus) { { openCapeEditor(provider, onStatus) } },
                    size = ControlSize.Compact,
                )
            }
        }
        // The second line appears only when one of the hint cases above matched.
        if (hint != null) {
            Text(
                hint,
                color = theme.textColorSecondary,
                style = theme.typography.small
            )
        }
    }
}

@Composable
private fun CapeOrderSheet(onDismiss: () -> Unit) {
    val theme = PolyTheme.current
    val revision = CapeOrder.revision
    val winner = rememberLocalCapeWinner()
    // Every available provider except the PolyPlus cape can be reordered.
    val movable = remember(revision) {
        CapeOrder.available().filter { it != CapeProvider.POLYPLUS }
    }
    // Order while a drag is in progress; written to CapeOrder when the drag ends.
    var dragged by remember { mutableStateOf<List<CapeProvider>?>(null) }
    // The dragged copy is used only while its size matches movable, so a provider list that
    // changes mid-drag replaces it. For example, a dragged list of 3 against a movable list of 4
    // falls back to movable.
    val rows = dragged?.takeIf { it.size == movable.size } ?: movable
    // The move callback reads rows through this state, so each step builds on the order left by
    // the previous step.
    val currentRows by rememberUpdatedState(rows)
    val listState = rememberLazyListState()
    // Moving from 0 to 2 on [A, B, C] removes A and inserts it at 2, giving [B, C, A].
    val reorder = rememberGridReorderState(
        listState,
        { from, to -> dragged = currentRows.toMutableList().apply { add(to, removeAt(from)) } },
        {
            // Clearing dragged after saving makes rows come from movable again, which is rebuilt
            // only when CapeOrder.revision changes.
            dragged?.let(CapeOrder::setOrder)
            dragged = null
        },
        { movable.indices },
        {},
        vertical = true,
        wrapAround = false,
        itemKey = null,
        reverseLayout = false,
    )

    ModalDialog(
        onDismiss,
        width = 420.dp,
        title = {
            Text(text = stringResource(Res.string.wardrobe_order_label))
        },
        actions = {
            TextButton(
                text = stringResource(Res.string.wardrobe_order_close),
                onClick = onDismiss,
            )
        },
        dismissOnClickOutside = false,
    ) {
        Text(
            text = stringResource(Res.string.wardrobe_order_hint),
            style = theme.typography.bodySmall,
            color = theme.textSecondary,
        )
        LazyColumn(modifier = Modifier.reorderContainer(reorder).heightIn(max = ORDER_LIST_MAX_HEIGHT), state = listState) {
            itemsIndexed(rows) { index, cape ->
                CapeOrderRow(
                    provider = cape,
                    enabled = CapeOrder.isEnabled(cape),
                    locked = false,
                    showing = cape == winner,
                )
            }
        }
    }
}

// The cape order row: the lock or grid icon, the cape name, the status labels,
// the showing badge and the switch.
@Composable
private fun CapeOrderRow(
    provider: CapeProvider,
    enabled: Boolean,
    locked: Boolean,
    showing: Boolean,
    modifier: Modifier = Modifier,
    drag: Modifier = Modifier,
) {
    val theme = PolyTheme.current
    val source = CapeSources.of(provider)
    // A null source from CapeSources.of makes the safe call yield null, which does not equal
    // VIEW_ONLY, so unknown providers count as toggleable and get a switch.
    val viewOnly = source?.tier == CapeTier.VIEW_ONLY
    // The drag modifier is chained before sizing and the surface, so drag input is handled over
    // the whole row rather than only on the icon.
    Row(
        modifier = modifier.then(drag).fillMaxWidth().height(48.dp)
            .themedSurface(SurfaceKind.Card, PolyTheme.shape(10.dp), interactive = false)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (locked) "lock" else "dots-grid", null, Modifier.size(14.dp), theme.textColorSecondary)
        // Weight 1f gives the text column all leftover width, which pushes the badge and the
        // switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(provider.displayName, style = theme.typography.body, color = theme.textColor, maxLines = 1)
            if (locked) Text("Always first", style = theme.typography.caption, color = theme.textColorSecondary, maxLines = 1)
            // A provider that is both locked and view-only shows both captions stacked.
            if (viewOnly) Text("Always on", style = theme.typography.caption, color = theme.textColorSecondary, maxLines = 1)
        }
        // "Showing" badge for an enabled cape that is currently shown
        if (showing && enabled) {
            Badge(
                "Showing",
                Modifier.height(18.dp),
                BadgeTone.Accent,
                style = TextStyle(fontSize = 10.sp),
                contentPadding = PaddingValues(horizontal = 6.dp),
            )
        }
        // Remembering the lambda keyed on provider reuses it across recompositions and rebuilds it
        // only for a new provider; view-only rows get no switch, matching their "Always on"
        // caption.
        if (!viewOnly) Switch(checked = enabled, onCheckedChange = remember(provider) { { capeOrderSwitchChanged(provider, it) } })
    }
}

/**
 * The note always goes to InfoTip, so the icon appears even when the note is empty.
 */
@Composable
fun CapeGroupHeading(title: String, note: String, forceToggle: Boolean) {
    val theme = PolyTheme.current
    // The fixed 28dp height and vertical centering keep the 16dp icon level with the label, and
    // the 6dp spacing separates them.
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier, style = theme.typography.label, color = theme.textColor)
        InfoTip(note)
        // Takes the free width so the toggle sits at the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        if (forceToggle) ForceCapesToggle()
    }
}

@Composable
fun ForceCapesToggle() {
    // Read from the config only on first composition; after that, this state and the config are
    // kept in step by toggle.
    var forced by remember { mutableStateOf(PolyPlusCosmeticsConfig.forcePolyPlusCapes) }
    val overridingMod = CapeResolver.localOverrideModName
    val theme = PolyTheme.current
    // Remembered once, but it reads and writes through the state delegate, so it always flips the
    // current value and saves it.
    val toggle = remember {
        {
            forced = !forced
            PolyPlusCosmeticsConfig.forcePolyPlusCapes = forced
            PolyPlusCosmeticsConfig.save()
        }
    }
    // Names the overriding mod when there is one.
    val label = overridingMod?.let { "Show over $it" } ?: "Show over other mods"
    val hover = rememberHoverState()
    // The whole row is the clickable control; the switch only shows the state.
    TooltipBox(
        text = overridingMod?.let {
            "$it sets your cape. Turn this on to show your PolyPlus cape instead, " +
                "or your Minecraft cape if you have none."
        } ?: "When another mod sets your cape, its cape is shown. Turn this on to show your " +
            "PolyPlus cape instead, or your Minecraft cape if you have none.",
        placement = TooltipPlacement.AboveStart,
    ) {
        // Hover is tracked by hoverable, so the clickable is passed hoverable = false and the same
        // interaction source; that source drives the label colour.
        Row(
            modifier = Modifier
                .hoverable(hover.interactionSource)
                .oneConfigClickable(
                    label = label,
                    onClick = toggle,
                    role = A11yRole.Switch,
                    checked = forced,
                    hoverEffect = false,
                    interactionSource = hover.interactionSource,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long mod names are cut to one line with an ellipsis at 220dp.
            Text(
                modifier = Modifier.widthIn(max = 220.dp),
                text = label,
                color = if (hover.hovered) theme.textColor else theme.textColorSecondary,
                style = theme.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Not focusable and with its semantics cleared, so keyboard and accessibility users see
            // one switch: the row. Its own clicks still go through toggle.
            org.melmevik.oneconfig.api.ui.v1.components.Switch(
                checked = forced,
                onCheckedChange = { toggle() },
                modifier = Modifier
                    .focusProperties { canFocus = false }
                    .clearAndSetSemantics {},
                decorative = true,
            )
        }
    }
}

// Small info icon that shows the given text in a tooltip on hover.
@Composable
private fun InfoTip(text: String) {
    val theme = PolyTheme.current
    // The box is the same 16dp size as the icon, so the hover area matches it, and the tooltip
    // opens above it, aligned to its start.
    TooltipBox(text, Modifier.size(16.dp), TooltipPlacement.AboveStart) {
        // The tertiary tint keeps the icon quieter than the title, and the null contentDescription
        // gives it no accessibility label of its own.
        Icon(
            SVG_INFO,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            style = ColorFilter.tint(theme.textTertiary),
        )
    }
}

@Composable
fun CapeSectionNote(text: String) {
    // The same shape is used for `clip` and `border`, so the outline follows the clipped corners.
    val shape = PolyTheme.shape(16.dp)
    // The box has a fixed 57dp height, so long text is not given more rows; `CenterStart` keeps a
    // single line vertically centred against the left padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(57.dp)
            .clip(shape)
            .border(1.dp, PolyTheme.current.borderColor, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = PolyTheme.current.textColorSecondary,
            style = PolyTheme.current.typography.small,
        )
    }
}

/**
 * When this is called during composition, reading `State.value` subscribes the caller to
 * recomposition when the winner changes.
 */
private fun rememberLocalCapeWinnerValue(winnerDelegate: State<CapeProvider>): CapeProvider = winnerDelegate.value

private fun rememberModCapeNameValue(nameDelegate: State<String>): String = nameDelegate.value

private fun rememberLocalModCapeValue(textureDelegate: State<class_2960>): class_2960 = textureDelegate.value

private inline var MutableState<Boolean>.capeSummaryOrdering: Boolean
    get() = value
    private set(value) {
        this.value = value
    }

private inline var MutableState<List<CapeProvider>>.capeOrderSheetDragged: List<CapeProvider>
    get() = value
    private set(value) {
        this.value = value
    }

private inline val State<List<CapeProvider>>.capeOrderSheetCurrentRows: List<CapeProvider>
    get() = value

/**
 * Every string passes this filter, so nothing is hidden.
 */
private val capesPageFilter: (String) -> Boolean = { true }

// The cape order sheet's switch: turns [provider] on or off in the cape order.
private fun capeOrderSwitchChanged(provider: CapeProvider, enabled: Boolean) = CapeOrder.setEnabled(provider, enabled)

private const val SVG_INFO = "info"

/**
 * Every item gets a `null` badge.
 */
private val capesPageBadge: (CosmeticUiItem) -> Int? = { null }

private val capesPageStoreClick: (CosmeticStoreInfo) -> Unit = {}

private val capesPageSectionCount: (Int, Int) -> Unit = { _, _ -> }

private val capesPageVariantOpen: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit = { _, _ -> }

private val capesPageVariantSelect: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit = { _, _ -> }

/**
 * The caller's handler runs first, and `toggleMojangCape` runs after it, reporting through
 * `onStatus`.
 */
private fun capesPageMojangSelect(
    onSelectMojang: (MojangCape) -> Unit,
    onStatus: (String) -> Unit,
): (MojangCape) -> Unit = { cape ->
    onSelectMojang(cape)
    toggleMojangCape(cape, onStatus)
}

/**
 * The bundle, section, outfit and skin callbacks below ignore their argument.
 */
private val capesPageBundleOpen: (BundleInfo) -> Unit = {}

private val capesPageBundleClose: (BundleInfo) -> Unit = {}

private val capesPageSectionSelect: (WardrobeSection) -> Unit = {}

private val capesPageOutfitSelect: (OutfitInfo) -> Unit = {}

private val capesPageSkinSelect: (PlayerSkinInfo) -> Unit = {}

/** Moves a row within the current order; a successful move becomes the dragged order. */
private fun onOrderMoved(
    currentRows: State<List<CapeProvider>>,
    dragged: MutableState<List<CapeProvider>?>,
    from: Int,
    to: Int,
) {
    // A null result from withItemMoved leaves dragged as it was, so a failed move never clears an
    // order already in progress.
    currentRows.value.withItemMoved(from, to)?.let { dragged.value = it }
}

/** Maps every row index to no range. */
private val noRowRange: (Int) -> IntRange? = { null }

/** The sheet's Done button. */
@Composable
private fun RowScope.capeOrderDoneButton(onDismiss: () -> Unit) {
    TextButton("Done", onDismiss, style = ControlStyle.Primary)
}

/** The sheet body: the auto-scrolling reorder list plus the floating tile of the dragged row. */
@Composable
private fun BoxScope.capeOrderScrollArea(
    reorder: GridReorderState,
    listState: LazyListState,
    rows: List<CapeProvider>,
    winner: CapeProvider?,
) {
    // Both reorder modifiers sit on this Box, not on the LazyColumn, so the list and the overlay
    // drawn below it share one container.
    Box(modifier = Modifier.fillMaxWidth().reorderContainer(reorder).reorderAutoScroll(reorder)) {
        // The caller owns listState, so the scroll position survives recomposition of this body.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by provider.id, so each row keeps its identity when the order
            // changes. Ids must be unique, since LazyColumn rejects duplicate keys and the overlay
            // lookup takes only the first match.
            itemsIndexed(rows, key = { _, provider -> provider.id }) { _, provider ->
                CapeOrderRow(provider, CapeOrder.isEnabled(provider), false, winner == provider, Modifier)
            }
        }
        // The row currently being dragged, drawn above the list.
        reorder.overlayKey?.let { key -> rows.firstOrNull { it.id == key } }?.let { provider ->
            CapeOrderRow(
                provider,
                CapeOrder.isEnabled(provider),
                false,
                winner == provider,
                Modifier.reorderOverlay(reorder),
            )
        }
    }
}

private fun capeOrderRowToggle(provider: CapeProvider, nowEnabled: Boolean) {
    CapeOrder.setEnabled(provider, nowEnabled)
}

/**
 * A 16dp box centres the 14dp icon, which leaves 1dp of space on each side.
 */
@Composable private fun infoTipContent(theme: PolyThemeData) {
    val theme_ = theme
    Box(
        modifier = Modifier.size(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            name = "info",
            modifier = Modifier.size(14.dp),
            color = theme_.textColorSecondary,
        )
    }
}

// Type switch over MojangCapeState, linked on first use and cached.
private fun typeSwitchSite(value: Any?, restart: Int): Int {
    // Cell 0 holds the linked call site. Because keep uses compareAndSet, threads that race on
    // first use all end up with the first result that was stored.
    var site: BootstrapLinkage_5? = BootstrapLinkage_5.cells.get(0)
    if (site == null)
        try {
            site = BootstrapLinkage_5.keep(
                0,
                BootstrapLinkage_5.site(
                    typeSwitchHandle(),
                    MethodHandles.lookup(),
                    "typeSwitch",
                    typeSwitchSignature(),
                    MojangCapeState.Loaded::class.java,
                    MojangCapeState.Unavailable::class.java,
                ),
                null,
            )
        } catch (e: LinkageError) {
            // The error is cached rather than retried, so every later call gets the same
            // LinkageError from get().
            site = BootstrapLinkage_5.keep(0, null, e)
        }
    try {
        // invokeExact needs the exact (Object, int) to int type, and site() has already checked
        // this. With restart 0 the switch returns 0 for Loaded, 1 for Unavailable, 2 for any other
        // type and -1 for null.
        return (
            site!!.get() as CallSite
        ).target.invokeExact(value, restart) as Int
    } catch (t: Throwable) {
        // Any throwable, including a checked one, is rethrown unchanged through pass.
        throw BootstrapLinkage_5.pass<Throwable>(t)
    }
}

/**
 * Cell 1 caches the bootstrap handle, so the reflective lookup runs at most once per successful
 * store.
 */
private fun typeSwitchHandle(): MethodHandle {
    var h: BootstrapLinkage_5? = BootstrapLinkage_5.cells.get(1)
    if (h == null)
        try {
            h = BootstrapLinkage_5.keep(
                1,
                MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", typeSwitchBootstrapType()),
                null,
            )
        } catch (e: ReflectiveOperationException) {
            // failure turns the reflective exception into a LinkageError, which lets it be cached
            // like the others.
            h = BootstrapLinkage_5.keep(1, null, BootstrapLinkage_5.failure(e))
        } catch (e: LinkageError) {
            h = BootstrapLinkage_5.keep(1, null, e)
        }
    return h!!.get() as MethodHandle
}

/**
 * This is the typeSwitch bootstrap shape: lookup, name, call-site type, and a varargs array of
 * labels.
 */
private fun typeSwitchBootstrapType(): MethodType =
    MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
        Array<Any>::class.java,
    )

private fun typeSwitchSignature(): MethodType =
    MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)

/**
 * Holds the outcome of one linkage attempt: either a value, or an error that get() throws.
 */
private class BootstrapLinkage_5(private val value: Any?,
    private val error: LinkageError?) {

    fun get(): Any? {
        if (error != null)
            throw error
        return value
    }

    companion object {
        val cells: AtomicReferenceArray<BootstrapLinkage_5?> =
            AtomicReferenceArray<BootstrapLinkage_5?>(2)

        /**
         * A second keep on a filled cell changes nothing and returns the value that was stored
         * first.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage_5 {
            BootstrapLinkage_5.cells.compareAndSet(cell, null, BootstrapLinkage_5(value, error))
            return BootstrapLinkage_5.cells.get(cell)!!
        }

        /**
         * a[2] is the requested MethodType. If the returned site's target differs from it,
         * WrongMethodTypeException is thrown, which is then wrapped in BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg a: Any?): Any {
            try {
                val r = bootstrap.invokeWithArguments(*a)
                if (r !is CallSite)
                    throw ClassCastException()
                if (r.target.type() != a[2])
                    throw WrongMethodTypeException()
                return r
            } catch (e: Error) {
                throw e
            } catch (e: Throwable) {
                throw BootstrapMethodError(e)
            }
        }

        /**
         * The result goes through identity of class a[2], so a value of the wrong type fails, and
         * that failure is wrapped as BootstrapMethodError.
         */
        fun constant(bootstrap: MethodHandle, vararg a: Any?): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup::class.java)
                    throw BootstrapMethodError()
                return MethodHandles.identity(a[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*a))
            } catch (e: Error) {
                throw e
            } catch (e: Throwable) {
                throw BootstrapMethodError(e)
            }
        }

        /**
         * For example, NoSuchMethodException becomes NoSuchMethodError with the exception as its
         * cause. A cause that is already a LinkageError is returned as it is.
         */
        fun failure(e: ReflectiveOperationException): LinkageError {
            if (e.cause is LinkageError)
                return e.cause as LinkageError
            var error: LinkageError = IncompatibleClassChangeError(e.message)
            if (e is IllegalAccessException)
                error = IllegalAccessError(e.message)
            if (e is NoSuchMethodException)
                error = NoSuchMethodError(e.message)
            if (e is NoSuchFieldException)
                error = NoSuchFieldError(e.message)
            error.initCause(if (e.cause != null) e.cause else e)
            return error
        }

        /**
         * Because of erasure the cast to T is never checked, so e is thrown as it is. The declared
         * return type only lets callers write throw pass(t).
         */
        @Suppress("UNCHECKED_CAST") fun <T: Throwable> pass(e: Throwable): RuntimeException {
            throw e as T
        }
    }

}

