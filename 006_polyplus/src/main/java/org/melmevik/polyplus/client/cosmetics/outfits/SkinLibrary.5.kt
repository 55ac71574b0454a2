package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.ui.graphics.ImageBitmap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.Volatile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.utils.ClientPlatform

object SkinLibrary {
    private val HASH_PATTERN = Regex("^[0-9a-f]{32,64}$")

    // collapses concurrent callers onto a single in-flight record task. recordJobLock guards the check-and-create
    // of recordJob/recordJobBackground.
    private val recordJobLock = Mutex()

    // decoded previews keyed by hash (or url). loading marks keys with a fetch in flight; failed maps keys whose
    // fetch errored to the time a retry is allowed.
    internal val bitmaps = ConcurrentHashMap<String, ImageBitmap>()

    internal val loading = ConcurrentHashMap.newKeySet<String>()

    internal val failed = ConcurrentHashMap<String, Long>()

    // full-skin textures keyed by hash, with the same in-flight and retry-after bookkeeping as bitmaps.
    internal val textures = ConcurrentHashMap<String, Identifier>()

    internal val textureLoading = ConcurrentHashMap.newKeySet<String>()

    internal val textureFailed = ConcurrentHashMap<String, Long>()

    // the profile onSignedIn last recorded for, so a repeat sign-in for the same profile doesn't record again.
    private val signedInFor = AtomicReference<UUID?>()

    // the in-flight shared record task and whether it was started in the background.
    @Volatile
    private var recordJob: Deferred<Result<PlayerSkinInfo?>>? = null

    @Volatile
    private var recordJobBackground = false

    // the last owner a record attempt ran for and when, used to throttle recordInBackground.
    @Volatile
    private var lastRecordOwner: UUID? = null

    @Volatile
    private var lastRecordAt = 0L

    fun wornSkinId(): Int? {
        val uuid = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull()
        // The worn hash counts only for the player it was recorded for. If its skin isn't in the
        // library the result is null, with no fallback to the outfit.
        val worn = wornHash?.takeIf { it.first == uuid }?.second
        if (worn != null) return skins.firstOrNull { it.hash == worn }?.id
        return OutfitLibrary.activeOutfit()?.skinId
    }

    fun bitmap(skin: PlayerSkinInfo): ImageBitmap? {
        val key = skin.hash.ifBlank { skin.url }
        bitmaps[key]?.let { return it }
        // loading.add returns false while a fetch for the key is in flight, so at most one load
        // runs per key.
        if (System.currentTimeMillis() >= (failed[key] ?: 0L) && loading.add(key)) loadBitmap(skin, key)
        return null
    }

    // the full-skin texture Identifier for a skin hash, loaded on first request and then answered from the cache.
    // null for a malformed hash or while missing/loading.
    fun texture(hash: String, url: String): Identifier? {
        // Lowercased first, so case variants of a hash share one cache entry.
        val key = hash.lowercase()
        if (!HASH_PATTERN.matches(key)) return null

        textures[key]?.let { id ->
            if (RemoteTextures.isRegistered(texturePath(key))) return id
            // The two-argument remove drops the entry only if it still maps to this id, so a
            // texture registered meanwhile is kept.
            textures.remove(key, id) // stale: the texture was released
        }

        if (System.currentTimeMillis() >= (textureFailed[key] ?: 0L) && textureLoading.add(key)) loadTexture(key, url)
        return null
    }

    // context-appropriate copy for a library write's failure.
    fun failureMessage(error: Throwable) = OutfitApi.failureMessage(
        error,
        notFound = "That skin no longer exists.",
        parkFull = "Your skin library is full ($limit skins). Delete one to make room.",
        badImage = "That image isn't a Minecraft skin.",
    )

    // bumps textureVersion so previews request their textures again after a release.
    internal fun onTexturesReleased() {
        textureVersion++
    }

    internal fun remember(skin: PlayerSkinInfo) {
        // Ignored until the library has loaded.
        if (state !is LibraryState.Loaded) return
        replace(skin)
    }

    internal fun onSignedIn(profileId: UUID) {
        if (signedInFor.getAndSet(profileId) == profileId) return // already recorded under this account
        recordInBackground(force = true, background = true)
    }

    /**
     * Forced calls run in the foreground unless background is passed, as onSignedIn does.
     */
    internal fun recordInBackground(force: Boolean = false, background: Boolean = !force) {
        if (!OutfitApi.allowed()) return

        val uuid = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() ?: return
        // without force, throttle to once per account per 30s so repeated calls don't hammer Mojang.
        if (!force && lastRecordOwner == uuid && System.currentTimeMillis() - lastRecordAt < 30_000L) return
        PolyPlusClient.SCOPE.launch { recordShared(fresh = force, background = background) }
    }

    // runs the record task on the shared SCOPE so concurrent callers share one Mojang fetch. a caller joins the
    // in-flight task unless it asks for a fresh one, or it is in the foreground while the running task is a
    // background one; otherwise a new task is started and becomes the shared one.
    private suspend fun recordShared(fresh: Boolean, background: Boolean): Result<PlayerSkinInfo?> {
        if (!OutfitApi.allowed()) return OutfitApi.privacyFailure()
        val task = recordJobLock.withLock {
            val running = recordJob?.takeIf { it.isActive }
            // A caller joins the running task only if it didn't ask for a fresh one and is not a
            // foreground caller facing a background task, so a foreground request always gets a
            // result meant for it.
            if (running != null && !fresh && (background || !recordJobBackground)) {
                running
            } else {
                PolyPlusClient.SCOPE.async {
                    // The new task waits for the one it replaces, so two record runs never overlap
                    // even though both can be started.
                    running?.join()
                    recordActive(background)
                }.also {
                    recordJob = it
                    recordJobBackground = background
                }
            }
        }
        // Awaited outside the lock, so other callers can join or replace the task while this fetch
        // is still running.
        return task.await()
    }

    private suspend fun recordActive(background: Boolean): Result<PlayerSkinInfo?> {
        // Read once, so the worn hash and the throttle stamp belong to the account that started
        // this fetch.
        val uuid = ClientPlatform.localPlayerUuid()
        try {
            val active = MojangSkinService.activeSkin().getOrElse { return Result.failure(mojangFailure(it)) }
                ?: return Result.success(null) // no Mojang skin active, nothing to record
            // the fetched skin is what the wearer wears: remember its hash as the worn one.
            active.textureHash?.let { wornHash = uuid to it }
            return record(active, null, uuid, background, correctModel = true)
        } finally {
            // cache the attempt (success or failure) so a persistent error doesn't re-call Mojang every time.
            lastRecordOwner = uuid
            lastRecordAt = System.currentTimeMillis()
        }
    }
}
