package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_24605386
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_72624737
import net.minecraft.unmapped.C_88014908
import org.melmevik.oneconfig.internal.legacy.PlayerSkin
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.AvatarRole
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

object LobbyScene {
    /** Ticks between checks for the party changing. */
    private const val FRIEND_SYNC_TICKS = 40

    private const val AVATAR_ID_BASE = 1_347_174_746

    private var session: LobbySession? = null

    /**
     * Latest input reading, null while the session has no inputs. It is published whole, so a
     * reader copies the reference once and takes every value from that one sample.
     */
    @Volatile
    private var driven: Driven? = null
    private var inputsFailed = false

    /** Sets up the lobby team, then puts everyone on their slot. */
    private fun spawnAvatars(
        mc: Minecraft,
        level: C_34399650,
        listener: C_88014908,
        stage: LobbyStage,
        cast: LobbyCast,
    ): List<LobbyAvatar> {
        @Suppress("DEPRECATION")
        val scoreboard = level.m_63054104().m_58841967("lobby")

        scoreboard.m_09939469(C_72624737.C_57654234.f_95438097)

        return castAvatars(mc, level, listener, stage, cast)
    }

    /** You on the first slot, then the party and the background on theirs. */
    private fun castAvatars(
        mc: Minecraft,
        level: C_34399650,
        listener: C_88014908,
        stage: LobbyStage,
        cast: LobbyCast,
    ): List<LobbyAvatar> {
        // Ids count up from the base, one per avatar, so each avatar in the scene gets its own id.
        var nextId = AVATAR_ID_BASE
        val avatars = mutableListOf<LobbyAvatar>()

        val localProfile = GameProfile(ClientPlatform.localPlayerUuid(), mc.gameProfile.name)
        val localSkin = mc.m_00917909().getOrLoad(localProfile)
        val local = LobbyAvatar(
            level,
            localProfile,
            localProfile.name,
            lobbyLocal = true,
            slot = stage.slots.first(),
            skin = { localSkin.getNow(null) ?: PlayerSkin(C_24605386.m_86876235(localProfile.id)) },
        )
        enter(level, listener, local, nextId++)
        avatars += local

        // zip stops at the shorter list, and slot 0 is kept for you: with 6 party members and 5
        // slots, only 4 are cast.
        for ((friend, slot) in cast.party.zip(stage.slots.drop(1)) + cast.background.zip(stage.background)) {
            val avatar = friendAvatar(level, friend, slot)
            enter(level, listener, avatar, nextId++)
            friend.whereabouts?.let(avatar::conjure) // somewhere they already are, before you see them
            avatars += avatar
        }

        subscribe(avatars)
        return avatars
    }

    /** Subscribes to the cosmetics of everyone but you, when driven and online services are allowed. */
    private fun subscribe(avatars: List<LobbyAvatar>) {
        // Without driven inputs or consent to online services, nobody is subscribed.
        if (driven == null || !PrivacyConsent.allowsOnlineServices()) return
        val others = avatars.filterNot { it.lobbyLocal() }.map { it.m_90846921().toString() }
        if (others.isNotEmpty()) CosmeticSync.subscribeFriends(others)
    }

    /** A friend's avatar on the given slot, wearing their skin. */
    private fun friendAvatar(level: C_34399650, friend: LobbyFriend, slot: LobbySlot): LobbyAvatar =
        LobbyAvatar(level, GameProfile(friend.uuid, friend.name), friend.name, lobbyLocal = false, slot = slot) { LobbyFriends.skin(friend) }

