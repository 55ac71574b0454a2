/*
 * Draws the bottom picking bar of a picker driven by a PickerModel: a header row holds the type
 * name, the variant chips, optional aura and force-capes controls, the current target with an
 * Equip or Unequip button, and a close button, with a horizontally scrolling strip of tiles below.
 * Every composable reads its state from the model and reports back only through the model's
 * callbacks (onPick, onPickVariant, onHover, onApply, onClose, onMarketplace) or the aura choice's
 * own. Hovering a tile starts a try-on through onHover and ends it when the hover ends. The
 * variant chips and the strip both turn mouse-wheel movement into animated scrolls through
 * wheelSteps. listRow, rowText, OutlineIconButton and SlotPlaceholder are public helpers for other
 * picker views.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.Tag
import org.melmevik.polyplus.client.gui.lobbyshell.TagTone
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.wardrobe.AuraCustomPopover
import org.melmevik.polyplus.client.gui.wardrobe.AuraSwatchRow
import org.melmevik.polyplus.client.gui.wardrobe.ForceCapesToggle
import org.melmevik.polyplus.client.gui.wardrobe.rememberDropdownPosition

/**
 * Prefix joined with file names such as "close.svg" and "plus.svg" to build the icon paths handed
 * to themedIcon and ThemedIcon.
 */
private const val OC_ICONS = "/assets/oneconfig/ico/"

private val CarouselHeaderHeight = 38.dp
private val CarouselPadding = 10.dp
private val CarouselRowGap = 8.dp
private val CarouselTileHeight = 100.dp
private val CarouselTileWidth = 100.dp
private val CarouselTileGap = 8.dp
private val CarouselWidth = 700.dp
private val FadingEdge = 32.dp
/**
 * Equals one tile pitch, the 100dp tile width plus the 8dp gap, so each wheel notch moves the
 * strip on by one tile.
 */
private val CarouselWheelStep = 108.dp
private val VariantWheelStep = 40.dp
private const val WheelNotchDp = 150f
private val NoteTileWidth = 260.dp

/**
 * Sum of the panel's layout: 10dp padding on top and bottom, the 38dp header, one 8dp row gap and
 * the 100dp strip, giving 166dp.
 */
val CarouselHeight = CarouselPadding * 2 + CarouselHeaderHeight + CarouselRowGap + CarouselTileHeight

/** Art for a single entry at its variant: an item model, or a Mojang cape. */
@Composable
private fun EntryArt(entry: PickerEntry, model: PickerModel, modifier: Modifier) {
    // Copied into locals so the null checks below can smart-cast them.
    val item = entry.item
    val cape = entry.cape
    // An item takes priority over a cape when both are set; when neither is set, nothing is drawn.
    if (item != null) CosmeticArt(item, model.variantOf(item), modifier)
    else if (cape != null) MojangCapeArt(cape, modifier)
}

/** Tries [entry] on while it's hovered: hover to preview, move away to leave. */
@Composable
private fun TryOnWhileHovered(entry: PickerEntry, hovered: Boolean, model: PickerModel) {
    // Keyed on both the entry and the hover flag; a try-on that started ends when the pointer
    // leaves, the entry changes or the tile leaves composition.
    DisposableEffect(entry.key, hovered) {
        // Only a hovered pass starts a try-on, so an effect keyed on hovered = false does nothing.
        if (hovered) model.onHover(entry, true)
        // Trace: the pointer enters, the effect runs with true and calls onHover(entry, true); the
        // pointer leaves, the key changes, and disposing the old effect calls onHover(entry,
        // false), while the new false effect stays idle.
        onDispose { if (hovered) model.onHover(entry, false) }
    }
}

/**
 * The list-row style: rounded, accent-filled when selected, outlined when selected
 * or hovered.
 */
