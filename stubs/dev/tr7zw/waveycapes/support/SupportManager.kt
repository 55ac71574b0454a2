// Stand-in for WaveyCapes' support manager (another mod, not served; PolyPlus reaches it by
// reflection): the mod supports it asks about each player's cape.
package dev.tr7zw.waveycapes.support

object SupportManager {
    @JvmField
    val mods: MutableSet<ModSupport> = LinkedHashSet()
}
