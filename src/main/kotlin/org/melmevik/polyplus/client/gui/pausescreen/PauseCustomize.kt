/*
 * Builds the pause screen's Customize popup in Compose: a toggle button, a click-away backdrop,
 * and a scrolling panel. The panel lists the pause config's visualized options, grouped by
 * subcategory, followed by switches for pause widgets. Each option row picks its control from the
 * property's type: an enum gets a dropdown, a boolean a switch, and anything else read-only text.
 * Rows keep local state in step with their property through value callbacks and display listeners,
 * which are removed on dispose. Every change the panel's callbacks see saves the config, then
 * restyles the screen, toggles the player preview, invalidates the widget registry or resyncs the
 * menu.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.function.Consumer
import java.util.function.Predicate
import org.melmevik.oneconfig.api.config.v1.Properties
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.a11y
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenu
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.onClick
import org.melmevik.oneconfig.api.ui.v1.components.rememberInteractionSource
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.SocialSwitch
import org.melmevik.polyplus.client.gui.clickableTextWithSound
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.widgets.WidgetListEditor
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.oneconfig.api.ui.v1.components.popupMaxHeight

private val PANEL_WIDTH = 290.dp
private val PICKER_WIDTH = 170.dp
private val PICKER_HEIGHT = 32.dp

/**
 * Space between the picker's bottom edge and its dropdown menu; it is added to PICKER_HEIGHT to
 * get the menu's vertical offset.
 */
private val PICKER_GAP = 6.dp

private val SWITCH_WIDTH = 42.dp
private val SWITCH_HEIGHT = 21.dp
private val ROW_HEIGHT = 38.dp
private val ROW_PADDING = 10.dp
private val NESTED_INDENT = 14.dp

/**
 * Alpha for disabled rows; the switch's extra colour argument also uses it.
 */
private const val DISABLED_ALPHA = 0.5f

/**
 * Property id matched in the change handler to restyle the screen, and in the row loop to show the
 * vanilla hint under it.
 */
private const val STYLE_OPTION = "pauseScreenStyle"

private const val PREVIEW_OPTION = "flatPausePlayerPreview"

/**
 * Tooltip shown instead of the description when the widget a property toggles reports that it is
 * not available.
 */
private const val UNAVAILABLE = "Not available right now."

/**
 * Property ids listed here are kept out of the panel; the set is empty, so no property is filtered
 * by id.
 */
private val PANEL_EXCLUDED = emptySet<String>()

/**
 * Returns the selectable values of an enum-typed property, or null when the property has no type
 * or is not an enum, which sends it to the switch or text control instead.
 */
private fun choicesOf(prop: Property<*>): List<Choice>? {
    val type = prop.type ?: return null
    // Enum constants that have bodies are anonymous subclasses, so the superclass is checked when
    // the type itself is not an enum.
    val enumType = if (type.isEnum) type else type.superclass?.takeIf { it.isEnum } ?: return null
    // Labels from the "options" metadata may be an array or any iterable; anything else yields no
    // labels.
    val labels = when (val meta = prop.getMetadata("options")) {
        is Array<*> -> meta.toList()
        is Iterable<*> -> meta.toList()
        else -> emptyList()
    }
    val constants = enumType.enumConstants.orEmpty().filterNotNull()
    // Labels pair with constants by index, and a missing or blank label falls back to the constant
    // name. For example, constants A, B, C with options ["First", ""] give "First", "B", "C".
    return constants.mapIndexed { i, c -> Choice(c, labels.getOrNull(i)?.toString()?.takeIf { it.isNotBlank() } ?: (c as Enum<*>).name) }
}

/**
 * Both the primitive and the boxed Boolean class count, since a property may report either.
 */
private fun isSwitch(prop: Property<*>): Boolean = prop.type == Boolean::class.javaPrimitiveType || prop.type == Boolean::class.javaObjectType

/**
 * Collects the options shown in the panel, grouped by their "subcategory" metadata. A property is
 * skipped when it is hidden or has no visualizer.
 */
