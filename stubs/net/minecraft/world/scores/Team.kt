// Stand-in for Minecraft's team (host class, not rebuilt): who sees its members' name tags.
package net.minecraft.world.scores

abstract class Team {
    enum class Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
}
