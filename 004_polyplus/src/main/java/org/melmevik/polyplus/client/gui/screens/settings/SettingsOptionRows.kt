package org.melmevik.polyplus.client.gui.screens.settings

import java.lang.reflect.Field
import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2477
import net.minecraft.class_2561
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_7172
import org.melmevik.polyplus.mixin.client.access.SettingsOptionInstanceAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsTooltipAccessor

/**
 * Builds [SettingRow]s out of vanilla option instances. A row bound this way edits the live option directly.
 */
object SettingsOptionRows {

    /** A translation key, as opposed to a literal string (see [caption]). */
    private val keyLike = Regex("^[a-z0-9_]+(\\.[A-Za-z0-9_]+)+$")

    /**
     * Returns null when the option maps to no known kind, so callers can skip it. A non-null hint
     * replaces the option's own tooltip.
     */
    fun row(instance: class_7172<*>, wide: Boolean = false, enabled: Boolean = true, hint: String? = null): SettingRow? {
        // The value type is erased to Any so that every option passes through the same helpers.
        val option = instance as class_7172<Any>
        val label = caption(option)
        val kind = kindOf(option, label) ?: return null
        return SettingRow(key = keyOf(option), label = label, tooltip = hint ?: hint(option), kind = kind, enabled = enabled, wide = wide, reset = reset(option))
    }

