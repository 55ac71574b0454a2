/*
 * Adapts an external cosmetics mod's cape system to PolyPlus's managed cape source contract,
 * reaching all of it through reflection. On first use a lazily built Access bundle resolves every
 * class, method and field; any failure there or in a later call goes to one shared ReflectiveHook,
 * and once that is broken, available, signedIn, capeFor and owned all back off to empty answers.
 * Rendering reads a cape directly from the mod's per-entity or local cosmetics, while the owned
 * list merges the worn cape with an outfit fetch cached in volatile fields and refreshed at most
 * once per REFRESH_MS. Equipping re-saves the active outfit with a new cloak through the mod's
 * async outfits API, then on the main thread adopts the saved outfit and notifies CapeResolver and
 * CapeOrder. A sign-in change callback wipes the cache so the next refresh refetches.
 */
package org.melmevik.polyplus.compat.capes

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Optional
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.function.Consumer
import java.util.function.Function
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.minecraft.class_1309
import net.minecraft.class_2960
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import org.melmevik.polyplus.client.cosmetics.capes.ManagedCapeSource
import org.melmevik.polyplus.client.cosmetics.capes.OwnedCape
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook

/**
 * Bridge to Cosmetica's own cape selection. Everything here is reached through reflection,
 * and every call runs inside a [ReflectiveHook], so a changed method breaks this bridge and
 * nothing else. The reflective surface is resolved only once [Mods.loaded] says cosmetica
 * is present.
 */
object CosmeticaCapeSource : ManagedCapeSource {
    private val logger = LogManager.getLogger("PolyPlus/CosmeticaCapes")
    /**
     * One hook for every reflective call, so a single observed failure anywhere disables all later
     * calls that check hook.broken.
     */
    private val hook = ReflectiveHook(logger)

    override val provider = CapeProvider.COSMETICA
    override val tier = CapeTier.MANAGE
    override val editUrl = "https://cosmetica.cc/explore"

    /** An owned cape: id, display name and texture. */
    private class Cape(val id: String, val name: String, val texture: class_2960?)

    /** Non-null when this cosmetica build preserves the addon-facing surface we use; null
     *  decides [available]. A miss is resolved once, on first use, and remembered; an
     *  observed break latches [ReflectiveHook]. */
    private val cachedAccess by lazy {
        /**
         * Leaves the hook untouched; available() still reports false here because cachedAccess
         * stays null.
         */
        if (!Mods.loaded("cosmetica")) return@lazy null
        val fail = "Cosmetica changed, so PolyPlus can't place its capes in your cape order"
        /**
         * Covers class loading and every getMethod lookup, so a missing class or a
         * NoSuchMethodException ends in hook.fail and a null Access, and lazy keeps that null so
         * resolution is never retried.
         */
        runCatching {
            val api = load("cc.cosmetica.core.api.CosmeticaAPI")
            val cosmeticsClass = load("cc.cosmetica.core.api.Cosmetics")
            val imageCosmetic = load("cc.cosmetica.core.api.ImageCosmetic")
            val outfitsApi = load("gg.cloaks.javaclient.api.OutfitsApi")
            val outfitClass = load("gg.cloaks.javaclient.model.Outfit")
            val dtoClass = load("gg.cloaks.javaclient.model.CreateOutfitDto")
            val animatedCosmetic = load("gg.cloaks.javaclient.model.AnimatedTextureCosmetic")
            val asyncApi = load("cc.cosmetica.core.api.AsyncApi")
            Access(
                authenticated = api.getMethod("isAuthenticated"),
                outfits = api.getMethod("outfits"),
                requestAsync = asyncApi.getMethod("requestAsync", Function::class.java),

                selfCosmetics = load("cc.cosmetica.core.builtin.manager.SelfCosmeticManager")
                    .getMethod("getCosmetics"),
                entityCosmetics = entityLookup(cosmeticsClass),
                cloak = cosmeticsClass.getMethod("getCloak"),
                outfitId = cosmeticsClass.getMethod("getOutfitId"),

                capeImage = imageCosmetic.getMethod("getImage"),
                capeId = imageCosmetic.getMethod("getId"),
                capeName = imageCosmetic.getMethod("getName"),
                capeExternal = imageCosmetic.getMethod("isExternal"),
                texture = load("cc.cosmetica.core.api.CachedImage").getField("location"),
                fromApi = imageCosmetic.getMethod("fromAPI", animatedCosmetic),

                ownOutfits = outfitsApi.getMethod("getOwn"),
                modify = outfitsApi.getMethod("modify", String::class.java, dtoClass),
                createDto = dtoClass,
                setCloak = dtoClass.getMethod("setCloak", String::class.java),
                outfitCloak = outfitClass.getMethod("getCloak"),
                updateOwn = load("cc.cosmetica.cosmetica.Cosmetica")
                    .getMethod("updateOwnCosmetics", outfitClass),
            ).also {
                // Drop cached capes whenever the Cosmetica sign-in changes.
                val addCallback = api.getMethod("addAuthenticationChangeCallback", Consumer::class.java)
                // Registered only after every lookup has succeeded, and invoked with a null
                // receiver as a static call; onAuthChanged itself moves the work to the main
                // thread.
                addCallback.invoke(null, Consumer<Any?> { onAuthChanged() })
            }
        }.getOrElse {
            hook.fail(fail, it)
            null
        }
    }