private fun pauseOptionSections(): List<OptionSection> {
    // A LinkedHashMap keeps sections in the order their first property is visited. Properties with
    // no subcategory share the "" key, whose title SectionTitle does not draw.
    val sections = LinkedHashMap<String, MutableList<Property<*>>>()
    PolyPlusPauseConfig.tree?.onAllProps { _, prop ->
        if (prop.getMetadata("hidden") == true) return@onAllProps
        if (prop.getMetadata("visualizer") == null) return@onAllProps
        if (prop.id in PANEL_EXCLUDED) return@onAllProps
        val key = prop.getMetadata("subcategory") as String? ?: ""
        sections.getOrPut(key) { mutableListOf() }.add(prop)
    }
    return sections.map { (title, options) -> OptionSection(title, options) }
}

/**
 * Wraps a getter and setter as a Boolean property so that registry-backed toggles can reuse
 * OptionLine and its switch.
 */
private fun switchOption(id: String, title: String, get: () -> Boolean, set: (Boolean) -> Unit): Property<Boolean> =
    Properties.functional(get, set, id, title, null, Boolean::class.javaPrimitiveType)

@Composable
fun CustomizeButton(screen: OneClientPauseScreen, modifier: Modifier = Modifier) {
    // The "Customize" text is passed only while the panel is closed; while it is open, null is
    // passed.
    IconButton(
        themedIcon("paintbrush"),
        "Customize".takeUnless { screen.customizeOpen },
        modifier,
    ) { screen.toggleCustomize() }
}

@Composable
fun BoxScope.CustomizeDismiss(screen: OneClientPauseScreen) {
    // Covers the whole parent box, so a click anywhere outside the panel closes Customize.
    Box(
        modifier = Modifier
            .matchParentSize()
            .clickableTextWithSound { screen.closeCustomize() },
    )
}

@Composable
fun PauseCustomizePanel(screen: OneClientPauseScreen, modifier: Modifier = Modifier) {
    // One lambda is shared by Escape and the header's close button.
    val close = { screen.closeCustomize() }
    EscapeCloses(close)
    val theme = OneConfigTheme.current
    // Sections and the starting style are captured once per composition of the panel, so
    // properties added to the config tree later are not picked up until it is recreated.
    val sections = androidx.compose.runtime.remember { pauseOptionSections() }
    val initialStyle = androidx.compose.runtime.remember { PolyPlusPauseConfig.pauseScreenStyle }
    // Stays null until the style option changes; it keys the restyle effect below.
    val settledStyle = androidx.compose.runtime.remember { mutableStateOf<PauseScreenStyle?>(null) }
    // A counter bumped for generic option changes; each new value relaunches the resync effect.
    val refresh = androidx.compose.runtime.remember { mutableStateOf(0) }

    // Runs for every option change. The config is saved first, and a failed save is swallowed so
    // that the screen still reacts to the change.
    LiveOptions(sections) { prop, value ->
        runCatching { PolyPlusPauseConfig.save() }
        when {

            prop.id == STYLE_OPTION -> if (value is PauseScreenStyle) settledStyle.value = value

            prop.id == PREVIEW_OPTION -> screen.playerPreview = value == true

            // Options that toggle a built-in widget only invalidate the registry, which bumps its
            // revision and rebuilds the widget view below.
            PauseWidgetRegistry.builtInToggledBy(prop.id) != null -> PauseWidgetRegistry.invalidate()

            else -> refresh.value++
        }
    }

    // Restyling runs in an effect rather than inside the property callback, and does nothing while
    // no style has been chosen.
    LaunchedEffect(settledStyle.value) { settledStyle.value?.let(screen::restyle) }
    // The initial value 0 skips a resync on first composition; only real changes trigger one.
    LaunchedEffect(refresh.value) { if (refresh.value > 0) screen.resyncMenu() }

    // Drives the vanilla hint: the freshly chosen style if there is one, otherwise the style read
    // when the panel opened.
    val shownStyle = settledStyle.value ?: initialStyle
    val tick = PauseWidgetRegistry.revision
    // The widget view is rebuilt only when the registry revision differs from the one last
    // remembered.
    val widgets = androidx.compose.runtime.remember(tick) { PauseWidgetRegistry.view() }
    // Added widgets come first, then addable ones; WidgetRows marks a widget as shown when it is
    // in the added list.
    val optional = widgets.added + widgets.addable

    // The panel blocks pointer events behind it and is capped at the popup's maximum height.
    // Scrolling is applied before the inner padding, so the padding scrolls with the content.
    Column(
        modifier = modifier
            .blockPointer()
            .width(PANEL_WIDTH)
            .heightIn(max = popupMaxHeight())
            .pauseGlass(16.dp)
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = ROW_PADDING),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The title takes the remaining width, which pushes the close button to the right
            // edge.
            Text("Customize", Modifier.weight(1f), theme.textColor, 15.sp, FontWeight.Medium)
            IconButton(themedIcon("close"), null, Modifier, close)
        }

        sections.forEach { section ->
            SectionTitle(section.title)
            section.options.forEach { prop ->
                ConfigOptionRow(prop)
                // The hint appears only under the style option, and only while vanilla is the
                // shown style.
                if (prop.id == STYLE_OPTION && shownStyle == PauseScreenStyle.VANILLA) {
                    // The wording depends on whether the screen was reached from the vanilla menu:
                    // either closing returns there, or the style applies on the next pause.
                    val hint = if (screen.fromVanilla) "Close to go back to the vanilla menu." else "Shows the next time you pause."
                    Text(
                        hint,
                        Modifier.padding(horizontal = ROW_PADDING).padding(bottom = 4.dp),
                        theme.textColorSecondary,
                        12.sp,
                    )
                }
            }

            // Widget rows are appended under every section that holds at least one built-in widget
            // toggle.
            if (section.options.any { PauseWidgetRegistry.builtInToggledBy(it.id) != null }) {
                for (w in optional) WidgetRows(screen, w, w in widgets.added)
            }
        }
        // Every widget the pause column can show, built-in or another mod's, switched on or off here.
        SectionTitle("Widgets")
        WidgetListEditor(WidgetSurface.PAUSE)

        // Clears customizeOpen directly, then opens settings, so the panel is already marked
        // closed when the settings screen takes over.
        val toAllSettings = {
            screen.customizeOpen = false
            screen.openSettings()
        }
        TextButton(
            "All settings",
            Modifier.align(Alignment.End).padding(top = 6.dp),
            ButtonStyle.Secondary,
            toAllSettings,
        )
    }
}