@Composable
fun Modifier.listRow(selected: Boolean, hovered: Boolean): Modifier {
    val shape = OneConfigTheme.current.sideBarNavigationEntryShape
    // Colors animate when selection or hover changes rather than switching at once.
    val fill by animateColorAsState(if (selected) OneConfigTheme.accent else Color.Transparent)
    val stroke by animateColorAsState(if (selected || hovered) socialBorderColor else Color.Transparent)
    // Clipping comes before background so the fill follows the rounded shape, and the border is
    // drawn on that same shape.
    return clip(shape).background(fill).border(1.dp, stroke, shape)
}

/** The text color for a [listRow] in its current state. */
@Composable
fun rowText(selected: Boolean, hovered: Boolean): Color {
    val theme = OneConfigTheme.current
    // Selected is checked first, so a hovered row that is also selected keeps the accent text
    // color.
    return when {
        selected -> theme.accentTextColor
        hovered -> theme.textColor
        else -> theme.textColor.copy(alpha = 0.8f)
    }
}

/** The shared outlined icon button of the picker chrome. */
@Composable
fun OutlineIconButton(icon: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val textColor = OneConfigTheme.current.textColor
    // The icon button is sized 26dp and receives the text color at 70% alpha and then at full
    // alpha.
    IconButton(
        themedIcon("$OC_ICONS$icon"),
        modifier.size(26.dp),
        textColor.copy(alpha = 0.7f),
        textColor,
        true,
        true,
        onClick,
    )
}

/**
 * The bottom picking bar: type and inline variants, the selection and its Equip
 * button, and below them a horizontally scrolling strip of all entries.
 */
@Composable
fun CarouselPicker(model: PickerModel, modifier: Modifier) {
    // The column is pinned to the bottom center; it fills narrow screens but never grows wider
    // than 700dp.
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier
                .widthIn(max = CarouselWidth)
                .fillMaxWidth()
                .panel(16.dp)
                .padding(CarouselPadding),
            verticalArrangement = Arrangement.spacedBy(CarouselRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The fixed 38dp height matches CarouselHeaderHeight, which CarouselHeight counts on.
            Row(
                Modifier.fillMaxWidth().height(CarouselHeaderHeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Label(
                    model.type.displayName,
                    size = 16.sp,
                    modifier = Modifier.padding(start = 2.dp),
                    weight = FontWeight.Medium,
                )

                // Weight 1 gives the chips whatever width the fixed header items leave over, so
                // long variant lists scroll inside it instead of pushing the buttons out.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    CarouselVariants(model)
                }

                model.aura?.let { AuraControl(it) }
                if (model.forceToggle) ForceCapesToggle()

                // The target name and the apply button appear only while there is a target;
                // unequips picks both the label and the button style.
                model.target?.let { target ->
                    Label(target.name, 12.sp, Modifier.widthIn(max = 130.dp), OneConfigTheme.current.textColorSecondary)
                    TextButton(
                        if (model.unequips) "Unequip" else "Equip",
                        Modifier.height(38.dp),
                        if (model.unequips) ButtonStyle.Secondary else ButtonStyle.Primary,
                        model.onApply,
                    )
                }

                OutlineIconButton("close.svg", Modifier, onClick = model.onClose)
            }

            CarouselStrip(model)
        }
    }
}

/** The aura swatch row and, when open, its color plane. */
@Composable
private fun AuraControl(aura: AuraChoice) {
    // Local to this control: the swatch row toggles it, and Escape or dismissal of the popup
    // clears it.
    var customOpen by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AuraSwatchRow(
            aura.color,
            customOpen,
            { customOpen = !customOpen },
            aura.onCommit,
        )
        // Escape closes the plane while it's open.
        if (customOpen) {
            EscapeCloses { customOpen = false }
            // A focusable popup, placed by rememberDropdownPosition; its dismiss request closes
            // the color plane.
            Popup(
                rememberDropdownPosition(),
                { customOpen = false },
                PopupProperties(focusable = true),
            ) {
                AuraCustomPopover(
                    aura.color,
                    aura.onPreview,
                    aura.onCommit,
                )
            }
        }
    }
}

