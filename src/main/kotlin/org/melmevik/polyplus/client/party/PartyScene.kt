package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.LobbySnapshot
import org.melmevik.polyplus.client.lobby.LobbyTime
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberLocation
import org.melmevik.polyplus.client.network.http.responses.MemberScene
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.SceneKind

/**
 * What a party is showing: members follow the leader's lobby scene, and every client broadcasts
 * the scene it shows itself.
 */
object PartyScene {
    private val LOGGER: Logger = LogManager.getLogger()

    /** Clock drift, in ticks, under which a published scene is held instead of rebroadcast. */
    private const val CLOCK_STEP = 200
    private const val DAY_TICKS = 24000

    /** How long a queued switch may take before the task drives it again. */
    private const val SWITCH_SETTLE_MS = 5000L
    private const val IN_A_WORLD = "In a world"

    /** Bundled scenes that stand in for each other when one of a pair is missing. */
    private val TWINS = listOf(
        "bundled:snowy_village" to "bundled:snowy_hills",
        "bundled:desert_village" to "bundled:desert_dunes",
        "bundled:cherry_grove" to "bundled:village_green",
    )

    /** The Minecraft version this client runs, for matching other members' capture backdrops. */
    val mcVersion: String by lazy {
        FabricLoader
            .getInstance()
            .getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("")
    }

    /** Content hashes of captures, keyed by [hashKey]. */
    private val hashes = ConcurrentHashMap<String, String>()

    /** Keys whose hash is currently being computed. */
    private val hashing = ConcurrentHashMap.newKeySet<String>()

    /** The scene last pushed, so a recapture under a fresh stamp is noticed. */
    @Volatile
    private var published: MemberScene? = null

    /** What was last asked of [LobbyScene], so the task runs again only on change. */
    private var appliedKey: String? = null

    /** The ids applying that key queued, and the moment it was queued: only a reload of these ids
     * (or the bounded [SWITCH_SETTLE_MS] wait) may re-drive it. */
    private var appliedIds: Set<String> = emptySet()
    @Volatile private var appliedAt = 0L

    /** Whether this task currently owns the steered world. */
    private var following = false

    /** Whether a release switch is in flight; ownership is surrendered only on verified arrival. */
    private var releasing = false

    var consentPrompt by mutableStateOf<LobbySceneEntry?>(null)
        private set

    private var keepRevision by mutableStateOf(0)

    private var consents = parseConsents(PolyPlusPartyConfig.partySceneConsents)

    /** Whether a member keeps its own backdrop instead of following the leader's. */
    var keepOwnBackdrop: Boolean
        get() {
            // Reading this state makes observers recompute when the setter bumps it, since the
            // config field alone is not observed.
            keepRevision
            return PolyPlusPartyConfig.partyKeepOwnBackdrop
        }
        set(value) {
            if (PolyPlusPartyConfig.partyKeepOwnBackdrop == value) return
            PolyPlusPartyConfig.partyKeepOwnBackdrop = value
            PolyPlusPartyConfig.save()
            keepRevision++
            appliedAt = 0L // let the task re-drive without waiting out the settle window
        }

    /** Whether the local player is a non-leader member of a party of at least two. */
    fun isMember(party: Party? = PartyRepository.party.value) =
        party != null && party.members.size >= 2 && !PartyRepository.isLeader(party)

    /** What a member is seeing of the leader's scene, for the header row. */
    fun followedLabel(): String? {
        val scene = followed() ?: return null
        if (scene.kind == SceneKind.Capture) return "Your leader's capture"
        return bundledEntry(scene.id)?.label
    }

    /**
     * The scene this client shows, as wire data for party broadcast: the leader's while following,
     * else its own, held steady while only the clock drifts slightly. Null before the task resolves
     * anything.
     */
    fun localScene(): MemberScene? {
        // A followed scene is passed on restamped with this client's version, since that is what
        // this client actually loads.
        followed()?.let { return if (it.mcVersion == mcVersion) it else it.copy(mcVersion = mcVersion) }
        // With nothing playing yet, the last published scene, possibly null, is repeated.
        val entry = ownEntry() ?: return published
        val scene = describe(entry)
        val previous = published
        // Same kind and id with a clock within 200 ticks keeps the earlier object, so broadcasts
        // don't churn as time passes; any other change replaces it.
        val next = if (previous != null && previous.kind == scene.kind &&
            previous.id == scene.id && clockDistance(previous.clock, scene.clock) <= CLOCK_STEP
        ) previous else scene
        published = next
        return next
    }