/**
 * Registers one value callback per listed option, forwarding each change to onChange. It also
 * refreshes each option's display state when the sections change.
 */
@Composable
private fun LiveOptions(sections: List<OptionSection>, onChange: (Property<*>, Any?) -> Unit) {
    // The hooks call through this updated state, so they reach the newest onChange without being
    // re-registered on every recomposition.
    val latest by rememberUpdatedState(onChange)
    // Keyed on the section list: a new list removes every old hook and wires fresh ones.
    DisposableEffect(sections) {
        val wired = sections
            .flatMap { it.options }
            .map { prop ->
                prop.revaluateDisplay()
                @Suppress("UNCHECKED_CAST")
                val typed = prop as Property<Any?>
                // Held as one instance so the same callback can be removed again on dispose.
                val hook = Predicate<Any?> { value ->
                    latest(prop, value)
                    false
                }
                typed.addCallback(hook)
                // Each property is kept with its hook so that onDispose can remove exactly that
                // instance.
                typed to hook
            }
        onDispose { wired.forEach { (prop, hook) -> prop.removeCallback(hook) } }
    }
}

@Composable
private fun rememberDisplay(prop: Property<*>): Property.Display {
    // Tracks the property's display state as Compose state, so the row recomposes when it turns
    // hidden, disabled or shown.
    val state = androidx.compose.runtime.remember(prop) { mutableStateOf(prop.display) }
    DisposableEffect(prop) {
        val listener = Consumer<Property.Display> { state.value = it }
        prop.addDisplayListener(listener)
        // Re-reads the display after the listener is attached, so a change between remember and
        // the effect is not lost.
        state.value = prop.display
        onDispose { prop.removeDisplayListener(listener) }
    }
    return state.value
}

@Composable
private fun rememberValue(prop: Property<*>): MutableState<Any?> {
    // Holds the property's value as Compose state. Each control gets its own callback, separate
    // from the panel-wide one in LiveOptions.
    val state = androidx.compose.runtime.remember(prop) { mutableStateOf(prop.get()) }
    DisposableEffect(prop) {
        @Suppress("UNCHECKED_CAST")
        val typed = prop as Property<Any?>
        val hook = Predicate<Any?> {
            state.value = it
            false
        }
        typed.addCallback(hook)
        // Re-reads the value after the hook is added, so a change made before registration is
        // still shown.
        state.value = prop.get()
        onDispose { typed.removeCallback(hook) }
    }
    return state
}