/** The selection's variants as chips, scrolling with the wheel. */
@Composable
private fun CarouselVariants(model: PickerModel) {
    // Variants follow the selection when there is one, otherwise the target; with no item, or an
    // item without variants, nothing is drawn and the weighted header box stays empty.
    val item = (model.selected ?: model.target)?.item
    if (item == null || !item.hasVariants) return

    val variants = rememberScrollState()
    val scope = rememberCoroutineScope()
    // The 40dp step is converted to pixels at the current density, so one notch moves the chips by
    // the same visual distance on any screen.
    val variantStep = with(LocalDensity.current) { VariantWheelStep.toPx() }
    Row(
        Modifier.wheelSteps(variants, scope, variantStep).horizontalScroll(variants),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        item.variants.forEach { variant ->
            Box {
                // A chip shows as selected when its id matches the variant the model currently
                // holds for this item.
                Chip(variant.name, variant.id == model.variantOf(item)) {
                    model.onPickVariant(item, variant.id)
                }
            }
        }
    }
}

/** Scrolls [scroll] by [step] pixels per mouse-wheel movement. */
private fun Modifier.wheelSteps(scroll: ScrollState, scope: CoroutineScope, step: Float): Modifier =
    pointerInput(scroll, step) {
        // Each wheel event is handled in turn; the loop runs until the pointerInput block is
        // cancelled, which happens when it leaves composition or when the scroll state or step
        // changes.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Events other than scroll pass through untouched.
                if (event.type != PointerEventType.Scroll) continue
                val delta = event.changes.firstOrNull()?.scrollDelta ?: continue
                // Vertical wheel movement wins and horizontal is the fallback; for example, one
                // notch down at density 2 on the strip gives 1 × 216px of scroll, and a negative
                // delta scrolls back.
                val notches = if (delta.y != 0f) delta.y else delta.x
                if (notches == 0f) continue
                // animateScrollBy suspends, so it is launched in the composition scope and the
                // loop can go straight back to waiting for the next event.
                scope.launch { scroll.animateScrollBy(notches * step) }
                // Consuming the changes keeps enclosing scrollables from also reacting to the same
                // wheel movement.
                event.changes.forEach { it.consume() }
            }
        }
    }

/**
 * The strip of entries: wheel-scrolled, its edges fading where more lies beyond. The
 * row is at least as wide as the viewport, so it centers when it fits and scrolls from
 * its start when it doesn't.
 */
@Composable
private fun CarouselStrip(model: PickerModel) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val wheelStep = with(LocalDensity.current) { CarouselWheelStep.toPx() }
    // What the edges fade toward, read here so the draw block follows theme changes.
    val edge = OneConfigTheme.current.pageBackground

    // Each fade is 0 or 1 depending on whether content lies beyond that edge, animated so the
    // fades ease in and out as the strip reaches its ends.
    val fadeStart by animateFloatAsState(if (scroll.canScrollBackward) 1f else 0f)
    val fadeEnd by animateFloatAsState(if (scroll.canScrollForward) 1f else 0f)

    // The fades are painted above the tiles.
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(CarouselTileHeight).wheelSteps(scroll, scope, wheelStep).drawWithContent {
            // Content is drawn first so the gradients land on top of the tiles.
            drawContent()
            val edgeWidth = FadingEdge.toPx()
            // Left edge: a 32dp gradient from the page background at x = 0 to transparent at x =
            // edgeWidth, scaled by fadeStart.
            drawRect(
                Brush.horizontalGradient(listOf(edge, Color.Transparent), 0f, edgeWidth),
                size = Size(edgeWidth, size.height),
                alpha = fadeStart,
            )
            // Right edge mirrors it, running from transparent to the page background over the last
            // 32dp.
            drawRect(
                Brush.horizontalGradient(listOf(Color.Transparent, edge), size.width - edgeWidth, size.width),
                topLeft = Offset(size.width - edgeWidth, 0f),
                size = Size(edgeWidth, size.height),
                alpha = fadeEnd,
            )
        },
    ) {
        // maxWidth comes from BoxWithConstraints; the centered arrangement only shows when that
        // minimum width exceeds the tiles' total width.
        Row(
            Modifier
                .fillMaxHeight()
                .horizontalScroll(scroll)
                .widthIn(min = maxWidth),
            horizontalArrangement = Arrangement.spacedBy(CarouselTileGap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Order in the strip: the optional note, then every entry, then the optional
            // marketplace tile.
            model.note?.let { NoteTile(it) }
            model.entries.forEach { CarouselTile(it, model) }
            model.onMarketplace?.let { MarketplaceTile(it) }
        }
    }
}

