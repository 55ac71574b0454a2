package org.melmevik.polyplus.client.lobby

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.audio.Channel
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.ChannelAccess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.client.access.ChannelAccessor
import org.melmevik.polyplus.mixin.client.access.ChannelHandleAccessor
import org.melmevik.polyplus.mixin.client.lobby.MixinSoundEngine

/** The lobby's layered sounds start together once every one of them has reached play. */
class LobbySoundGateTest {
    // A channel whose AL stream is not up yet, so the gate starts it without an AL call.
    private class Held(private val id: Int) : Channel(id), ChannelAccessor {
        override fun `polyplus$source`() = id
        override fun `polyplus$initialized`() = AtomicBoolean(false)
    }

    private class Handle(private val channel: Channel) : ChannelAccess.ChannelHandle(channel), ChannelHandleAccessor {
        override fun `polyplus$channel`() = channel
    }

    private val registered = HashMap<Any, Any>()

    /** SoundEngine.play's registration of [sound] with its channel, as MixinSoundEngine wraps it. */
    private fun register(sound: SoundInstance, channel: Channel) {
        MixinSoundEngine::class.java.declaredMethods.first { it.name == "polyplus\$bindLobbyChannel" }
            .apply { isAccessible = true }
            .invoke(MixinSoundEngine(), registered, sound, Handle(channel), Operation<Any?> { registered.put(it[1], it[2]) })
    }

    @Test
    fun `held sounds start as one group when the last of them reaches play, then the next group follows`() {
        val music = object : SoundInstance {}
        val rain = object : SoundInstance {}
        val wind = object : SoundInstance {}
        val (musicChannel, rainChannel, windChannel) = listOf(Held(1), Held(2), Held(3))
        val group = LobbySoundGate.hold(listOf(music, rain))
        val next = LobbySoundGate.hold(listOf(wind), after = group, delayNanos = 1_000_000)
        register(music, musicChannel)
        register(rain, rainChannel)
        register(wind, windChannel)
        assertEquals(3, registered.size)
        // Each channel's play is gated (MixinChannel): true holds the vanilla start back.
        assertTrue(LobbySoundGate.play(musicChannel))
        assertEquals(0L, group.startedAt)
        assertTrue(LobbySoundGate.play(rainChannel))
        assertNotEquals(0L, group.startedAt)
        // The chained group waits for its timer, not for its sounds.
        assertTrue(LobbySoundGate.play(windChannel))
        val deadline = System.nanoTime() + 2_000_000_000L
        while (next.startedAt == 0L && System.nanoTime() < deadline) Thread.sleep(5)
        assertTrue(next.startedAt >= group.startedAt + 1_000_000)
        // A channel of no held sound plays at once.
        assertFalse(LobbySoundGate.play(Held(4)))
    }
    @Test
    fun `a forgotten sound no longer holds its group back, and a cancelled group frees its followers' channels`() {
        val music = object : SoundInstance {}
        val lost = object : SoundInstance {}
        val wind = object : SoundInstance {}
        val (musicChannel, windChannel) = listOf(Held(5), Held(6))
        val group = LobbySoundGate.hold(listOf(music, lost))
        val next = LobbySoundGate.hold(listOf(wind), after = group, delayNanos = 60_000_000_000)
        register(music, musicChannel)
        register(wind, windChannel)
        assertTrue(LobbySoundGate.play(musicChannel))
        LobbySoundGate.forget(group, lost)
        assertNotEquals(0L, group.startedAt)
        LobbySoundGate.cancel(group)
        // The chained group went with it: its channel now plays by itself.
        assertFalse(LobbySoundGate.play(windChannel))
        assertEquals(0L, next.startedAt)
    }

    @Test
    fun `a group whose sounds were all forgotten still starts the group chained after it`() {
        val lost = object : SoundInstance {}
        val wind = object : SoundInstance {}
        val windChannel = Held(7)
        val group = LobbySoundGate.hold(listOf(lost))
        val next = LobbySoundGate.hold(listOf(wind), after = group, delayNanos = 1_000_000)
        register(wind, windChannel)
        assertTrue(LobbySoundGate.play(windChannel))
        LobbySoundGate.forget(group, lost)
        val deadline = System.nanoTime() + 2_000_000_000L
        while (next.startedAt == 0L && System.nanoTime() < deadline) Thread.sleep(5)
        assertNotEquals(0L, next.startedAt)
    }
}
