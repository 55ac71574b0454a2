// Stand-in for Minecraft's option (host class, not rebuilt): a caption, a tooltip per value, the
// value label ("toString"), the set of values it takes, its initial and current value and what runs
// when it changes; the value sets the settings pages tell apart (cycles, enum sliders, int ranges,
// 0..1 sliders).
package net.minecraft.client

import java.util.function.Consumer
import java.util.function.Function
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component

class OptionInstance<T>(
    private val caption: Component,
    private val tooltip: TooltipSupplier<T>,
    private val toString: Function<T, Component>,
    private val values: ValueSet<T>,
    private val initialValue: T,
    private val onValueUpdate: Consumer<T>,
) : org.melmevik.polyplus.mixin.client.access.SettingsOptionInstanceAccessor {
    /** SettingsOptionInstanceAccessor's fields, as Mixin merges it into the game's class. */
    @Suppress("UNCHECKED_CAST")
    override fun `polyplus$valueLabel`(): Function<Any, Component> = toString as Function<Any, Component>
    @Suppress("UNCHECKED_CAST")
    override fun `polyplus$tooltip`(): TooltipSupplier<Any> = tooltip as TooltipSupplier<Any>
    override fun `polyplus$caption`(): Component = caption

    /** An option with no tooltip whose label reads "Caption: value". */
    constructor(captionKey: String, values: ValueSet<T>, initialValue: T, onValueUpdate: Consumer<T> = Consumer {}) :
        this(
            Component.translatable(captionKey),
            TooltipSupplier { null },
            Function { value -> Component.translatable("options.generic_value", Component.translatable(captionKey), label(value as Any)) },
            values,
            initialValue,
            onValueUpdate,
        )

    private var value: T = initialValue

    fun get(): T = value

    /** Takes [value] when the value set allows it, else the initial value; runs the update hook on a change. */
    fun set(value: T) {
        val next = values.validateValue(value) ?: initialValue
        if (next != this.value) {
            this.value = next
            onValueUpdate.accept(next)
        }
    }

    fun values(): ValueSet<T> = values

    override fun toString(): String = caption.string

    /** Intermediary names of [get] and [set]. */
    fun method_41753(): T = get()

    fun method_41748(value: T) = set(value)

    fun interface TooltipSupplier<T> {
        fun apply(value: T): Tooltip?
    }

    interface ValueSet<T> {
        /** [value] if this set holds it, else null. */
        fun validateValue(value: T): T?
    }

    fun interface ValueSetter<T> {
        fun set(option: OptionInstance<T>, value: T)
    }

    interface ValueListSupplier<T> {
        val selectedList: List<T>
    }

    interface CycleableValueSet<T> : ValueSet<T> {
        fun valueListSupplier(): ValueListSupplier<T>

        /** By default a cycle sets the option's value. */
        fun valueSetter(): ValueSetter<T> = ValueSetter { option, value -> option.set(value) }
    }

    interface SliderableValueSet<T> : ValueSet<T> {
        fun toSliderValue(value: T): Double

        fun fromSliderValue(slider: Double): T

        fun applyValueImmediately(): Boolean = true
    }

    interface SliderableOrCyclableValueSet<T> : CycleableValueSet<T>, SliderableValueSet<T> {
        fun createCycleButton(): Boolean
    }

    /** A cycle over fixed values, booleans among them. */
    class Enum<T>(private val values: List<T>) : CycleableValueSet<T> {
        override fun validateValue(value: T): T? = value.takeIf { it in values }

        override fun valueListSupplier(): ValueListSupplier<T> = object : ValueListSupplier<T> {
            override val selectedList: List<T> get() = values
        }
    }

    /** A slider over fixed values, one stop each. */
    class SliderableEnum<T>(private val values: List<T>) : SliderableValueSet<T> {
        fun values(): List<T> = values

        override fun validateValue(value: T): T? = value.takeIf { it in values }

        override fun toSliderValue(value: T): Double = if (values.size < 2) 0.0 else values.indexOf(value).coerceAtLeast(0) / (values.size - 1).toDouble()

        override fun fromSliderValue(slider: Double): T = values[Math.round(slider * (values.size - 1)).toInt().coerceIn(0, values.size - 1)]
    }

    /** Whole numbers between two bounds. */
    interface IntRangeBase : SliderableValueSet<Int> {
        fun minInclusive(): Int

        fun maxInclusive(): Int

        override fun validateValue(value: Int): Int? = value.takeIf { it in minInclusive()..maxInclusive() }

        override fun toSliderValue(value: Int): Double = (value - minInclusive()).toDouble() / (maxInclusive() - minInclusive()).coerceAtLeast(1)

        override fun fromSliderValue(slider: Double): Int = minInclusive() + Math.round(slider * (maxInclusive() - minInclusive())).toInt()
    }

    class IntRange(private val minInclusive: Int, private val maxInclusive: Int) : IntRangeBase {
        override fun minInclusive(): Int = minInclusive

        override fun maxInclusive(): Int = maxInclusive
    }

    /** A 0..1 slider. */
    object UnitDouble : SliderableValueSet<Double> {
        override fun validateValue(value: Double): Double? = value.takeIf { it in 0.0..1.0 }

        override fun toSliderValue(value: Double): Double = value

        override fun fromSliderValue(slider: Double): Double = slider
    }

    companion object {
        @JvmField
        val BOOLEAN_VALUES: CycleableValueSet<Boolean> = Enum(listOf(true, false))

        private fun label(value: Any): Component = when (value) {
            is Boolean -> Component.translatable(if (value) "options.on" else "options.off")
            is NarratorStatus -> value.getName()
            is CameraType -> Component.literal(value.name)
            else -> Component.literal(value.toString())
        }

        @JvmStatic
        fun createBoolean(captionKey: String, initialValue: Boolean): OptionInstance<Boolean> = OptionInstance(captionKey, BOOLEAN_VALUES, initialValue)
    }
}
