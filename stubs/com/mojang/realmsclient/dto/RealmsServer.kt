// Stand-in for the Realms client's realm record (host library, not rebuilt): what the realm list
// shows of one realm: id, name, owner, state, expiry, players, world slots, version compatibility.
package com.mojang.realmsclient.dto

import java.util.UUID

/**
 * One realm is held as public mutable fields with defaults (id -1, state CLOSED, no players, no
 * slots, compatibility UNVERIFIABLE) that callers set directly, unlike Minecraft's RealmsServer,
 * whose values come from parsing the Realms service's JSON answer.
 */
class RealmsServer {
    @JvmField var id = -1L
    @JvmField var remoteSubscriptionId: String? = null
    @JvmField var name: String? = null
    @JvmField var motd: String? = null
    @JvmField var state: State = State.CLOSED
    @JvmField var owner: String? = null
    @JvmField var ownerUUID: UUID = UUID(0L, 0L)
    @JvmField var players: List<PlayerInfo>? = null
    @JvmField var slots: Map<Int, RealmsWorldOptions> = emptyMap()
    @JvmField var expired = false
    @JvmField var expiredTrial = false
    @JvmField var daysLeft = 0
    @JvmField var worldType: WorldType = WorldType.NORMAL
    @JvmField var isHardcore = false
    @JvmField var gameMode = 0
    @JvmField var activeSlot = 1
    @JvmField var minigameName: String? = null
    @JvmField var minigameId = -1
    @JvmField var minigameImage: String? = null
    @JvmField var parentRealmId = -1L
    @JvmField var parentWorldName: String? = null
    @JvmField var activeVersion = ""
    @JvmField var compatibility = Compatibility.UNVERIFIABLE
    @JvmField var image: RealmsServerImage? = null

    enum class State {
        CLOSED, OPEN, UNINITIALIZED;

        companion object {
            /** Intermediary names of [CLOSED], [OPEN] and [UNINITIALIZED]. */
            val field_19433: State get() = CLOSED
            val field_19434: State get() = OPEN
            val field_19435: State get() = UNINITIALIZED
        }
    }

    enum class WorldType { NORMAL, MINIGAME, ADVENTUREMAP, EXPERIENCE, INSPIRATION }

    enum class Compatibility {
        UNVERIFIABLE, INCOMPATIBLE, RELEASE_TYPE_INCOMPATIBLE, NEEDS_DOWNGRADE, NEEDS_UPGRADE, COMPATIBLE;

        fun isCompatible(): Boolean = this == COMPATIBLE

        fun needsUpgrade(): Boolean = this == NEEDS_UPGRADE

        companion object {
            /** Intermediary names, in the two numberings the callers use. */
            val field_46698: Compatibility get() = INCOMPATIBLE
            val field_46699: Compatibility get() = NEEDS_DOWNGRADE
            val field_46700: Compatibility get() = NEEDS_UPGRADE
            val field_51817: Compatibility get() = RELEASE_TYPE_INCOMPATIBLE
            val field_41898: Compatibility get() = NEEDS_UPGRADE
            val field_41899: Compatibility get() = NEEDS_DOWNGRADE
            val field_41900: Compatibility get() = INCOMPATIBLE
            val field_41901: Compatibility get() = RELEASE_TYPE_INCOMPATIBLE
        }
    }

    /** Sorts realms the player owns before the others, then by name. */
    class McoServerComparator(private val refOwner: String) : Comparator<RealmsServer> {
        override fun compare(a: RealmsServer, b: RealmsServer): Int =
            compareValuesBy(a, b, { it.owner != refOwner }, { it.expired }, { it.name.orEmpty().lowercase() })
    }

    fun isMinigameActive(): Boolean = worldType == WorldType.MINIGAME

    fun isSnapshotRealm(): Boolean = parentRealmId != -1L

    fun isCompatible(): Boolean = compatibility.isCompatible()

    fun needsUpgrade(): Boolean = compatibility.needsUpgrade()

    /** Intermediary names of the fields and methods above. */
    val field_22599: Long get() = id
    val field_22600: String? get() = remoteSubscriptionId
    val field_22601: String? get() = name
    val field_22602: String? get() = motd
    val field_22603: State get() = state
    val field_22604: String? get() = owner
    val field_22605: UUID get() = ownerUUID
    val field_22606: List<PlayerInfo>? get() = players
    val field_22607: Map<Int, RealmsWorldOptions> get() = slots
    val field_22608: Boolean get() = expired
    val field_22609: Boolean get() = expiredTrial
    val field_22610: Int get() = daysLeft
    val field_22611: WorldType get() = worldType
    val field_22612: Int get() = activeSlot
    val field_22613: String? get() = minigameName
    val field_22614: Int get() = minigameId
    val field_22615: String? get() = minigameImage
    val field_46692: Long get() = parentRealmId
    val field_46694: String get() = activeVersion
    val field_46695: Compatibility get() = compatibility
    val field_22598: RealmsServerImage? get() = image
    val field_54807: Boolean get() = isHardcore
    val field_54808: Int get() = gameMode
    fun method_60315(): Boolean = isMinigameActive()
    fun method_54363(): Boolean = isCompatible()
    fun method_54364(): Boolean = needsUpgrade()

    companion object {
        /** Intermediary names of the nested types, reached as `class_4877.class_4320` and so on. */
        val class_4320: State.Companion get() = State
        val class_8842: Compatibility.Companion get() = Compatibility

        fun class_4319(refOwner: String): McoServerComparator = McoServerComparator(refOwner)
    }
}