    /** Puts the avatar's gaze and emotes under the driven inputs. */
    private fun drive(avatar: LobbyAvatar) {
        avatar.gaze.driven = true
        // Emotes run on the lobby's motion clock, in milliseconds.
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`().clock = { (motionSeconds() * 1000.0).toLong() }
    }

    /** Gives the avatar its id, stands it on its rest slot, and adds it to the level and the lobby team. */
    private fun enter(level: C_34399650, listener: C_88014908, avatar: LobbyAvatar, id: Int) {
        val spawn = avatar.rest
        avatar.id = id
        if (driven != null) drive(avatar)
        LobbyCompat.snapEntity(avatar, spawn.pos, spawn.yaw)
        avatar.yHeadRot = spawn.yaw
        avatar.yBodyRot = spawn.yaw
        level.m_34714727(avatar.id, avatar)
        level.m_63054104().m_25588812(avatar.m_98997855(), "lobby")
    }

    /** Polls the local friend list while not driven, recasting every few ticks once the scene has started. */
    private fun syncFriends(mc: Minecraft, scene: Live) {
        // Driven inputs bring their own cast.
        if (driven != null) return
        LobbyFriends.tick()
        if (!scene.started) return
        // The counter only runs once the scene has started, so a recast comes every 40 ticks after
        // that.
        if (++scene.friendTicks < FRIEND_SYNC_TICKS) return
        scene.friendTicks = 0
        recast(mc, scene, LobbyFriends.cast())
    }

    /** Brings the stage in line with a new cast: moved friends walk to a free slot, dropped ones leave, newcomers arrive. */
    private fun recast(mc: Minecraft, scene: Live, cast: LobbyCast) {
        // Update where each friend already on stage is; one whose place changed stops its emote.
        for (friend in cast.party + cast.background) {
            scene.avatars.firstOrNull { it.m_90846921() == friend.uuid }?.let { gaze ->
                if (gaze.project(friend.whereabouts)) (gaze as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            }
        }

        val party = cast.party.mapTo(HashSet()) { it.uuid }
        val background = cast.background.mapTo(HashSet()) { it.uuid }

        for (avatar in scene.avatars.filterNot { it.lobbyLocal() }) {
            val slots = when (avatar.m_90846921()) {
                in party -> scene.stage.slots
                in background -> scene.stage.background
                else -> null
            }
            // Slots are matched by identity, not equality.
            if (slots != null && slots.any { it === avatar.rest }) continue // still in the part, and already on it

            // A slot is free only if no avatar on stage rests on it.
            val slot = slots?.firstOrNull { slot -> scene.avatars.none { it.rest === slot } }
            if (slot == null) {
                // No part any more, or no free slot in it: a projected avatar is dismissed, any other leaves.
                if (avatar.projection > 0.0) avatar.dismiss() else leave(scene, avatar)
                continue
            }

            LobbyEntrance.walk(scene.level, avatar, slot, scene.avatars, tick()) { view(mc, scene, it) }
        }

        val arrivals = arrive(scene, cast.party, scene.stage.slots) +
            arrive(scene, cast.background, scene.stage.background)
        if (arrivals.isEmpty()) return

        // Spectral arrivals skip the entrance plan but still get their cosmetics subscribed below.
        LobbyEntrance.plan(scene.level, arrivals.filterNot { it.spectral }, scene.avatars, tick()) { view(mc, scene, it) }
        subscribe(arrivals)
    }

    /** Reads the session's inputs into [driven]; on failure keeps the last reading, or a neutral one. */
    private fun sample(mc: Minecraft) {
        val inputs = session?.inputs
        if (inputs == null) {
            // Clearing the reading sends pointer and aspect back to the live window and mouse.
            driven = null
            return
        }

        driven = runCatching { read(mc, inputs) }
            .onFailure {
                // Only the first failure is logged. Nothing here clears the flag, so later
                // failures stay silent.
                if (!inputsFailed) LOBBY_LOGGER.warn("Lobby inputs failed", it)
                inputsFailed = true
            }
            .getOrElse {
                // A failed read keeps the previous sample. Only on the first failure with none is
                // a neutral one built, with the clock already inside the 0 to 24000 range that
                // read() produces.
                driven ?: Driven(
                    elapsed = 0.0,
                    clock = 6_000L,
                    mouseX = 0.5f,
                    mouseY = 0.5f,
                    aspect = windowAspect(mc),
                    cast = LobbyCast(emptyList(), emptyList()),
                    reveal = LobbyReveal.WAVE,
                )
            }
    }

    private fun read(mc: Minecraft, inputs: LobbyInputs): Driven {
        val others = inputs.others()
        val aspect = inputs.aspect()
        // NaN or infinite time reads as 0, and negative time is clamped to 0.
        val elapsed = inputs.elapsedSeconds().takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        // floorMod keeps negative clocks in range, so -1000 becomes 23000 and 25000 becomes 1000.
        val clock = Math.floorMod(inputs.clock(), 24_000L)
        val mouseX = unit(inputs.mouseX())
        val mouseY = unit(inputs.mouseY())
        // A NaN, infinite, zero or negative aspect falls back to the window's own.
        val viewAspect = aspect.takeIf { it.isFinite() && it > 0.0 } ?: windowAspect(mc)
        val cast = LobbyCast(
            party = castOf(others, AvatarRole.PARTY),
            background = castOf(others, AvatarRole.BACKGROUND),
        )
        // An unknown reveal id falls back to WAVE instead of failing the whole reading.
        val reveal = LobbyReveal.byId(inputs.reveal()) ?: LobbyReveal.WAVE
        return Driven(
            elapsed = elapsed,
            clock = clock,
            mouseX = mouseX,
            mouseY = mouseY,
            aspect = viewAspect,
            cast = cast,
            reveal = reveal,
        )
    }

    /**
     * NaN or infinite coordinates fall back to the centre; others are clamped, so 1.7 becomes 1
     * and -0.2 becomes 0.
     */
    private fun unit(value: Float): Float =
        if (value.isFinite()) value.coerceIn(0f, 1f) else 0.5f

    /**
     * Repeated ids keep only their first entry, so nobody is cast twice.
     */
    private fun castOf(others: List<Avatar>, role: AvatarRole): List<LobbyFriend> =
        others.distinctBy { it.id() }.filter { it.role() == role }.map { LobbyFriend(it.id(), it.name()) }

    private fun windowAspect(mc: Minecraft): Double =
        mc.window.width.toDouble() / mc.window.height.coerceAtLeast(1)

    private fun viewAspect(mc: Minecraft): Double {
        // The volatile field is copied once, so the null check and the value come from the same
        // sample.
        val driven = driven
        return driven?.aspect ?: windowAspect(mc)
    }

    /** The pointer across the view, from 0 to 1. */
    private fun pointerX(mc: Minecraft): Double {
        val driven = driven
        return if (driven != null) driven.mouseX.toDouble()
        else (LobbyCompat.mouseX(mc) / mc.window.screenWidth.coerceAtLeast(1)).coerceIn(0.0, 1.0)
    }

    private fun pointerY(mc: Minecraft): Double {
        val driven = driven
        return if (driven != null) driven.mouseY.toDouble()
        else (LobbyCompat.mouseY(mc) / mc.window.screenHeight.coerceAtLeast(1)).coerceIn(0.0, 1.0)
    }
}
