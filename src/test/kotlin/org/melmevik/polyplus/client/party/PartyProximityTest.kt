/*
 * Checks PartyProximity.gains against a small client world with two real players placed 12 blocks
 * from the local player, one straight ahead and one square to the side. A third member is missing
 * from the world but reports the same location key. With a range of 20, proximity mode gives
 * distance-based gains and bearing-based pans; party mode gives every other member full gain. The
 * local player's own entry is left out of the result.
 */
package org.melmevik.polyplus.client.party

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.MemberLocation
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.PartySettings
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode

/** In proximity mode each member's voice is scaled by distance and panned by bearing (PartyProximity, as PartyVoice mixes it). */
class PartyProximityTest {
    @Test
    fun `in proximity mode voices fade with distance and pan to the member's side, one at our place out of the world goes quiet`() {
        // Reuses the running client when the program is already initialized; otherwise it starts
        // one, so the test also runs alone.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val range = PolyPlusConfig.voiceProximityRange
        val level = ClientLevel()
        fun member(name: String, x: Double, z: Double) =
            AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), name)).apply { snapTo(x, 64.0, z, 0f, 0f); level.addEntity(this) }
        val ahead = member("Ahead", 0.5, 12.5)
        val beside = member("Beside", 12.5, 0.5)
        val elsewhere = UUID.randomUUID().toString()
        // The local member's id, which the gains map is expected to leave out.
        val me = minecraft.user.getProfileId().toString()
        minecraft.loadLevel(level, "test")
        // The local player sits at (0.5, 64, 0.5). This puts Ahead 12 blocks along +z and Beside
        // 12 blocks along +x.
        minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) } // looks along +z
        try {
            PolyPlusConfig.voiceProximityRange = 20f
            val members = listOf(PartyMember(me), PartyMember(ahead.getUUID().toString()), PartyMember(beside.getUUID().toString()),
                PartyMember(elsewhere, state = MemberState(MemberLocation(key = "here"))))
            // The party's leader is the local member, and its voice mode is Proximity.
            val party = Party("p", me, settings = PartySettings(voiceMode = PartyVoiceMode.Proximity), members = members)
            val gains = PartyProximity.gains(party, "here")
            // The elsewhere member's key "here" matches the key passed in, so it stays in the map
            // even though it has no entity.
            assertEquals(setOf(ahead.getUUID().toString(), beside.getUUID().toString(), elsewhere), gains.keys)
            // 12 blocks with full volume to 4 and silence at 20: half volume.
            assertEquals(0.5f, gains.getValue(ahead.getUUID().toString()).gain, 1e-6f)
            // Straight ahead along the view direction gives a centred pan of 0.
            assertEquals(0f, gains.getValue(ahead.getUUID().toString()).pan, 1e-6f)
            assertEquals(0.5f, gains.getValue(beside.getUUID().toString()).gain, 1e-6f)
            // Square to the side along +x gives the extreme pan −1.
            assertEquals(-1f, gains.getValue(beside.getUUID().toString()).pan, 1e-6f)
            // No entity means no distance, so the member at our place but out of the world gets
            // gain 0.
            assertEquals(0f, gains.getValue(elsewhere).gain)

            val partyMode = PartyProximity.gains(party.copy(settings = PartySettings(voiceMode = PartyVoiceMode.Party)), "here")
            // In party mode all three others get gain 1, whatever their distance or presence.
            assertEquals(listOf(1f, 1f, 1f), partyMode.values.map { it.gain })
        } finally {
            // The range, player and level are put back so later tests get the client without this
            // world.
            PolyPlusConfig.voiceProximityRange = range
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
    }
}