    /**
     * Returns false without touching the hook when access is missing or already broken; a thrown
     * invocation or a non-Boolean result breaks the hook.
     */
    fun signedIn(): Boolean {
        val access = cachedAccess ?: return false
        if (hook.broken) return false
        val fail = "Could not ask Cosmetica if you're signed in"
        return runCatching { access.authenticated.invoke(null) as Boolean }.getOrElse {
            hook.fail(fail, it)
            false
        }
    }

    override fun available(): Boolean = cachedAccess != null && !hook.broken

    override fun capeFor(target: CapeTarget): CapeLook {
        // Checked before access is resolved, so a target placing this provider's slot below still
        // gets Below even when the mod is absent.
        if (target.below == provider) return CapeLook.Below
        val access = cachedAccess ?: return CapeLook.None
        if (hook.broken) return CapeLook.None
        val fail = "Could not read a Cosmetica cape"
        return runCatching {
            // runCatching is inline, so these returns leave capeFor directly; a missing cosmetics
            // object, an empty cloak or a texture that is not a class_2960 all give None.
            val cosmetics = cosmeticsOf(access, target) ?: return CapeLook.None
            val image = (access.cloak.invoke(cosmetics) as Optional<*>).orElse(null) ?: return CapeLook.None
            textureOf(access, image)?.let { CapeLook.Texture(it, true) } ?: CapeLook.None
        }.getOrElse {
            hook.fail(fail, it)
            CapeLook.None
        }
    }

    /**
     * Null means never fetched or cleared by a sign-in change; written on the main thread and
     * volatile so other threads see the latest list.
     */
    @Volatile
    private var capes: List<Cape>? = null

    /**
     * Millisecond stamp of the last finished fetch; zero makes any existing list count as stale.
     */
    @Volatile
    private var loadedAt = 0L

    /** Bumped on each sign-in change so a fetch begun before it is discarded. */
    @Volatile
    private var generation = 0

    /** Outfit fetch in flight. */
    @Volatile
    var loading = false
        private set

    /** Last outfit fetch errored. */
    @Volatile
    var failed = false
        private set

    /**
     * Lists the worn cape first, then fetched capes with a different id. Example: worn "b",
     * fetched [a, b, c] gives [b, a, c] with only b equipped; before any fetch only the worn cape
     * appears.
     */
    override fun owned(): List<OwnedCape> {
        val access = cachedAccess ?: return emptyList()
        if (!signedIn()) return emptyList()
        val current = wornCape(access)
        return buildList {
            current?.let { add(it) }
            (capes ?: emptyList()).filter { it.id != current?.id }.forEach { add(it) }
        }
            .map { OwnedCape(provider, it.id, it.name, it.id == current?.id, it.texture) }
    }

    fun loaded(): Boolean = capes != null

