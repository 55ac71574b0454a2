package org.melmevik.polyplus.client.gui.screens.settings

import java.lang.reflect.Field
import kotlin.math.roundToInt

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.OptionInstance
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents

import org.melmevik.polyplus.mixin.client.access.SettingsOptionInstanceAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsTooltipAccessor

/**
 * Turns a vanilla [OptionInstance] into a compose [SettingRow].
 *
 * An option whose value set isn't one of the recognised kinds below gets no row.
 */
object SettingsOptionRows {
    private val keyLike = Regex("^[a-z0-9_]+(\\.[A-Za-z0-9_]+)+$")

    /**
     * The hidden `initialValue` field, for measuring "differs from default" and for restoring
     * one off. `null` when neither the named nor the remapped field can be found.
     */
    private val initialValue: Field? by lazy {
        // Any failure here leaves only the plain field name to try.
        val intermediary = runCatching {
            FabricLoader.getInstance().mappingResolver.mapFieldName(
                "intermediary",
                "net.minecraft.class_7172",
                "field_37866",
                "Ljava/lang/Object;",
            )
        }.getOrNull()
        // The plain name is tried before the remapped one; `distinct` skips a second lookup when
        // both are the same.
        listOf("initialValue", intermediary).filterNotNull().distinct().firstNotNullOfOrNull { name ->
            runCatching { OptionInstance::class.java.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()
        }
    }

    /**
     * Builds the row for [instance], or `null` if its value type isn't one of the kinds below.
     */
    fun row(
        instance: OptionInstance<*>,
        wide: Boolean = false,
        enabled: Boolean = true,
        hint: String? = null,
    ): SettingRow? {
        @Suppress("UNCHECKED_CAST")
        val option = instance as OptionInstance<Any>
        val caption = caption(option)
        val kind = kindOf(option, caption) ?: return null
        // An explicit hint replaces the option's own tooltip.
        return SettingRow(keyOf(option), caption, hint ?: hint(option), kind, enabled, wide, reset(option))
    }

    /**
     * Resets [option] to its initial value. `null` when the initial value cannot be read.
     */
    fun reset(option: OptionInstance<Any>): SettingReset? {
        // A missing field, a failed read or a null initial value all leave the row without a
        // reset.
        val default = initialValue?.let { field -> runCatching { field.get(option) }.getOrNull() } ?: return null
        return SettingReset(atDefault = option.get() == default) {
            // CycleableValueSet writes through its `valueSetter()`.
            assign(option, default)
            save()
        }
    }

    private fun assign(option: OptionInstance<Any>, value: Any) {
        val values = option.values()
        if (values is OptionInstance.CycleableValueSet<*>) {
            @Suppress("UNCHECKED_CAST")
            (values as OptionInstance.CycleableValueSet<Any>).valueSetter().set(option, value)
        } else {
            option.set(value)
        }
    }

    /** The language key behind [row]'s caption, read from the live instance rather than guessed. */
    fun keyOf(option: OptionInstance<*>): String {
        val component = runCatching { (option as SettingsOptionInstanceAccessor).`polyplus$caption`() }.getOrNull()
        // A caption that isn't a translation has no key, so the option's own text stands in for
        // it.
        return (component?.contents as? TranslatableContents)?.key ?: option.toString()
    }

    private fun caption(option: OptionInstance<Any>): String {
        val plain = option.toString()
        val key = keyOf(option)
        // When the key and the plain text are the same string, no lookup is possible, so the text
        // is judged missing only if it looks like a key, e.g. "options.gamma".
        val missing = if (key != plain) !Language.getInstance().has(key) else keyLike.matches(plain)
        if (!missing) return plain
        // The caption has no translation, so take the name from the prefix of the current value's label.
        return labelOf(option, option.get()).substringBefore(':', "").trim().ifEmpty { plain }
    }

    private fun kindOf(option: OptionInstance<Any>, caption: String): SettingKind? {
        val values = option.values()
        // A value set that can be either and does not ask for a cycle button is drawn as a slider.
        if (values is OptionInstance.SliderableOrCyclableValueSet<*> && !values.createCycleButton()) {
            @Suppress("UNCHECKED_CAST")
            return slider(option, values as OptionInstance.SliderableValueSet<Any>, caption)
        }
        if (values is OptionInstance.CycleableValueSet<*>) {
            @Suppress("UNCHECKED_CAST")
            val cycleable = values as OptionInstance.CycleableValueSet<Any>
            val list = cycleable.valueListSupplier().selectedList
            val current = option.get()
            // A cycle over exactly the two booleans becomes a switch.
            if (current is Boolean && list.size == 2 && list.all { it is Boolean }) {
                return SettingKind.Toggle(current) {
                    cycleable.valueSetter().set(option, it)
                    save()
                }
            }
            return choice(option, list, caption) { cycleable.valueSetter().set(option, it) }
        }
        if (values is OptionInstance.SliderableEnum<*>) {
            @Suppress("UNCHECKED_CAST")
            val list = (values as OptionInstance.SliderableEnum<Any>).values()
            // This kind of set has no value setter, so the value goes through `set`.
            return choice(option, list, caption) { option.set(it) }
        }
        if (values is OptionInstance.SliderableValueSet<*>) {
            @Suppress("UNCHECKED_CAST")
            return slider(option, values as OptionInstance.SliderableValueSet<Any>, caption)
        }
        return null
    }

    private fun choice(
        option: OptionInstance<Any>,
        list: List<Any>,
        caption: String,
        apply: (Any) -> Unit,
    ): SettingKind? {
        // An empty value list gives no row rather than a one-entry picker holding only the current
        // value.
        if (list.isEmpty()) return null
        val current = option.get()
        // A value set that does not advertise the live value must not crash the pick.
        val values = if (current in list) list else listOf(current) + list
        return SettingKind.Choice(
            options = values.map { valueText(option, it, caption) },
            selected = values.indexOf(current),
            select = { index -> values.getOrNull(index)?.let { apply(it); save() } },
        )
    }

    private fun slider(option: OptionInstance<Any>, values: OptionInstance.SliderableValueSet<Any>, caption: String): SettingKind {
        val snap = values.applyValueImmediately()
        // Integer ranges come straight from the concrete type.
        val raw: Any = values
        if (raw is OptionInstance.IntRangeBase) {
            val from = raw.minInclusive()
            val to = raw.maxInclusive()
            // A non-Int value falls back to the lower bound, and the result is clamped so the
            // slider starts inside its range.
            val current = ((option.get() as? Int) ?: from).coerceIn(from, to)
            return SettingKind.Range(
                value = current.toFloat(),
                range = from.toFloat()..to.toFloat(),
                // One stop per integer.
                step = 1f,
                live = snap,
                text = { value -> valueText(option, value.roundToInt().coerceIn(from, to), caption) },
                set = { value -> option.set(value.roundToInt().coerceIn(from, to)) },
            )
        }
        // Other sliders ride the normalised 0..1 axis the value set exposes.
        return SettingKind.Range(
            value = values.toSliderValue(option.get()).toFloat(),
            range = 0f..1f,
            step = 0f,
            live = snap,
            text = { value -> valueText(option, values.fromSliderValue(value.toDouble().coerceIn(0.0, 1.0)), caption) },
            set = { value -> option.set(values.fromSliderValue(value.toDouble().coerceIn(0.0, 1.0))) },
        )
    }

    /**
     * The option's own label for [value], or `null` when it cannot be produced.
     */
    private fun labelComponent(option: OptionInstance<Any>, value: Any): Component? =
        runCatching { (option as SettingsOptionInstanceAccessor).`polyplus$valueLabel`().apply(value) }.getOrNull()

    private fun labelOf(option: OptionInstance<Any>, value: Any): String = labelComponent(option, value)?.string ?: value.toString()

    /**
     * A value as the picker prints it: "On" rather than "Brightness: On" — the caption is the
     * row's own left side.
     */
    private fun valueText(option: OptionInstance<Any>, value: Any, caption: String): String {
        val component = labelComponent(option, value) ?: return value.toString()
        captionless(component, option)?.let { return it }
        val full = component.string
        for (prefix in listOf(caption, option.toString())) {
            if (prefix.isNotEmpty() && full.startsWith(prefix)) {
                // A label that is exactly the caption would strip to nothing, so the full label is
                // kept instead.
                return full.substring(prefix.length).trimSeparator().ifEmpty { full }
            }
        }
        return full
    }

    /**
     * Rebuilds the value component with the caption argument emptied.
     */
    private fun captionless(component: Component, option: OptionInstance<Any>): String? {
        val contents = component.contents as? TranslatableContents ?: return null
        val args = contents.args
        if (args.isEmpty()) return null
        val caption = args[0]
        // The first argument counts as the caption only when it carries the option's own key or
        // prints the same text as the option.
        val isCaption = when (caption) {
            is Component -> (caption.contents as? TranslatableContents)?.key == keyOf(option) || caption.string == option.toString()
            else -> false
        }
        if (!isCaption) return null
        val rest = args.copyOfRange(1, args.size)
        // The caption slot is filled with "", so a "%s: %s" label renders as ": On", and trimming
        // leaves "On"; an empty result falls through to the prefix match.
        return Component.translatable(contents.key, "", *rest).string.trimSeparator().takeIf(String::isNotEmpty)
    }

    /**
     * Strips leading colons, including the fullwidth colon used by CJK translations, and the
     * listed spacing characters, so "Brightness： On" and "Brightness: On" both leave "On".
     */
    private fun String.trimSeparator(): String = trim().trimStart(':', '：', ' ', ' ', ' ').trim()

    /**
     * The option's own tooltip text for its current value, or `null` when it has none.
     */
    private fun hint(option: OptionInstance<Any>): String? = runCatching {
        @Suppress("UNCHECKED_CAST")
        val supplier = (option as SettingsOptionInstanceAccessor).`polyplus$tooltip`() as OptionInstance.TooltipSupplier<Any>
        // A blank tooltip counts as none.
        supplier.apply(option.get())?.let { (it as SettingsTooltipAccessor).`polyplus$message`().string }?.takeIf(String::isNotBlank)
    }.getOrNull()

    /**
     * Writes the options to disk.
     */
    private fun save() {
        Minecraft.getInstance().options.save()
    }
}