/**
 * Writes a new value, then stores whatever get() returns afterwards rather than the requested
 * value, so the control shows what the property actually holds.
 */
private fun assign(prop: Property<*>, value: Any?, state: MutableState<Any?>) {
    @Suppress("UNCHECKED_CAST")
    (prop as Property<Any?>).set(value)

    state.value = prop.get()
}

@Composable
private fun SectionTitle(title: String) {
    // Sections without a subcategory use the empty title and get no header.
    if (title.isEmpty()) return
    Text(
        title.uppercase(),
        Modifier.padding(start = ROW_PADDING, top = 8.dp, bottom = 2.dp),
        OneConfigTheme.current.textColorSecondary,
        10.sp,
        FontWeight.Medium,
    )
}

@Composable
private fun ConfigOptionRow(prop: Property<*>) {
    val display = rememberDisplay(prop)
    // A hidden option renders nothing at all, not even an empty row.
    if (display == Property.Display.HIDDEN) return

    val owned = PauseWidgetRegistry.builtInToggledBy(prop.id)
    // Options that toggle no widget count as available. A widget whose availability check throws
    // counts as unavailable; availability changes only the tooltip, not whether the row is
    // enabled.
    val available = owned?.let { runCatching { it.isAvailable }.getOrDefault(false) } != false
    // A blank description becomes null, so no tooltip text is passed for it.
    val tip = prop.description?.toString()
        ?.takeIf(String::isNotBlank)
    OptionLine(
        prop = prop,
        title = prop.title?.toString() ?: prop.id,
        tooltip = if (available) tip else UNAVAILABLE,
        indent = if (prop.getMetadata("dependencyNames") != null) NESTED_INDENT else 0.dp,
        enabled = display != Property.Display.DISABLED,
    )
}

@Composable
private fun OptionLine(prop: Property<*>, title: String, tooltip: String?, indent: Dp, enabled: Boolean = true) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT)
            .graphicsLayer { alpha = if (enabled) 1f else DISABLED_ALPHA }
            .padding(start = ROW_PADDING + indent, end = ROW_PADDING),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title takes the free width inside its tooltip, leaving the control at the row's end.
        TooltipBox(tooltip, Modifier.weight(1f)) {
            Text(
                title,
                Modifier,
                theme.textColor,
                13.sp,
                null,
                BaselineShift.None,
                FontWeight.Medium,
                TextAlign.Start,
                1,
                TextOverflow.Ellipsis,
            )
        }
        OptionControl(prop, title, enabled)
    }
}

@Composable
private fun OptionControl(prop: Property<*>, title: String, enabled: Boolean) {
    // Enum detection is cached per property; a non-null result means the property is an enum and
    // gets the dropdown.
    val choices = androidx.compose.runtime.remember(prop) { choicesOf(prop) }
    when {
        choices != null -> ChoicePicker(prop, title, choices, enabled)
        isSwitch(prop) -> OptionSwitch(prop, title, enabled)
        else -> Text(
            rememberValue(prop).value?.toString().orEmpty(),
            Modifier,
            OneConfigTheme.current.textColorSecondary,
            12.sp,
        )
    }
}

@Composable
private fun OptionSwitch(prop: Property<*>, title: String, enabled: Boolean) {
    val theme = OneConfigTheme.current
    val state = rememberValue(prop)
    // A null or non-Boolean value counts as off.
    val on = state.value == true
    val source = rememberInteractionSource()
    // Keyed on on, so the remembered lambda always writes the opposite of the current value.
    val toggle = androidx.compose.runtime.remember(prop, on, state) {
        val flip = { assign(prop, !on, state) }
        flip
    }
    Row(
        modifier = Modifier
            .a11y(title, A11yRole.Switch, null, on, theme.circleShape, true)
            .onClick(source, enabled, toggle)
            .pointerHoverIcon(PointerIcon.Hand),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (on) "On" else "Off", Modifier, theme.textColorSecondary, 12.sp)
        SocialSwitch(
            on,
            SWITCH_WIDTH,
            SWITCH_HEIGHT,
            theme.textColorSecondary.copy(alpha = DISABLED_ALPHA),
        )
    }
}

