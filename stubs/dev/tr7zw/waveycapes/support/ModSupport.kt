// Test stand-in for WaveyCapes' ModSupport: what a mod answers about a player's cape.
package dev.tr7zw.waveycapes.support

import dev.tr7zw.transition.mc.entitywrapper.PlayerWrapper

interface ModSupport {
    fun shouldBeUsed(player: PlayerWrapper): Boolean
}
