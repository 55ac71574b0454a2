package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.request.prepareGet
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.resources.Identifier
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.assets.ArchiveLimits
import org.melmevik.polyplus.client.cosmetics.assets.AttachedCosmeticParser
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.cosmetics.sets.BonusState
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.pets.PetAssets
import org.melmevik.polyplus.client.cosmetics.assets.AssetArchive
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.assets.RejectedArchiveException
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteBundles
import org.melmevik.polyplus.client.nameplate.NameplateBundles
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.HashManager

/**
 * The cosmetics' downloaded assets. Each definition's bundle archive is downloaded from the url
 * the catalogue gives, checked against its hash and unpacked into its own folder under [baseDir]
 * (named by [cacheKey]); the hash manifest remembers what each folder holds, so a later start
 * re-uses it. Folders the catalogue no longer backs are evicted ([evictObsoleteDirs]); the
 * in-memory record of ready assets is trimmed to what players still wear ([trim]).
 */
object CosmeticAssetCache {
    internal val LOGGER = LogManager.getLogger("PolyPlus/CosmeticAssets")

    val COSMETIC_LIMITS = ArchiveLimits(
        maxDownloadBytes = 32L shl 20,
        maxExtractedBytes = 128L shl 20,
        maxEntries = 4096,
        maxEntryBytes = 32L shl 20,
    )

    val baseDir: File get() = FabricLoader.getInstance().gameDir.resolve("polyplus/cosmetics").toFile()

    val hashManager by lazy { HashManager(baseDir.resolveSibling("cosmetic-hashes.json")) }
    val downloadLocks = ConcurrentHashMap<String, Mutex>()
    val parseLock = Mutex()
    val evicting = AtomicBoolean(false)
    val failedParses = ParseFailures()

    /** Bumped by [reset], so work started before it can tell its result is stale. */
    @Volatile
    var generation = 0
        private set

    /** The assets ready this session: cache key to the hash unpacked there. */
    private val ready = ConcurrentHashMap<String, String>()

    /** Counts the assets made ready (on the main thread), so previews that show them recompose. */
    var installs by mutableIntStateOf(0)
        private set

    class DownloadStatusException(message: String, val status: Int) : IOException(message)

    fun cacheKey(definition: CosmeticDefinition): String = when (definition.type) {
        CosmeticType.Emote -> "emote-"
        CosmeticType.Nameplate -> "nameplate-"
        else -> "bundle-"
    } + definition.id

    fun ensureBaseDir(): Boolean = baseDir.isDirectory || baseDir.mkdirs()

    fun downloadLockFor(definition: CosmeticDefinition): Mutex = downloadLocks.computeIfAbsent(cacheKey(definition)) { Mutex() }

    /** Whether [definition]'s current assets are unpacked and ready. */
    fun isReady(definition: CosmeticDefinition): Boolean = ready[cacheKey(definition)] == definition.hash

    suspend fun download(url: String, maxBytes: Long): ByteArray =
        PolyPlusClient.HTTP.prepareGet(url).execute { readDownloadBody(it, url, maxBytes) }

