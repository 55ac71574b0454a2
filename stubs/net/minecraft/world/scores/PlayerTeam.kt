// Stand-in for Minecraft's player team (host class, not rebuilt): a named team, its members' names
// and whether their name tags show.
package net.minecraft.world.scores

class PlayerTeam(val name: String) : Team() {
    val players = LinkedHashSet<String>()

    var nameTagVisibility: Visibility = Visibility.ALWAYS
}
