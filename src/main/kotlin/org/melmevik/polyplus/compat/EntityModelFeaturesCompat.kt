/*
 * Keeps PolyPlus's emote and lobby poses in step with Entity Model Features through reflection on
 * its animation API and state class. register installs holdsOwnPose as a pause condition once.
 * animatesRoot asks EMF whether a model is animated and then excludes entities holding a PolyPlus
 * pose. inMenu sets the static isInGui flag for the length of a render. Lookups are lazy, and the
 * menu flag reports to its own menuHook, so a failure there leaves the animation hooks usable and
 * the reverse.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.function.Function
import net.minecraft.class_1297
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.lobby.LobbyHerobrine

/**
 * Keeps Entity Model Features animations off players that are holding one of PolyPlus's own
 * poses, and marks player previews as menu renders for it.
 *
 * All EMF access is reflection by name, so PolyPlus works with or without EMF installed.
 */
object EntityModelFeaturesCompat {
    private const val API_CLASS = "traben.entity_model_features.EMFAnimationApi"
    private const val STATE_CLASS = "traben.entity_model_features.models.animation.state.EMFState"
    private const val MENU_FAILURE = "Could not mark player previews as menu renders for Entity Model Features; they may copy your in-world animations"

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/EntityModelFeaturesCompat"))

    /** `EMFState.isInGui`, resolved once. */
    private val menuFlag: Field? by lazy {
        // menuHook is declared below, but this lazy body runs only after the object is
        // initialized, so it is already set.
        if (!Mods.entityModelFeatures) null else try {
            Class.forName(STATE_CLASS).getField("isInGui")
        } catch (error: Throwable) {
            menuHook.fail(MENU_FAILURE, error)
            null
        }
    }

    private val menuHook = ReflectiveHook(LogManager.getLogger("PolyPlus/EntityModelFeaturesCompat"))

    private val api: Class<*>? by lazy {
        if (!Mods.entityModelFeatures) null else try {
            Class.forName(API_CLASS)
        } catch (error: Throwable) {
            hook.fail("Entity Model Features has no animation API; emotes may be overridden by its animations", error)
            null
        }
    }

    /** Resolved on first use; null when EMF doesn't offer them. */
    private val animatedCheck by lazy { find("isModelAnimatedByEMF", 1) }
    private val currentEntity by lazy { find("getCurrentEntity", 0) }

    private var registered = false

    /**
     * Installs the pause condition once, so EMF leaves players holding their own pose alone.
     */
    @JvmStatic
    fun register() {
        if (registered || hook.broken || !Mods.entityModelFeatures) return
        // Set before the lookup, so a missing registerPauseCondition or a failed invoke is not
        // retried on later calls.
        registered = true
        val register = find("registerPauseCondition", 1) ?: return
        try {
            // A plain java.util.function.Function needs no EMF type to build, so it can be handed
            // to the reflected method; it answers with holdsOwnPose for each argument.
            val condition = Function<Any?, Boolean> { holdsOwnPose(it) }
            register.invoke(null, condition)
        } catch (error: Throwable) {
            hook.fail("Could not keep Entity Model Features animations off emoting players", error)
        }
    }

    /**
     * Whether [entity] is holding one of PolyPlus's own poses: an active emote, or a lobby
     * Herobrine that is being shown.
     */
    @JvmStatic
    fun holdsOwnPose(entity: Any?): Boolean {
        // An active emote answers first. Otherwise an entity counts only when LobbyHerobrine.shows
        // accepts its method_5628 value, and non-entities give false.
        if (entity is PlayerEmotesAccess && entity.`polyplus$emoteController`().isActive) return true
        return entity is class_1297 && LobbyHerobrine.shows(entity.method_5628())
    }

    /**
     * Whether EMF animates [model] for an entity that isn't holding a PolyPlus pose.
     */
    @JvmStatic
    fun animatesRoot(model: Any?): Boolean {
        if (model == null || hook.broken || !Mods.entityModelFeatures) return false
        val check = animatedCheck ?: return false
        return try {
            // Only a Boolean true from the check continues. If the current entity's emote
            // controller is active, the result is false. If getCurrentEntity is unavailable,
            // holdsOwnPose(null) is false, so the result is true.
            if (check.invoke(null, model) != true) return false
            val current = currentEntity
            !holdsOwnPose(current?.invoke(null))
        } catch (error: Throwable) {
            hook.fail("Could not read Entity Model Features model state; capes follow the PolyPlus root pose", error)
            false
        }
    }

    /**
     * Sets EMF's `isInGui` flag while [render] runs and restores its previous value afterwards.
     */
    fun <T> inMenu(render: () -> T): T {
        val flag = menuFlag
        if (flag == null || menuHook.broken) return render()
        // The read comes before the write, so previous is the value from before this call. With
        // nesting, an inner call reads true and restores true, and the outer one restores the
        // original false.
        val previous = try {
            flag.getBoolean(null).also { flag.setBoolean(null, true) }
        } catch (error: Throwable) {
            menuHook.fail(MENU_FAILURE, error)
            // If the flag can't be read or set, render still runs exactly once, without the flag.
            return render()
        }
        return try {
            render()
        } finally {
            // Restoring sits in finally, so an exception from render still resets the flag. A
            // failed restore is reported but replaces neither render's result nor its exception.
            try {
                flag.setBoolean(null, previous)
            } catch (error: Throwable) {
                menuHook.fail(MENU_FAILURE, error)
            }
        }
    }

    private fun find(name: String, parameters: Int): Method? {
        // A null api, from a missing mod or a failed class lookup, makes every method absent
        // without reporting again.
        val api = api ?: return null
        return try {
            // Matches by name and parameter count only. animatedCheck and currentEntity cache what
            // this returns through their lazy delegates.
            Reflect.methodByArity(api, name, parameters)
        } catch (error: Throwable) {
            hook.fail("Entity Model Features has no $name; its animations may override PolyPlus poses", error)
            null
        }
    }
}
