/*
 * Asks Wynntils about capes through reflection, without linking against it. The lazy access value
 * finds Wynntils' classes once and binds method handles to its cosmetics service and feature
 * manager. drawsCape and localCape then invoke those handles, each call going through the shared
 * ReflectiveHook with a fallback value. Once hook.broken is set, later calls return early. The
 * enabled state of Wynntils' cosmetics feature is cached for up to a second, so the per-frame cape
 * check rarely has to read it through reflection.
 */
package org.melmevik.polyplus.compat.capes

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles

import net.minecraft.class_2960
import net.minecraft.class_310

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook

/**
 * Asks Wynntils, through reflection, whether it draws its own cape on a player.
 */
object WynntilsCapes {
    // Read out once: the classes and their fields are fixed for as long as Wynntils is here. Found by
    // name through [Reflect], so nothing is resolved unless Wynntils is loaded.
    private val access: Access? by lazy {
        // Returning before any Reflect lookup keeps available() false and drawsCape false when
        // Wynntils is not loaded.
        if (!Mods.loaded("wynntils")) return@lazy null
        // A missing class, field or method here leaves access at the fallback null. Because the
        // lazy value is computed only once, that lookup is never retried, and every query then
        // answers false or null.
        hook.attempt("Wynntils changed, so PolyPlus may draw its 3D capes over Wynntils capes", null) {
            val services = Reflect.find("com.wynntils.core.components.Services")
                ?: error("Wynntils has no services")
            val managers = Reflect.find("com.wynntils.core.components.Managers")
                ?: error("Wynntils has no managers")
            val featureClass =
                Reflect.find("com.wynntils.features.embellishments.WynntilsCosmeticsFeature")
                    ?: error("Wynntils has no cosmetics feature")
            val baseFeature =
                Reflect.find("com.wynntils.core.consumers.features.Feature")
                    ?: error("Wynntils has no features")

            // Both fields are static, so they are read with a null receiver; the objects they hold
            // become the receivers bound below.
            val cosmetics = services.getField("Cosmetics").get(null)
            val features = managers.getField("Feature").get(null)

            val lookup = MethodHandles.publicLookup()
            Access(
                // Bound up front, so a call is a single invocation with no lookup done per frame.
                shouldRenderCape = lookup
                    .unreflect(Reflect.methodByArity(cosmetics.javaClass, "shouldRenderCape", 2))
                    .bindTo(cosmetics),
                capeTexture = lookup
                    .unreflect(Reflect.methodByArity(cosmetics.javaClass, "getCapeTexture", 1))
                    .bindTo(cosmetics),
                featureInstance = lookup
                    .unreflect(features.javaClass.getMethod("getFeatureInstance", Class::class.java))
                    .bindTo(features),
                feature = featureClass,
                featureEnabled = lookup.unreflect(baseFeature.getMethod("isEnabled")),
            )
        }
    }

    /**
     * Every handle is already bound to its receiver except featureEnabled, which stays unbound and
     * takes the feature instance that featureInstance returns at call time.
     */
    private class Access(
        val shouldRenderCape: MethodHandle,
        val capeTexture: MethodHandle,
        val featureInstance: MethodHandle,
        val feature: Class<*>,
        val featureEnabled: MethodHandle,
    )

    /**
     * Shared by every query: when it reports broken, available() turns false and drawsCape stops
     * calling into Wynntils.
     */
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/WynntilsCapes"))

    /** Wynntils is present and no face of it has broken. */
    fun available(): Boolean = (access != null) && !hook.broken

    /**
     * Whether Wynntils will draw the cape on `player`. `false` if Wynntils has nothing to say, which
     * leaves the cape free to us.
     */
    @JvmStatic
    fun drawsCape(player: Any): Boolean {
        val a = access ?: return false
        // With Wynntils' cosmetics feature off there is no Wynntils cape to mind.
        if (hook.broken || class_310.method_1551().field_1724 == null || !featureOn(a)) return false
        return hook.attempt("Could not ask Wynntils about a cape", false) {
            a.shouldRenderCape.invoke(player, false) as Boolean
        }
    }

    /** The local player's Wynntils cape texture, or `null` when Wynntils draws none. */
    fun localCape(): class_2960? {
        val local = class_310.method_1551().field_1724 ?: return null
        val a = access ?: return null
        // Going through drawsCape means the texture is read only after the feature gate and the
        // per-player check both say Wynntils draws here.
        return if (drawsCape(local)) hook.attempt("Could not read your Wynntils cape", null) {
            a.capeTexture.invoke(local) as class_2960
        } else null // Wynntils draws no cape on us.
    }

    // Whether Wynntils' cosmetics feature is enabled, re-read at most once per [FEATURE_REFRESH_NANOS].
    @Volatile private var featureCheckedAt = 0L

    @Volatile private var featureChecked = false

    @Volatile private var featureOn = false

    /**
     * With a one-second refresh, a call 0.4 s after the last read returns the cached flag, while a
     * call 1.2 s after asks Wynntils again. featureChecked forces the first call to read, whatever
     * the starting featureCheckedAt of 0 would suggest.
     */
    private fun featureOn(a: Access): Boolean {
        val now = System.nanoTime()
        if (featureChecked && now - featureCheckedAt < FEATURE_REFRESH_NANOS) return featureOn
        // Any exception here, a non-Boolean result included, counts as the feature being off and
        // leaves the hook untouched.
        featureOn = runCatching {
            a.featureEnabled.invoke(a.featureInstance.invoke(a.feature)) as Boolean
        }.getOrDefault(false)
        featureCheckedAt = now
        featureChecked = true
        return featureOn
    }

    private const val FEATURE_REFRESH_NANOS = 1_000_000_000L
}
