// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): an integer option's
// range and step.
package net.caffeinemc.mods.sodium.api.config.option

class SteppedValidator(private val min: Int, private val max: Int, private val step: Int) {
    fun min(): Int = min

    fun max(): Int = max

    fun step(): Int = step
}