    /** Rejects [archive] when [expected] is a content hash that it doesn't match. */
    fun verifyHash(expected: String, what: String, archive: ByteArray) {
        if (!CosmeticRevision.isContentHash(expected)) return
        val actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive))
        if (!actual.equals(expected, ignoreCase = true)) throw RejectedArchiveException("$what does not match its hash")
    }

    /**
     * Makes sure [definition]'s folder holds its current bundle, downloading and unpacking it when
     * the manifest's hash is stale or the folder is gone. Call it with its download lock held.
     */
    suspend fun materializeCosmeticLocked(definition: CosmeticDefinition): Boolean {
        val key = cacheKey(definition)
        val folder = baseDir.resolve(key)
        if (!hashManager.isCurrent(key, definition.hash) || !folder.exists()) {
            val url = definition.url ?: return false
            if (!ensureBaseDir()) return false
            folder.deleteRecursively()
            val archive = download(url, COSMETIC_LIMITS.maxDownloadBytes)
            verifyHash(definition.hash, "Cosmetic ${definition.id}", archive)
            AssetArchive.materialize(archive, folder.toPath(), COSMETIC_LIMITS)
            keepNameplateBundle(definition, archive)
            hashManager.updateHash(key, definition.hash)
        }
        if (ready.put(key, definition.hash) != definition.hash) {
            installNameplate(definition)
            ClientPlatform.runOnMain { installs++ }
        }
        return true
    }

    /** A nameplate's whole archive, kept beside its unpacked files: the nameplate engine reads the bundle itself. */
    private fun nameplateBundle(definition: CosmeticDefinition): File = baseDir.resolve(cacheKey(definition)).resolve("nameplate.bundle")

    private fun keepNameplateBundle(definition: CosmeticDefinition, archive: ByteArray) {
        if (definition.type == CosmeticType.Nameplate) nameplateBundle(definition).writeBytes(archive)
    }

    /** Hands a ready nameplate's bundle to the nameplates, and a ready pet's to the pets, for whoever wears it. */
    private fun installNameplate(definition: CosmeticDefinition) {
        if (definition.type == CosmeticType.Nameplate) {
            NameplateBundles.install(definition.id, null, cacheKey(definition), definition.hash, nameplateBundle(definition).toPath())
        }
        if (definition.type == CosmeticType.Pet) {
            val generation = generation
            val pet = PetAssets.parse(definition.id, CosmeticRevision.of(definition), baseDir.resolve(cacheKey(definition)).toPath()) ?: return
            installOnMain(generation, definition, emptyArray(), pet::close) { PetAssets.install(pet) }
        }
    }

    /**
     * Unpacks a local (developer) bundle's [archive] as [definition]'s assets, in place of any
     * earlier one; false when the archive is refused. Nothing is downloaded or remembered across starts.
     */
    fun installLocal(definition: CosmeticDefinition, archive: ByteArray): Boolean {
        val key = cacheKey(definition)
        return try {
            if (!ensureBaseDir()) return false
            val folder = baseDir.resolve(key)
            folder.deleteRecursively()
            AssetArchive.materialize(archive, folder.toPath(), COSMETIC_LIMITS)
            keepNameplateBundle(definition, archive)
            if (ready.put(key, definition.hash) != definition.hash) {
                installNameplate(definition)
                ClientPlatform.runOnMain { installs++ }
            }
            true
        } catch (e: IOException) {
            ready.remove(key)
            LOGGER.warn("Could not install the local bundle {}", definition.name, e)
            false
        }
    }

    /** Downloads the bundle of cosmetic [id] when it isn't ready yet; false when it can't be had. */
    suspend fun ensureCosmeticLoaded(id: Int): Boolean {
        val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return false
        if (!isReady(definition) && !preload(definition)) return false
        // A worn cosmetic's bundle is parsed once it is ready (a cape shows its texture, an emote plays its own scene).
        if (attached[id] == null && definition.type != CosmeticType.Cape && definition.type != CosmeticType.Emote) storeCosmetic(parse(definition))
        return true
    }

    /** Makes the given definitions' assets ready, one after another; equipped ones are asked first. */
    suspend fun preloadDefinitions(definitions: Collection<CosmeticDefinition>, equipped: Boolean = false) {
        var failed = 0
        for (definition in definitions) if (!isReady(definition) && !preload(definition)) failed++
        hashManager.save()
        if (failed > 0) LOGGER.warn("{} {} cosmetic(s) could not be loaded", failed, if (equipped) "equipped" else "owned")
    }

    /** Loads again the ready assets whose definition now names another hash. */
    suspend fun reloadChanged(definitions: Collection<CosmeticDefinition>) {
        val changed = definitions.filter { ready.containsKey(cacheKey(it)) && !isReady(it) }
        preloadDefinitions(changed)
        for (definition in changed) if (attached.containsKey(definition.id) && isReady(definition)) storeCosmetic(parse(definition))
    }

    private suspend fun preload(definition: CosmeticDefinition): Boolean = try {
        downloadLockFor(definition).withLock { materializeCosmeticLocked(definition) }
    } catch (e: IOException) {
        LOGGER.warn("Could not load cosmetic {}", definition.id, e)
        false
    }

    /** The file [name] of cosmetic [id]'s unpacked bundle, or null when it has none (or isn't unpacked). */
    fun readBundleFile(id: Int, name: String): ByteArray? {
        val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return null
        val folder = baseDir.resolve(cacheKey(definition)).toPath().normalize()
        val file = folder.resolve(name).normalize()
        return if (file.startsWith(folder) && file.toFile().isFile) file.toFile().readBytes() else null
    }

    /** The main texture of cosmetic [id]'s unpacked bundle: its first PNG by path that isn't a glow map; null when none is unpacked. */
    fun primaryTextureFile(id: Int): File? {
        val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return null
        return baseDir.resolve(cacheKey(definition)).walk()
            .filter { it.isFile && it.name.endsWith(".png") && !it.name.endsWith("_glow.png") }
            .minByOrNull { it.invariantSeparatorsPath }
    }

    /**
     * The flat texture of cape cosmetic [id]: its bundle's main texture, registered as
     * polyplus:cosmetic_cape/[id] the first time it is asked for; null while the bundle isn't ready or
     * holds no texture.
     */
    fun getCapeResource(id: Int): Identifier? {
        val definition = CosmeticCatalog.getCosmeticDefinition(id)?.takeIf { it.type == CosmeticType.Cape && isReady(it) } ?: return null
        val texture = Identifier.fromNamespaceAndPath("polyplus", "cosmetic_cape/$id")
        if (RemoteTextures.isRegistered(texture) && capeHashes[id] == definition.hash) return texture
        val file = primaryTextureFile(definition.id) ?: return null
        return try {
            RemoteTextures.register(texture, file.toPath())
            capeHashes[id] = definition.hash
            texture
        } catch (e: IOException) {
            LOGGER.warn("Could not read the texture of cape {}", id, e)
            null
        }
    }

    // The bundle hash each cape texture was registered from, by cosmetic id.
    private val capeHashes = ConcurrentHashMap<Int, String>()

    fun isCapeLoaded(id: Int): Boolean = getCapeResource(id) != null

    /** Whether cape cosmetic [id]'s bundle animates it (it carries a Bedrock animation). */
    fun isCapeAnimated(id: Int): Boolean {
        val definition = CosmeticCatalog.getCosmeticDefinition(id)?.takeIf(::isReady) ?: return false
        return baseDir.resolve(cacheKey(definition)).walk().any { it.isFile && it.name.endsWith(".animation.json") }
    }

    /** The PolyPlus cape cosmetic [playerId] wears: the local player's or, for another player, the one the backend last gave. */
    private fun wornCape(playerId: UUID): Int? =
        if (playerId == ClientPlatform.localPlayerUuid()) CosmeticCatalog.localEquipped().cape
        else CosmeticCatalog.getRemoteEquipped(playerId)?.cape

    /** The flat texture of the cape [playerId] wears, null when none is worn or it isn't ready. */
    fun getCapeTexture(playerId: UUID): Identifier? = wornCape(playerId)?.let(::getCapeResource)

    /** Whether [playerId] wears a PolyPlus cape whose bundle is ready, for the cosmetics engine to draw. */
    fun hasEngineCape(playerId: UUID): Boolean =
        wornCape(playerId)?.let(CosmeticCatalog::getCosmeticDefinition)?.let(::isReady) == true

    // The parsed bundles of the cosmetics the game draws, by cosmetic id.
    private val attached = ConcurrentHashMap<Int, AttachedCosmetic>()

    /** Cosmetic [id]'s parsed bundle, put on its first slot; null until [storeCosmetic] has kept it. */
    fun getAttachedCosmetic(id: Int): AttachedCosmetic? = attached[id]

    /**
     * Downloads cosmetic [id]'s bundle when needed and parses it into what the game draws, its main
     * texture registered under polyplus:cosmetic/[id]; null when it can't be had or parsed.
     */
    suspend fun fetchCosmetic(id: Int): AttachedCosmetic? = if (ensureCosmeticLoaded(id)) attached[id] else null

    private suspend fun parse(definition: CosmeticDefinition): AttachedCosmetic? {
        val slot = definition.slots.firstOrNull() ?: return null
        val folder = baseDir.resolve(cacheKey(definition)).toPath()
        return parseLock.withLock {
            AttachedCosmeticParser.parse(definition.id, folder, slot, definition.hash, "cosmetic/${definition.id}", CosmeticRevision.of(definition))
        }?.publish()
    }

    /** Keeps [cosmetic] for [getAttachedCosmetic]; a failed fetch (null) keeps nothing. */
    fun storeCosmetic(cosmetic: AttachedCosmetic?) {
        val old = cosmetic?.let { attached.put(it.cosmeticId, it) }
        if (old != null && old.texture != cosmetic.texture) retire(old.texture)
        if (cosmetic != null && old !== cosmetic) ClientPlatform.runOnMain { installs++ }
    }

    // Set bonuses' effects: each a bundle of its own, kept under its bonus key.
    val EFFECT_LIMITS = COSMETIC_LIMITS
    val BONUS_SLOT = BodySlot.EffectA
    val bonusEffects = ConcurrentHashMap<String, AttachedCosmetic>()
    val failedBonuses: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The folder and cache key of bonus [ref]'s effect; null for a bonus with nothing to download. */
    fun bonusKey(ref: BonusRef): String? = ref.url?.let { "bonus-${ref.id}" }

    /** Whether a player in view still has the bonus of [key]. */
    fun bonusWanted(key: String): Boolean = BonusState.activeRefs().any { bonusKey(it) == key }

    fun getBonusEffect(ref: BonusRef): AttachedCosmetic? = bonusKey(ref)?.let(bonusEffects::get)

    /** Loads bonus [ref]'s effect (see the bonus loader); true when it is loaded or handed over for installing. */
    suspend fun ensureBonusLoaded(ref: BonusRef): Boolean = coroutineScope { this.ensureBonusLoaded(ref) }

    /**
     * Runs [install] on the main thread unless the cache was reset since [generation] was read
     * (then the parse is thrown away with [discard]); [definition] is the cosmetic installed, null
     * for a bonus, and [textures] the textures the parse registered.
     */
    fun installOnMain(generation: Int, definition: CosmeticDefinition?, textures: Array<Identifier>, discard: () -> Unit, install: () -> Unit) {
        ClientPlatform.runOnMain { if (generation == this.generation) install() else discard() }
    }

    /** Pet cosmetic [id]'s template, once its bundle is installed. */
    fun getPetDefinition(id: Int): PetDefinition? = PetAssets.get(id)

    /** The cache keys the catalogue still backs: every definition it knows. */
    fun keptCacheKeys(): Set<String> = CosmeticCatalog.allDefinitions().mapTo(HashSet(), ::cacheKey)

    suspend fun evictObsoleteDirs() = org.melmevik.polyplus.client.cosmetics.evictObsoleteDirs()

    /** Forgets the ready assets of every cosmetic not in [wanted]; returns how many. */
    fun trim(wanted: Set<Int>): Int {
        val keep = wanted.mapNotNullTo(HashSet()) { id -> CosmeticCatalog.getCosmeticDefinition(id)?.let(::cacheKey) }
        val before = ready.size
        ready.keys.retainAll(keep)
        attached.entries.removeIf { (id, cosmetic) -> (id !in wanted).also { if (it) retire(cosmetic.texture) } }
        return before - ready.size
    }

    // Textures of parsed bundles that were replaced or trimmed; released once nothing worn draws them.
    private val retiredTextures = RetiredTextures<Identifier>()

    private fun retire(texture: Identifier) = synchronized(retiredTextures) { retiredTextures.retire(listOf(texture)) }

    /** Releases the retired textures that neither a kept bundle nor a cape of [worn] draws. */
    fun releaseRetired(worn: Set<Int>) {
        val current = attached.values.mapTo(HashSet()) { it.texture }
        val held = worn.mapTo(HashSet()) { Identifier.fromNamespaceAndPath("polyplus", "cosmetic_cape/$it") }
        synchronized(retiredTextures) { retiredTextures.sweep(current, held, RemoteTextures::release) }
    }

    /** The emotes opened this session, by the revision (id and bundle hash) they were made from. */
    private val emotes = ConcurrentHashMap<EmoteRevision, Emote>()

    /** The opened emote of [id]'s current definition; null while it isn't loaded. */
    fun getEmote(id: Int): Emote? = CosmeticCatalog.getEmoteDefinition(id)?.let { getEmote(EmoteRevision.of(it)) }

    /** The opened emote of [revision]; null while it isn't loaded. */
    fun getEmote(revision: EmoteRevision): Emote? = emotes[revision]

    /** Loads emote [id]'s current definition; false when it can't be had. */
    suspend fun ensureEmoteLoaded(id: Int): Boolean =
        CosmeticCatalog.getEmoteDefinition(id)?.let { ensureEmoteLoaded(EmoteRevision.of(it)) } ?: false

    /**
     * Downloads and opens the bundle of [revision] (the catalogue's definition, or one pinned for a
     * shared emote); false when it can't be had.
     */
    suspend fun ensureEmoteLoaded(revision: EmoteRevision): Boolean {
        if (emotes.containsKey(revision)) return true
        val definition = CosmeticCatalog.emoteDefinition(revision) ?: return false
        val emote = try {
            // The folder is opened under the download lock, so another revision of the emote can't replace it meanwhile.
            downloadLockFor(definition).withLock {
                if (!isReady(definition) && !materializeCosmeticLocked(definition)) return false
                parseLock.withLock { EmoteBundles.fromDirectory(definition.id, definition.hash, baseDir.resolve(cacheKey(definition)).toPath()) }
            }
        } catch (e: IOException) {
            LOGGER.warn("Could not load emote {}", definition.id, e)
            null
        } ?: return false
        emotes[revision] = emote
        return true
    }

    /** Forgets every ready asset and failure, so everything is checked and loaded again. */
    fun reset() {
        generation++
        ready.clear()
        attached.clear()
        emotes.clear()
        bonusEffects.clear()
        failedBonuses.clear()
        failedParses.clear()
    }
}