/** One item in the carousel: art up top, name below, accent-outlined when selected or equipped. */
@Composable
private fun CarouselTile(entry: PickerEntry, model: PickerModel) {
    // The interaction source feeds hoverable below, and the hovered flag drives both the colors
    // and the try-on.
    val (source, hovered) = rememberSocialHover()
    TryOnWhileHovered(entry, hovered, model)
    // Entries match the selection by key; with no selection nothing is marked as chosen.
    val choice = entry.key == model.selected?.key
    val theme = OneConfigTheme.current
    val accent = OneConfigTheme.accent

    val frame = ppShape(12.dp)
    val inset = ppShape(5.dp)
    val fill by animateColorAsState(
        when {
            // Being equipped does not change the fill, only the outline; the chosen entry takes
            // the accent fill ahead of hover.
            choice -> accent
            hovered -> theme.chipBackground
            else -> theme.modCardBackground
        },
    )
    val stroke by animateColorAsState(
        when {
            // The outline goes to the accent for either the chosen or the equipped entry, so an
            // equipped tile stays marked while another is selected.
            choice || entry.equipped -> accent
            hovered -> theme.textColorSecondary
            else -> theme.borderColor
        },
    )

    Column(
        Modifier
            .width(CarouselTileWidth)
            .fillMaxHeight()
            .clip(frame)
            .background(fill)
            .border(1.dp, stroke, frame)
            .hoverable(source)
            .clickableWithSound { model.onPick(entry) }
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(inset)
                .background(theme.chipBackground)
                .border(1.dp, theme.borderColor, inset),
            contentAlignment = Alignment.TopStart,
        ) {
            EntryArt(entry, model, Modifier.fillMaxSize().padding(6.dp))
            // The tag is added after the art, so it is drawn over its top-start corner.
            if (entry.equipped) Box(Modifier.align(Alignment.TopStart).padding(2.dp)) { Tag("Equipped", TagTone.Accent) }
        }
        // The name switches to the accent text color on the chosen tile so it stays readable on
        // the accent fill.
        Label(
            entry.name,
            12.sp,
            color = if (choice) theme.accentTextColor else socialTextPrimary,
            weight = FontWeight.Medium
        )
    }
}

/** The model's note, as a tile ahead of the entries. */
@Composable
private fun NoteTile(text: String) {
    // The note tile is wider than an entry tile, 260dp against 100dp, and centers its text.
    Box(
        Modifier.width(NoteTileWidth).fillMaxHeight().padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        SocialText(text, 12.sp, color = mutedText, textAlign = TextAlign.Center)
    }
}

/** "Get more in Marketplace", last in the strip. */
@Composable
private fun MarketplaceTile(onClick: () -> Unit) {
    val (source, hovered) = rememberSocialHover()
    // Reuses the list-row styling with selected always false, so only hover changes its outline
    // and text color.
    val color = rowText(selected = false, hovered = hovered)
    Column(
        Modifier
            .width(CarouselTileWidth)
            .fillMaxHeight()
            .listRow(selected = false, hovered = hovered)
            .hoverable(source)
            .clickableWithSound(onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ThemedIcon("${OC_ICONS}plus.svg", color, 14.dp)
        SocialText("Get more in Marketplace", 12.sp, color = color, textAlign = TextAlign.Center)
    }
}

/** A quiet "+" marking an empty slot. */
@Composable
fun SlotPlaceholder() {
    // The icon uses the secondary text color at 14dp, matching the marketplace tile's plus icon in
    // size.
    ThemedIcon("${OC_ICONS}plus.svg", OneConfigTheme.current.textColorSecondary, 14.dp)
}