@Composable
private fun ChoicePicker(prop: Property<*>, title: String, choices: List<Choice>, enabled: Boolean) {
    val theme = OneConfigTheme.current
    val accent = OneConfigTheme.accent
    val state = rememberValue(prop)
    val open = androidx.compose.runtime.remember { mutableStateOf(false) }
    val source = rememberInteractionSource()
    val hovered by source.collectIsHoveredAsState()
    // Shows the label of the matching choice. A value with no matching choice falls back to its
    // toString, and null shows empty text.
    val shown = choices.firstOrNull { it.value == state.value }?.label
        ?: state.value?.toString().orEmpty()

    // The border animates to the accent colour while open, to the secondary text colour on hover,
    // and otherwise to the theme border.
    val border by animateColorAsState(
        when {
            open.value -> accent
            hovered -> theme.textColorSecondary
            else -> theme.borderColor
        },
    )
    val content by animateColorAsState(if (hovered || open.value) theme.textColor else theme.textColorSecondary)
    // The "up" icon is turned 180 degrees while closed, so it points down, and back to 0 while
    // open.
    val chevron by animateFloatAsState(if (open.value) 0f else 180f)
    val shape = theme.sideBarNavigationEntryShape
    // The menu's vertical offset in pixels is the picker height plus the gap; at density 2, (32 +
    // 6) dp gives 76 px.
    val dropDown = with(androidx.compose.ui.platform.LocalDensity.current) {
        (PICKER_HEIGHT + PICKER_GAP).roundToPx()
    }

    Box {
        // Hover and clicks share one interaction source. Clicking while enabled flips the menu
        // open or closed.
        Row(
            modifier = Modifier.width(PICKER_WIDTH).height(PICKER_HEIGHT)
                .clip(shape)
                .background(theme.componentBackground, shape)
                .border(1.dp, border, shape)
                .hoverable(source, enabled)
                .a11y("$title, $shown", A11yRole.Option, null, null, shape, true)
                .onClick(source, enabled) { open.value = !open.value }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                shown,
                Modifier.weight(1f),
                content,
                13.sp,
                null,
                BaselineShift.None,
                FontWeight.Normal,
                TextAlign.Start,
                1,
                TextOverflow.Ellipsis,
            )
            Icon(
                themedIcon("up"),
                content,
                Modifier.size(14.dp).graphicsLayer { rotationZ = chevron },
            )
        }
        // The menu opens just below the picker; dismissing it clears open.
        ContextMenu(open.value, IntOffset(0, dropDown), { open.value = false }) {
            // Each item is marked selected when its value equals the current one.
            choices.forEach { choice ->
                MenuItem(
                    choice.label,
                    null,
                    null,
                    MenuItemSize.Compact,
                    false,
                    choice.value == state.value,
                    true,
                    null,
                    Modifier,
                    null,
                ) {
                    // The menu is closed before the value is written, so the picker collapses even
                    // if assign throws.
                    open.value = false
                    assign(prop, choice.value, state)
                }
            }
        }
    }
}

@Composable
private fun WidgetRows(screen: OneClientPauseScreen, widget: PauseWidget, shown: Boolean) {
    val id = widget.id
    // The switch property is created once per widget id; its getter and setter read and write the
    // registry instead of stored config.
    val added = androidx.compose.runtime.remember(id) {
        switchOption(widget.id, widget.title, { PauseWidgetRegistry.isAdded(widget.id) }, {
            if (it) PauseWidgetRegistry.add(widget.id) else PauseWidgetRegistry.remove(widget.id)
        })
    }
    OptionLine(added, widget.title, null, 0.dp)

    // A widget whose supportsPanel check throws is treated as not supporting a panel.
    val panelCapable = runCatching { widget.supportsPanel }.getOrDefault(false)
    // The panel switch appears only for added widgets, while the screen's stepBack is set, on
    // widgets that support panels.
    if (shown && screen.stepBack && panelCapable) {
        val panelId = widget.id
        val panel = androidx.compose.runtime.remember(panelId) {
            // The ".panel" suffix gives this toggle an id distinct from the widget's own
            // add/remove switch.
            switchOption(widget.id + ".panel", "Show as panel", { PauseWidgetRegistry.isPanel(widget.id) }, {
                PauseWidgetRegistry.setPanel(widget.id, it)
            })
        }
        OptionLine(panel, "Show as panel", null, NESTED_INDENT)
    }
}