    /**
     * The option's initial-value field, looked up once under its named or its intermediary name.
     */
    private val initialValue: Field? by lazy {
        val intermediary = runCatching {
            // The mapping lookup can throw. A failure leaves only the named candidate to try.
            FabricLoader.getInstance().mappingResolver.mapFieldName("intermediary", "net.minecraft.class_7172", "field_37866", "Ljava/lang/Object;")
        }.getOrNull()
        // distinct stops the same field being tried twice when the resolver gives back
        // "initialValue" itself.
        listOfNotNull("initialValue", intermediary).distinct().firstNotNullOfOrNull { name ->
            runCatching { class_7172::class.java.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()
        }
    }

    /**
     * Compares the option against the value it was created with and offers to put that value back.
     */
    fun reset(option: class_7172<Any>): SettingReset? {
        val field = initialValue ?: return null
        // An unreadable field or a null initial value means no reset is offered.
        val initial = runCatching { field.get(option) }.getOrNull() ?: return null
        // Values are compared with equals, so boxed numbers with the same value count as default.
        return SettingReset(isDefault = option.method_41753() == initial) {
            assign(option, initial)
            save()
        }
    }

    /**
     * Cycleable options are written through [LegacyValues.set]; everything else is set on the option directly.
     */
    private fun assign(option: class_7172<Any>, value: Any) {
        val binding = LegacyValues.valuesOf(option)
        // Cycleable options go through LegacyValues.set, as the toggle and choice rows do.
        if (binding != null && LegacyValues.cycleable(binding)) {
            LegacyValues.set(binding, option, value)
        } else {
            option.method_41748(value)
        }
    }

    /**
     * The caption's translation key, or the option's string form when the caption isn't translatable.
     */
    fun keyOf(option: class_7172<*>): String {
        val caption = runCatching { (option as SettingsOptionInstanceAccessor).`polyplus$caption`() }.getOrNull()
        return (caption?.method_10851() as? class_2588)?.method_11022() ?: option.toString()
    }

    /**
     * The value label without the caption that vanilla puts in front of it. The caption is removed as a prefix,
     * together with whatever separator follows it.
     */
    private fun valueText(option: class_7172<Any>, value: Any, caption: String): String {
        val label = labelComponent(option, value) ?: return value.toString()
        captionless(label, option)?.let { return it }
        val full = label.string
        // The caption is tried first, then the option's string form. ifEmpty keeps the full label
        // when stripping would leave nothing.
        return listOf(caption, option.toString()).firstNotNullOfOrNull { prefix ->
            if (prefix.isNotEmpty() && full.startsWith(prefix)) trimSeparator(full.substring(prefix.length)).ifEmpty { full } else null
        } ?: full
    }

    /**
     * The same label with the caption removed as an *argument* rather than as text: the label is translated again
     * with an empty first argument.
     */
    private fun captionless(label: class_2561, option: class_7172<Any>): String? {
        val translatable = label.method_10851() as? class_2588 ?: return null
        val args = translatable.method_11023()
        if (args.isEmpty()) return null
        val head = args[0]
        // The first argument only counts as the caption if it has the same key or the same text.
        val isCaption = head is class_2561 && (
            (head.method_10851() as? class_2588)?.method_11022() == keyOf(option) || head.string == option.toString()
        )
        if (!isCaption) return null
        val rest = args.copyOfRange(1, args.size)
        // For example, "%s: %s" with ("Brightness", "50%") is rebuilt as ": 50%", which trims to
        // "50%".
        return trimSeparator(class_2561.method_43469(translatable.method_11022(), "", *rest).string).ifEmpty { null }
    }

    /**
     * Strips surrounding whitespace, then leading colons (ASCII and full-width) and space
     * characters.
     */
    private fun trimSeparator(text: String): String =
        text.trim().trimStart(':', '：', ' ', ' ', ' ').trim()

    /** The option's own label component for [value], or null when it can't be produced. */
    private fun labelComponent(option: class_7172<Any>, value: Any): class_2561? =
        runCatching { (option as SettingsOptionInstanceAccessor).`polyplus$valueLabel`().apply(value) as? class_2561 }.getOrNull()

    private fun labelOf(option: class_7172<Any>, value: Any): String =
        labelComponent(option, value)?.string ?: value.toString()

    /** [option]'s tooltip text for its current value, or null when there is none or it is blank. */
    private fun hint(option: class_7172<Any>): String? =
        runCatching {
            val tooltip = ((option as SettingsOptionInstanceAccessor).`polyplus$tooltip`() as class_7172.class_7277<Any>)
                .apply(option.method_41753()) ?: return null
            (tooltip as SettingsTooltipAccessor).`polyplus$message`().string.takeIf { it.isNotBlank() }
        }.getOrNull()

    /**
     * Called after every change the row makes.
     */
    private fun save() = class_310.method_1551().field_1690.method_1640()

    /**
     * The caption, as a string worth drawing. When the caption is a translation key the game has no text for, or a
     * literal that looks like a key, the caption is taken from the text before the colon in the value label instead.
     */
    private fun caption(option: class_7172<Any>): String {
        val plain = option.toString()
        val key = keyOf(option)
        // With a translatable caption, the key is missing when the language has no entry for it.
        // With a literal caption, it is missing only if it looks like a key.
        val missing = if (key != plain) !class_2477.method_10517().method_4678(key) else keyLike.matches(plain)
        if (!missing) return plain

        val sample = labelOf(option, option.method_41753())
        // A label such as "FOV: 70" gives "FOV". With no colon, the plain caption is used.
        return sample.substringBefore(':', "").trim().ifEmpty { plain }
    }

    private fun kindOf(option: class_7172<Any>, caption: String): SettingKind? {
        val binding = LegacyValues.valuesOf(option) ?: return null
        // Using == false keeps a null answer from counting as "not a cycle button".
        if (LegacyValues.sliderOrCycle(binding) && LegacyValues.cycleButton(binding) == false) {
            return slider(option, binding, caption)
        }
        if (LegacyValues.cycleable(binding)) {
            val values = LegacyValues.selectedList(binding) ?: return null
            val current = option.method_41753()
            // An option whose two values are both booleans is drawn as a checkbox.
            if (current is Boolean && values.size == 2 && values.all { it is Boolean }) {
                return SettingKind.Toggle(current as Boolean) { onOff ->
                    @Suppress("UNCHECKED_CAST")
                    LegacyValues.set(binding, option, onOff as Any)
                    save()
                }
            }
            return choice(option, values, caption) { pick ->
                LegacyValues.set(binding, option, pick)
            }
        }
        // Enum-backed options are set on the live option directly.
        LegacyValues.enumValues(binding)?.let { values ->
            return choice(option, values, caption) { pick ->
                @Suppress("UNCHECKED_CAST") option.method_41748(pick as Any)
            }
        }
        // Sliderable options are tried last, after the cycle and enum checks.
        if (LegacyValues.sliderable(binding)) return slider(option, binding, caption)
        return null
    }

    private fun choice(option: class_7172<Any>, values: List<Any>, caption: String, apply: (Any) -> Unit): SettingKind? {
        // An empty list gives no row.
        if (values.isEmpty()) return null
        // A current value missing from the list is put at its head so it stays selectable.
        val current = option.method_41753()
        // For example, current 7 with values [1, 2] gives [7, 1, 2], and 7 is selected at index 0.
        val choices = if (values.any { it == current }) values else listOf(current) + values
        return SettingKind.Choice(
            choices.map { valueText(option, it, caption) },
            choices.indexOf(current),
            { onSelect -> choices.getOrNull(onSelect)?.let { apply(it); save() } },
        )
    }

    private fun slider(option: class_7172<Any>, binding: Any, caption: String): SettingKind? {
        val live = LegacyValues.applyImmediately(binding)
        val ints = LegacyValues.intRange(binding)
        if (ints != null) {
            val (min, max) = ints.first to ints.second
            // A non-Int value starts at min, and a stored value outside the range is clamped.
            val start = (option.method_41753() as? Int ?: min).coerceIn(min, max)
            return SettingKind.Range(
                value = start.toFloat(),
                range = min.toFloat()..max.toFloat(),
                steps = 1f,
                liveUpdate = live,
                valueText = { raw -> valueText(option, raw.roundToInt().coerceIn(min, max), caption) },
                setter = { raw -> option.method_41748(raw.roundToInt().coerceIn(min, max)) },
            )
        }
        // Other sliders work on a 0..1 position. A value that cannot be mapped gives no row.
        val start = LegacyValues.toSlider(binding, option.method_41753()) ?: return null
        return SettingKind.Range(
            value = start.toFloat(),
            range = 0f..1f,
            steps = 0f,
            liveUpdate = live,
            valueText = { raw ->
                LegacyValues.fromSlider(binding, raw.toDouble().coerceIn(0.0, 1.0))?.let { valueText(option, it, caption) } ?: ""
            },
            setter = { raw ->
                LegacyValues.fromSlider(binding, raw.toDouble().coerceIn(0.0, 1.0))?.let { option.method_41748(it) }
            },
        )
    }
}
