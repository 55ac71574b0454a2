// Stand-in for Minecraft's player team (host class, not rebuilt): a named team, its members' names,
// whether their name tags show and whether they see each other when invisible.
package net.minecraft.world.scores

class PlayerTeam(val name: String) : Team() {
    val players = LinkedHashSet<String>()

    override var nameTagVisibility: Visibility = Visibility.ALWAYS

    var seeFriendlyInvisibles = true

    override fun canSeeFriendlyInvisibles(): Boolean = seeFriendlyInvisibles
}
