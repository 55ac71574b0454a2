// Stand-in for Entity Model Features' animation API (another mod, not served): other mods register
// conditions under which EMF leaves an entity's model unanimated, and ask whether EMF animates a model
// and which entity's model it is animating now. EMF animates the models its resource packs' .jem files
// describe, and this host reads none, so it animates no model, and no entity's outside a frame it draws.
package traben.entity_model_features

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Function

object EMFAnimationApi {
    /** The registered pause conditions: an entity that one answers true for keeps its model unanimated. */
    val pauseConditions = CopyOnWriteArrayList<Function<Any?, Boolean>>()

    @JvmStatic
    fun registerPauseCondition(condition: Function<Any?, Boolean>) {
        pauseConditions += condition
    }

    @JvmStatic
    fun isModelAnimatedByEMF(model: Any?): Boolean = false

    @JvmStatic
    fun getCurrentEntity(): Any? = null
}