    /** Circular distance between two game-time clocks. */
    private fun clockDistance(a: Int, b: Int): Int {
        // Wraps around the day: a=23900, b=100 gives 23800 % 24000 = 23800, then min(23800, 200) =
        // 200, which still counts as within CLOCK_STEP.
        val d = kotlin.math.abs(a - b) % DAY_TICKS
        return minOf(d, DAY_TICKS - d)
    }

    /** The entry the task is currently playing. */
    private fun currentEntry(): LobbySceneEntry? {
        if (LobbyScene.phase != LobbyScene.Phase.READY) return null
        return LobbyScene.currentId?.let(LobbyScene::findScene)
    }

    /** The entry this client would play by itself: its own queue head while following a leader. */
    private fun ownEntry(): LobbySceneEntry? {
        if (following && LobbyScene.phase == LobbyScene.Phase.READY) {
            LobbySceneStore.queue().firstOrNull()?.let { return it }
        }
        return currentEntry()
    }

    private fun describe(entry: LobbySceneEntry): MemberScene {
        val clock = LobbyTime.clock(entry.clock).toInt()
        // A bundled entry is its own fallback; a capture borrows the bundled scene nearest its
        // biome.
        val fallback = if (entry.bundled) entry.id else fallbackFor(entry).id
        if (entry.bundled) return MemberScene(SceneKind.Bundled, entry.id, entry.id, clock, mcVersion)
        // Only world captures of at most 1_048_576 bytes are hashed; larger or other-origin
        // captures always broadcast their bundled fallback.
        val hash = if (entry.origin == "world" && entry.bytes <= 1_048_576L) {
            hashOf(entry)
        } else {
            null
        }
        return if (hash != null && shares(entry, hash)) {
            MemberScene(SceneKind.Capture, hash, fallback, clock, mcVersion)
        } else {
            // Hash still pending or sharing not allowed: broadcast the bundled fallback instead.
            MemberScene(SceneKind.Bundled, fallback, fallback, clock, mcVersion)
        }
    }

    /** The leader's sharing policy for a specific capture. */
    private fun shares(entry: LobbySceneEntry, hash: String): Boolean {
        val party = PartyRepository.party.value
        if (party == null || party.members.size < 2 || !PartyRepository.isLeader(party)) return false
        return when (PolyPlusPartyConfig.partySceneSharing) {
            SceneSharing.ALWAYS -> true
            SceneSharing.NEVER -> false
            // An earlier answer for this image decides; otherwise ask once and don't share meanwhile.
            SceneSharing.ASK -> consents[hash] ?: run {
                // Reassigned only for a different entry, so repeated calls don't disturb the
                // observed prompt.
                if (consentPrompt?.id != entry.id) consentPrompt = entry
                false
            }
        }
    }

    /** The leader's answer to the consent prompt, remembered per image hash. */
    fun answerConsent(share: Boolean) {
        val entry = consentPrompt ?: return
        // The prompt is cleared first; if no hash is known for its entry, the answer is not
        // recorded.
        consentPrompt = null
        val hash = hashes[hashKey(entry)] ?: return
        consents = consents + (hash to share)
        PolyPlusPartyConfig.partySceneConsents =
            consents.entries.joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" }
        PolyPlusPartyConfig.save()
    }

    private fun parseConsents(raw: String): Map<String, Boolean> =
        raw
            .split(',')
            .mapNotNull {
                // Items without '=' or with an empty side are dropped, so an empty setting yields
                // no consents; any value but "1" reads as false.
                val key = it.substringBefore('=', "").trim()
                val value = it.substringAfter('=', "").trim()
                if (key.isEmpty() || value.isEmpty()) null else key to (value == "1")
            }.toMap()

    /**
     * Capture time and size are part of the key, so a recapture under the same id is hashed anew.
     */
    private fun hashKey(entry: LobbySceneEntry) = "${entry.id}:${entry.capturedAt}:${entry.bytes}"