    /**
     * Example: loaded at 10000 ms, a call at 50000 ms sees 40000 < 60000 and returns; a call at
     * 75000 ms refetches. The loading flag stops overlapping fetches until the main-thread
     * completion clears it.
     */
    fun refreshIfStale() {
        val access = cachedAccess ?: return
        if (loading || !signedIn()) return
        if (capes != null && System.currentTimeMillis() - loadedAt < REFRESH_MS) return
        val gen = generation
        loading = true
        // Fetch the outfits through Cosmetica's async API, then rebuild the list on the main thread.
        runCatching { request(access) { access.ownOutfits.invoke(it) } }
            .getOrElse { CompletableFuture<Any?>().apply { completeExceptionally(it) } }
            .whenComplete { result, error ->
                ClientPlatform.runOnMain {
                    if (gen != generation) {
                        loading = false
                        CapeOrder.changed()
                        return@runOnMain
                    }
                    if (error == null && result is List<*>) {
                        // Each outfit is converted on its own, so one bad outfit is dropped rather
                        // than failing the list; duplicate ids keep their first entry.
                        capes = result.mapNotNull { runCatching { capeOf(access, it) }.getOrNull() }.distinctBy { it.id }
                        failed = false
                    } else {
                        // A non-list result also lands here with a null error; unwrap strips the
                        // wrapper exceptions before logging.
                        logger.warn("Could not load your Cosmetica outfits", unwrap(error))
                        failed = true
                    }
                    // Stamped on failure too, but the staleness check tests capes first, so a
                    // failure with no earlier list retries on the very next call.
                    loadedAt = System.currentTimeMillis()
                    loading = false
                    CapeOrder.changed()
                }
            }
    }

    override suspend fun equip(id: String): Result<Unit> = setCloak(id)

    /**
     * Passing null makes setCloak clear the cloak on the active outfit.
     */
    override suspend fun unequip(): Result<Unit> = setCloak(null)

    /** Re-saves the active outfit with its cloak swapped. A null id clears it. */
    private suspend fun setCloak(id: String?): Result<Unit> {
        val access = cachedAccess ?: return Result.failure(IllegalStateException(SIGNED_OUT))
        if (!signedIn()) return Result.failure(IllegalStateException(SIGNED_OUT))
        // The outfit id comes from the local cosmetics, so with no active outfit there is nothing
        // to modify and NO_OUTFIT is reported.
        val cosmetics = ownCosmetics(access)
            ?: return Result.failure(IllegalStateException(NO_OUTFIT))
        val outfitId = (access.outfitId.invoke(cosmetics) as Optional<*>).orElse(null) as? String
            ?: return Result.failure(IllegalStateException(NO_OUTFIT))
        return runCatching {
            // A fresh DTO carrying only the cloak, set reflectively, so a null id is passed
            // through as a null argument.
            val dto = access.createDto.getConstructor().newInstance()
            access.setCloak.invoke(dto, id)
            // Suspends until the save settles; the future's value is the saved outfit handed to
            // updateOwn below.
            awaitFuture(request(access) { access.modify.invoke(it, outfitId, dto) })
        }.fold(
            onSuccess = { modified ->
                // Adopt the saved outfit so entities redraw with the new cape, and clear stale textures.
                ClientPlatform.runOnMain {
                    // Only logged, since the save has already succeeded and the caller still gets
                    // success.
                    runCatching { access.updateOwn.invoke(null, modified) }
                        .onFailure { logger.warn("Could not refresh your Cosmetica cape", unwrap(it)) }
                    CapeResolver.invalidate()
                    CapeOrder.changed()
                }
                Result.success(Unit)
            },
            onFailure = {
                logger.warn("Could not change your Cosmetica cape", unwrap(it))
                Result.failure(IllegalStateException(CHANGE_FAILED, it))
            },
        )
    }

    /** Runs an outfits API call through Cosmetica's async request. */
    private fun request(access: Access, call: (Any) -> Any?): CompletableFuture<Any?> {
        // Static call giving the outfits client; requestAsync hands it to the Function, and
        // requireNotNull fails the future if null arrives instead.
        val api = access.outfits.invoke(null)
        return access.requestAsync.invoke(api, Function<Any?, Any?> { requireNotNull(it).let(call) }) as CompletableFuture<Any?>
    }

    /** Suspends until [future] settles, resuming with its value or its error. */
    private suspend fun awaitFuture(future: CompletableFuture<Any?>): Any? =
        suspendCancellableCoroutine { cont ->
            future.whenComplete { value, error ->
                if (error != null) cont.resumeWithException(error) else cont.resume(value)
            }
        }

    /**
     * May run on any thread the mod calls back on; resetting capes and loadedAt makes the next
     * refreshIfStale fetch at once.
     */
    private fun onAuthChanged() {
        ClientPlatform.runOnMain {
            generation++
            capes = null
            loadedAt = 0L
            failed = false
            CapeResolver.invalidate()
            CapeOrder.changed()
        }
    }

