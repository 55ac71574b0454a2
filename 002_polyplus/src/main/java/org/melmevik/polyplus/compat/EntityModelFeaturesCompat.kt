/*
 * Connects to the Entity Model Features animation API by reflection, and only when that mod is
 * present. The API class and each method are looked up lazily, at most once. Every lookup or call
 * failure is passed to one shared ReflectiveHook, and once that hook reports broken, register and
 * animatesRoot do nothing. register gives the mod a pause condition built on holdsOwnPose.
 * animatesRoot asks the mod whether a model is animated, then overrides that answer when the
 * entity being rendered holds its own pose.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import java.util.function.Function
import net.minecraft.world.entity.Entity
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.lobby.LobbyHerobrine

object EntityModelFeaturesCompat {
    private const val API_CLASS = "traben.entity_model_features.EMFAnimationApi"
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/EntityModelFeaturesCompat"))
    /**
     * This is null both when the mod is absent and when its class cannot load, so every find call
     * then returns null.
     */
    private val api by lazy {
        if (!Mods.entityModelFeatures) null
        else try {
            Class.forName(API_CLASS)
        } catch (e: Throwable) {
            hook.fail("Entity Model Features has no animation API; emotes may be overridden by its animations", e)
            null
        }
    }
    /**
     * A lazy null result is cached too, so a missing method is looked up and reported only once.
     */
    private val animatedCheck by lazy { find("isModelAnimatedByEMF", 1) }
    private val currentEntity by lazy { find("getCurrentEntity", 0) }
    private var registered = false

    @JvmStatic
    fun register() {
        if (registered || hook.broken || !Mods.entityModelFeatures) return
        // This is set before the lookup, so a failed lookup or invoke is not retried on later
        // calls.
        registered = true
        val method = find("registerPauseCondition", 1) ?: return
        try {
            method.invoke(
                null,
                Function<Any?, Boolean> { entity -> holdsOwnPose(entity) }
            )
        } catch (e: Throwable) {
            hook.fail("Could not keep Entity Model Features animations off emoting players", e)
        }
    }

    /**
     * Whether Entity Model Features should leave the entity's pose alone: an emoting player
     * or an entity shown as the [LobbyHerobrine].
     */
    @JvmStatic
    fun holdsOwnPose(entity: Any?): Boolean {
        if (entity is PlayerEmotesAccess && entity.`polyplus$emoteController`().isActive) return true
        return entity is Entity && LobbyHerobrine.shows(entity.id)
    }

    /**
     * Whether Entity Model Features animates the model, unless the entity currently being
     * rendered holds its own pose.
     */
    @JvmStatic
    fun animatesRoot(model: Any?): Boolean {
        if (model == null || hook.broken || !Mods.entityModelFeatures) return false
        val check = animatedCheck ?: return false
        return try {
            // Only a Boolean true counts; null or any other result means the model is not
            // animated.
            if (check.invoke(null, model) != true) return false
            // If currentEntity is missing or returns null, holdsOwnPose(null) is false, so the
            // mod's answer stands.
            !holdsOwnPose(currentEntity?.invoke(null))
        } catch (e: Throwable) {
            hook.fail("Could not read Entity Model Features model state; capes follow the PolyPlus root pose", e)
            false
        }
    }

    private fun find(name: String, parameters: Int): Method? {
        val type = api ?: return null
        return try {
            Reflect.methodByArity(type, name, parameters)
        } catch (e: Throwable) {
            hook.fail("Entity Model Features has no $name; its animations may override PolyPlus poses", e)
            null
        }
    }
}
