// Test stand-in for WaveyCapes' SupportManager (the mod isn't on this machine; PolyPlus reaches it by reflection): the
// mod supports it asks about each player's cape.
package dev.tr7zw.waveycapes.support

object SupportManager {
    @JvmField
    val mods: MutableSet<ModSupport> = LinkedHashSet()
}
