/*
 * Drops an avatar from a height onto its rest position. begin places it offset from rest and
 * starts the fall emote. advance steps it down with growing speed until it lands, then crouches it
 * and calls LobbyEntrance.land. Later settle calls stand it up and wave.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

private class DropIn(start: Long, private val level: C_34399650, private val height: Double) : LobbyMotion(start) {
    private var fall = START_FALL
    private var offset = height
    private var crouching = 0

    override fun begin(avatar: LobbyAvatar) {
        avatar.place(avatar.rest.pos.m_88858529(0.0, offset, 0.0), avatar.rest.yaw)
        LobbyEntrance.fallPose()?.let { (avatar as PlayerEmotesAccess).`polyplus$emoteController`().play(it) }
    }

    override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
        // Speed grows by 0.16 per call from 1.1. For height 3, offset goes 1.74, then 0.32, then
        // -1.26, so it lands on the third call.
        fall += GRAVITY
        offset -= fall
        if (offset > 0.0) {
            avatar.place(avatar.rest.pos.m_88858529(0.0, offset, 0.0), avatar.rest.yaw)
            return false
        }
        // Any overshoot below zero is snapped back to the exact rest position.
        avatar.place(avatar.rest.pos, avatar.rest.yaw)
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
        (avatar as C_42232651).setPose(LobbyPose.CROUCHING)
        crouching = CROUCH_TICKS
        LobbyEntrance.land(level, avatar.rest.pos, height)
        // Returns true only on the landing step.
        return true
    }

    override fun settle(avatar: LobbyAvatar) {
        // With 7, the seventh settle call after landing stands the avatar and waves; at 0 nothing
        // happens.
        if (crouching > 0 && --crouching <= 0) {
            (avatar as C_42232651).setPose(LobbyPose.STANDING)
            LobbyEntrance.wave(avatar)
        }
    }

    companion object {
        private const val START_FALL = 1.1
        private const val GRAVITY = 0.16
        private const val CROUCH_TICKS = 7
    }
}
