/*
 * Reads Minecraft option value sets through reflection, so settings screens can handle sliders,
 * cycle lists, integer ranges and enum values without linking against those nested types. Each
 * class is resolved by its named form first and then by its intermediary name mapped through
 * Fabric's mapping resolver. Each method is resolved the same way, trying both names. All lookups
 * run once, when the object initializes. Reflective calls go through call, which yields null when
 * the member or target is missing or the invocation throws, so callers must handle null results.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.OptionInstance
import net.minecraft.client.gui.components.CycleButton

/** Reflection bridge for legacy OptionInstance value sets, resolved by named or intermediary names. */
internal object LegacyValues {
    /**
     * Nested types are written with a dollar sign, the binary name form that Class.forName expects
     * for inner classes.
     */
    private const val OPTION = "net.minecraft.class_7172"
    private const val SLIDERABLE = "$OPTION\$class_7176"
    private const val CYCLEABLE = "$OPTION\$class_7305"
    private const val SLIDER_OR_CYCLE = "$OPTION\$class_7306"
    private const val INT_RANGE = "$OPTION\$class_7275"
    private const val SLIDERABLE_ENUM = "$OPTION\$class_12139"
    private const val SETTER = "$CYCLEABLE\$class_7274"

    fun valuesOf(option: OptionInstance<*>): Any? = call(valuesMethod, option)
    /**
     * These type checks return false, not null, when the type could not be resolved.
     */
    fun sliderable(values: Any) = sliderableType?.isInstance(values) == true
    fun cycleable(values: Any) = cycleableType?.isInstance(values) == true
    fun sliderOrCycle(values: Any) = sliderOrCycleType?.isInstance(values) == true

    /**
     * Null means the answer is unknown, which is distinct from a resolved false.
     */
    fun cycleButton(values: Any): Boolean? = call(createCycleButtonMethod, values) as? Boolean

    /** Whether slider changes are applied immediately; false when unknown. */
    fun applyImmediately(values: Any): Boolean = call(applyImmediatelyMethod, values) as? Boolean ?: false

    @Suppress("UNCHECKED_CAST")
    fun selectedList(values: Any): List<Any>? =
        (call(listSupplierMethod, values) as? CycleButton.ValueListSupplier<*>)?.selectedList as? List<Any>

    fun set(values: Any, option: OptionInstance<Any>, value: Any) {
        val setter = call(valueSetterMethod, values)
        // Falls back to option.set when the setter cannot be fetched, when no abstract setter
        // method was found, or when invoking it throws.
        if (setter == null || setterCall == null || runCatching { setterCall.invoke(setter, option, value) }.isFailure) {
            option.set(value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun enumValues(values: Any): List<Any>? = if (sliderableEnumType?.isInstance(values) == true) call(enumValuesMethod, values) as? List<Any> else null

    fun intRange(values: Any): Pair<Int, Int>? {
        if (intRangeType?.isInstance(values) != true) return null
        // Each elvis returns from the whole function. For example, a min of 0 with an unreadable
        // max gives null, not a partial pair.
        return (call(minInclusiveMethod, values) as? Int ?: return null) to (call(maxInclusiveMethod, values) as? Int ?: return null)
    }

    fun toSlider(values: Any, value: Any): Double? = call(toSliderMethod, values, value) as? Double
    fun fromSlider(values: Any, slider: Double): Any? = call(fromSliderMethod, values, slider)

    /**
     * Kotlin initializes these properties in textual order, so the type lookups must stay above
     * the method lookups that take them as owners.
     */
    private val sliderableType = type(SLIDERABLE, "net.minecraft.client.OptionInstance\$SliderableValueSet")
    private val cycleableType = type(CYCLEABLE, "net.minecraft.client.OptionInstance\$CycleableValueSet")
    private val sliderOrCycleType = type(SLIDER_OR_CYCLE, "net.minecraft.client.OptionInstance\$SliderableOrCyclableValueSet")
    private val intRangeType = type(INT_RANGE, "net.minecraft.client.OptionInstance\$IntRangeBase")
    private val sliderableEnumType = type(SLIDERABLE_ENUM, "net.minecraft.client.OptionInstance\$SliderableEnum")
    private val setterType = type(SETTER, "net.minecraft.client.OptionInstance\$CycleableValueSet\$ValueSetter")
    private val valuesMethod = method(OptionInstance::class.java, OPTION, "method_41754", "values", "()Lnet/minecraft/class_7172\$class_7178;")
    private val toSliderMethod = method(sliderableType, SLIDERABLE, "method_41765", "toSliderValue", "(Ljava/lang/Object;)D", Any::class.java)
    /**
     * A primitive double class is passed because a lookup with the boxed Double class would not
     * match this signature.
     */
    private val fromSliderMethod = method(sliderableType, SLIDERABLE, "method_41763", "fromSliderValue", "(D)Ljava/lang/Object;", Double::class.javaPrimitiveType!!)
    private val applyImmediatelyMethod = method(sliderableType, SLIDERABLE, "comp_2661", "applyValueImmediately", "()Z")
    private val listSupplierMethod = method(cycleableType, CYCLEABLE, "method_42721", "valueListSupplier", "()Lnet/minecraft/class_5676\$class_5680;")
    private val valueSetterMethod = method(cycleableType, CYCLEABLE, "comp_674", "valueSetter", "()Lnet/minecraft/class_7172\$class_7305\$class_7274;")
    private val createCycleButtonMethod = method(sliderOrCycleType, SLIDER_OR_CYCLE, "method_42722", "createCycleButton", "()Z")
    private val minInclusiveMethod = method(intRangeType, INT_RANGE, "comp_593", "minInclusive", "()I")
    private val maxInclusiveMethod = method(intRangeType, INT_RANGE, "comp_594", "maxInclusive", "()I")
    private val enumValuesMethod = method(sliderableEnumType, SLIDERABLE_ENUM, "comp_5052", "values", "()Ljava/util/List;")
    /**
     * The setter target is the first abstract method declared on the setter type, found by
     * scanning rather than by name.
     */
    private val setterCall = setterType?.declaredMethods?.firstOrNull { Modifier.isAbstract(it.modifiers) }?.apply { isAccessible = true }

    private fun call(method: Method?, target: Any?, vararg args: Any?) = if (method == null || target == null) null else runCatching { method.invoke(target, *args) }.getOrNull()
    /**
     * If the named class cannot be loaded, the mapped intermediary name is tried instead. The
     * result is null when both attempts fail.
     */
    private fun type(intermediary: String, named: String) = runCatching { Class.forName(named) }.getOrElse { runCatching { Class.forName(FabricLoader.getInstance().mappingResolver.mapClassName("intermediary", intermediary)) }.getOrNull() }
    private fun method(owner: Class<*>?, intermediaryOwner: String, intermediary: String, named: String, descriptor: String, vararg params: Class<*>): Method? {
        if (owner == null) return null
        // If mapping throws, mapped is null and only the named form is tried.
        val mapped = runCatching { FabricLoader.getInstance().mappingResolver.mapMethodName("intermediary", intermediaryOwner, intermediary, descriptor) }.getOrNull()
        // distinct prevents a second lookup when both names are equal. getDeclaredMethod sees only
        // methods declared on owner itself, not inherited ones.
        return listOfNotNull(named, mapped).distinct().firstNotNullOfOrNull { name -> runCatching { owner.getDeclaredMethod(name, *params).apply { isAccessible = true } }.getOrNull() }
    }
}