    /** Cosmetics of whoever a [CapeTarget] renders: tracked entity data first, then the
     *  local manager for the local player. */
    private fun cosmeticsOf(access: Access, target: CapeTarget): Any? {
        // Tracked entity data wins even for the local player; the local manager is only a
        // fallback.
        entityCosmetics(access, target.id)?.let { return it }
        return if (target.local) ownCosmetics(access) else null
    }

    private fun ownCosmetics(access: Access): Any? = (access.selfCosmetics.invoke(null) as Optional<*>).orElse(null)

    /** What's actually worn - the cloak on the active outfit - whether or not it came from
     *  the outfit fetch, so it can be marked equipped and listed first. */
    private fun wornCape(access: Access): Cape? {
        val fail = "Could not read your Cosmetica cape"
        return runCatching {
            val cosmetics = ownCosmetics(access) ?: return null
            val cloak = (access.cloak.invoke(cosmetics) as Optional<*>).orElse(null) ?: return null
            // External cloaks are skipped, so owned neither lists them nor marks them equipped,
            // though capeFor still renders them.
            if (access.capeExternal.invoke(cloak) as Boolean) return null
            Cape(
                access.capeId.invoke(cloak) as String,
                access.capeName.invoke(cloak) as String,
                textureOf(access, cloak),
            )
        }.getOrElse {
            // Unlike capeOf failures, which refreshIfStale drops per outfit, a failure here breaks
            // the hook.
            hook.fail(fail, it)
            null
        }
    }

    /**
     * An outfit without a cloak yields null and is dropped by mapNotNull; fromAPI turns the
     * outfit's cloak into the image cosmetic type so the same getters apply.
     */
    private fun capeOf(access: Access, outfit: Any?): Cape? {
        val cloak = access.outfitCloak.invoke(outfit) ?: return null
        val image = access.fromApi.invoke(null, cloak) ?: return null
        return Cape(
            access.capeId.invoke(image) as String,
            access.capeName.invoke(image) as String,
            textureOf(access, image),
        )
    }

    /**
     * Reads the location field of the cape's image; any value that is not a class_2960 gives null.
     */
    private fun textureOf(access: Access, cloak: Any): class_2960? =
        access.texture.get(access.capeImage.invoke(cloak)) as? class_2960

    /** Cosmetics tracked for the loaded player with this UUID; null when no such player is in the world. */
    private fun entityCosmetics(access: Access, id: UUID): Any? {
        val lookup = access.entityCosmetics ?: return null
        // Null when there is no current world or no player with that UUID in it.
        val player = class_310.method_1551().field_1687?.method_18470(id) ?: return null
        return (lookup.invoke(null, player) as Optional<*>).orElse(null)
    }

    /**
     * A null from Reflect.find becomes an IllegalStateException naming the class, caught by the
     * runCatching in cachedAccess.
     */
    private fun load(name: String): Class<*> = checkNotNull(Reflect.find(name)) { "Cosmetica has no $name" }

    private fun entityLookup(cosmeticsClass: Class<*>): Method =
        cosmeticsClass.getMethod("getCosmetics", class_1309::class.java)

    private fun unwrap(error: Throwable?): Throwable? {
        var t = error
        // Example: CompletionException wrapping InvocationTargetException wrapping IOException
        // returns the IOException; a wrapper with no cause stops the loop and is returned itself.
        while (t is CompletionException || t is InvocationTargetException) t = t?.cause ?: break
        return t
    }

    /** Every method/field reflection resolved for this cosmetica build, grouped in the order
     *  the bridge reaches for them. */
    private class Access(
        val authenticated: Method,
        val outfits: Method,
        val requestAsync: Method,

        val selfCosmetics: Method,
        val entityCosmetics: Method?,
        val cloak: Method,
        val outfitId: Method,

        val capeImage: Method,
        val capeId: Method,
        val capeName: Method,
        val capeExternal: Method,
        val texture: Field,
        val fromApi: Method,

        val ownOutfits: Method,
        val modify: Method,
        val createDto: Class<*>,
        val setCloak: Method,
        val outfitCloak: Method,
        val updateOwn: Method,
    )

    /**
     * Minimum age, in milliseconds, before refreshIfStale refetches an existing list.
     */
    private const val REFRESH_MS = 60_000L
    /**
     * User-facing failure messages returned inside Result.failure from setCloak.
     */
    private const val NO_OUTFIT = "Wear an outfit in Cosmetica first, then pick a cape."
    private const val SIGNED_OUT = "Sign in to Cosmetica to change your cape."
    private const val CHANGE_FAILED = "Couldn't change your Cosmetica cape. Try again in a moment."
}