    /** Known hash, or null until computed off-thread; never blocks the caller. */
    private fun hashOf(entry: LobbySceneEntry): String? {
        val key = hashKey(entry)
        hashes[key]?.let { return it }
        val path = LobbySceneStore.fileOf(entry) ?: return null
        // The add succeeds for only one caller per key, so at most one read runs per capture; the
        // caller still gets null and picks up the hash on a later call.
        if (hashing.add(key)) {
            PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
                try {
                    hashes[key] = sha256(Files.readAllBytes(path))
                } catch (e: Exception) {
                    LOGGER.warn("Could not hash scene {}", entry.id, e)
                } finally {
                    // Cleared even on failure, so the next call retries the hash.
                    hashing.remove(key)
                }
            }
        }
        return null
    }

    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).let { HexFormat.of().formatHex(it) }

    /** The capture this leader currently shares, with its hash, if it still matches the file. */
    fun sharedCapture(): Pair<String, Path>? {
        val scene = published ?: return null
        if (scene.kind != SceneKind.Capture || !PartyRepository.isLeader()) return null
        val entry = currentEntry() ?: return null
        // The published hash must still match this file's current key, so a recapture is not
        // served under the old hash.
        if (hashes[hashKey(entry)] != scene.id) return null
        return scene.id to (LobbySceneStore.fileOf(entry) ?: return null)
    }

    /** The bundled scene closest to a capture's biome. */
    private fun fallbackFor(entry: LobbySceneEntry): LobbySceneEntry {
        val bundled = LobbySceneStore.bundledScenes
        val biome = entry.biome.lowercase(Locale.ROOT)
        val index = when {
            "cherry" in biome -> 2
            listOf("snow", "ice", "frozen", "taiga", "peak", "grove", "hills").any { it in biome } -> 0
            listOf("desert", "badlands", "mesa", "savanna", "beach").any { it in biome } -> 1
            else -> 2
        }
        // An index past the end of bundledScenes falls back to the first scene.
        return bundled.getOrElse(index) { bundled.first() }
    }

    /** A bundled scene by id, or its twin when this client lacks it. */
    private fun bundledEntry(id: String): LobbySceneEntry? {
        val bundled = LobbySceneStore.bundledScenes
        bundled.firstOrNull { it.id == id }?.let { return it }
        // Twins match in either direction.
        val twin = TWINS.firstOrNull { it.first == id }?.second
            ?: TWINS.firstOrNull { it.second == id }?.first
            ?: return null
        return bundled.firstOrNull { it.id == twin }
    }

    /** The online leader's scene, while this client follows it. */
    fun followed(): MemberScene? {
        val party = PartyRepository.party.value ?: return null
        if (party.members.size >= 2 && !PartyRepository.isLeader(party) &&
            !PolyPlusPartyConfig.partyKeepOwnBackdrop
        ) {
            val leader = party.member(party.leader) ?: return null
            // An offline leader means not following, so tick releases the world.
            if (!leader.online) return null
            return leader.state?.scene
        }
        return null
    }

    /** A member's reported Minecraft version, if any. */
    fun versionOf(member: PartyMember): String? =
        member.state?.scene?.mcVersion?.trim()?.takeIf { it.isNotEmpty() }

    fun followedClock(): Long? = followed()?.clock?.toLong()

    /** Whether a capture can be loaded here: only on the same Minecraft version. */
    private fun loadable(scene: MemberScene) =
        scene.kind == SceneKind.Capture && scene.mcVersion == mcVersion

    /** The entries to queue for a followed scene, best first. */
    private fun desired(scene: MemberScene): List<LobbySceneEntry> {
        val fallback = bundledEntry(scene.fallback) ?: LobbySceneStore.bundledScenes.first()
        if (scene.kind != SceneKind.Capture) return listOf(bundledEntry(scene.id) ?: fallback)
        if (!loadable(scene)) return listOf(fallback)
        // Until the capture is cached only the fallback is queued; the cached flag in tick's key
        // re-drives once it arrives.
        val cached = SceneTransfer.cached(scene.id) ?: return listOf(fallback)
        SceneTransfer.touch(cached)
        val entry = LobbySceneEntry(
            "party:${scene.id}",
            cached.toString(),
            "party",
            "Party scene",
            "",
            scene.clock.toLong(),
            0.0,
            0L,
            Files.size(cached),
            0,
            0,
            LobbySnapshot.dataVersion,
            "party",
        )
        return listOf(entry, fallback)
    }

    private fun leaderPuid(): String? {
        val party = PartyRepository.party.value ?: return null
        return party.member(party.leader)?.eosProductUserId
    }

    fun startEntries(): List<LobbySceneEntry> = followed()?.let(::desired) ?: emptyList()

    fun tick() {
        val scene = followed()
        if (scene == null) {
            release()
            return
        }
        // Following again cancels any pending release.
        releasing = false
        // The fetch starts before the READY check, so downloading overlaps loading.
        if (loadable(scene) && SceneTransfer.cached(scene.id) == null) {
            leaderPuid()?.let { SceneTransfer.fetch(it, scene.id) }
        }
        if (LobbyScene.phase != LobbyScene.Phase.READY) return
        val key = "${scene.kind.serializedName}:${scene.id}:${scene.fallback}:${SceneTransfer.cached(scene.id) != null}"
        val now = System.currentTimeMillis()
        // Unchanged key: skip while the world shows one of the queued ids, or while a switch is
        // still inside the settle window.
        if (key == appliedKey && (LobbyScene.currentId in appliedIds || now - appliedAt < SWITCH_SETTLE_MS)) return
        val entries = desired(scene)
        // Already on the best entry, no switch is made, but ownership is still recorded.
        if (LobbyScene.currentId != entries.first().id) {
            // A refused switch leaves state untouched, so the next tick retries.
            if (!LobbyScene.switchTo(*entries.toTypedArray())) return
        }
        following = true
        appliedKey = key
        appliedIds = entries.mapTo(HashSet()) { it.id }
        appliedAt = now
    }

    /** Hands the world back to this client's own queue once it stops following. */
    private fun release() {
        // Nothing owned; clearing the key makes a later follow apply afresh.
        if (!following) {
            appliedKey = null
            return
        }
        if (LobbyScene.phase != LobbyScene.Phase.READY) return
        // The queue head plus one more entry, the second serving as a fallback for the switch.
        val own = LobbySceneStore.queue().take(2)
        val current = LobbyScene.currentId
        if (own.firstOrNull()?.id != current) {
            // A release switch already landed on one of our own entries.
            if (releasing && own.any { it.id == current }) {
                following = false
                releasing = false
                appliedKey = null
                return
            }
            val now = System.currentTimeMillis()
            // Another release switch is tried only once the settle window since the last switch
            // has passed.
            if (now - appliedAt >= SWITCH_SETTLE_MS) {
                if (LobbyScene.switchTo(*own.toTypedArray())) {
                    releasing = true
                    appliedAt = now
                }
            }
            return
        }
        following = false
        releasing = false
        appliedKey = null
    }

    /** The other online members with a known location, leader first, then by join time. */
    fun figures(): List<PartyFigure>? {
        val party = PartyRepository.party.value ?: return null
        val others = PartyRepository.others(party)
        // Null when alone; an empty list when others exist but none is online with a location.
        if (others.isEmpty()) return null
        val figures = others
            .filter { it.online }
            .mapNotNull { member ->
                member.state?.location?.let { PartyFigure(member.player, whereabouts(it)) }
            }
        return ordered(party, figures)
    }

    private fun whereabouts(location: MemberLocation): String? =
        when (location.kind) {
            // Members in the menu still appear, with no whereabouts text.
            LocationKind.Menu -> null
            LocationKind.Server ->
                location.display?.trim()?.takeIf { it.isNotEmpty() }?.let { "On $it" } ?: IN_A_WORLD
            else -> IN_A_WORLD
        }

    private fun ordered(party: Party, figures: List<PartyFigure>): List<PartyFigure> {
        val joined = party.members.associate { it.player to (it.joinedAt ?: "") }
        return figures.sortedWith(
            compareBy<PartyFigure> { it.player != party.leader }.thenBy { joined[it.player] },
        )
    }

    /** The members currently speaking on voice. */
    fun speaking(): Set<UUID> =
        PartyVoice.ui.value.speaking.mapNotNullTo(HashSet()) { runCatching { UUID.fromString(it) }.getOrNull() }

    /**
     * Hashes and consents survive a reset; only the published scene and open prompt are cleared.
     */
    fun reset() {
        published = null
        consentPrompt = null
    }
}
