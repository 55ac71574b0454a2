// Stand-in for Minecraft's player statistics (host class, not rebuilt): each stat's value.
package net.minecraft.stats

open class StatsCounter {
    private val values = HashMap<String, Int>()

    fun getValue(stat: String): Int = values[stat] ?: 0

    fun setValue(stat: String, value: Int) {
        values[stat] = value
    }
}
