// Stand-in for Minecraft's team (host class, not rebuilt): who sees its members' name tags, and whether
// they see each other when invisible.
package net.minecraft.world.scores

abstract class Team {
    enum class Visibility {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM;

        /** Intermediary names of [ALWAYS] and [HIDE_FOR_OTHER_TEAMS], reached as `class_270.class_272`. */
        companion object {
            val field_1442 get() = ALWAYS
            val field_1444 get() = HIDE_FOR_OTHER_TEAMS
        }
    }

    abstract val nameTagVisibility: Visibility

    abstract fun canSeeFriendlyInvisibles(): Boolean

    /** Intermediary names of getNameTagVisibility and [canSeeFriendlyInvisibles]. */
    fun method_1201(): Visibility = nameTagVisibility
    fun method_1199(): Boolean = canSeeFriendlyInvisibles()

    companion object {
        /** Intermediary name of [Visibility], reached as `class_270.class_272`. */
        val class_272: Visibility.Companion get() = Visibility
    }
}
