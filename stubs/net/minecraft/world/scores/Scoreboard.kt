// Stand-in for Minecraft's scoreboard (host class, not rebuilt): the teams, each player in one at
// most.
package net.minecraft.world.scores

class Scoreboard {
    private val teams = LinkedHashMap<String, PlayerTeam>()
    private val teamOf = HashMap<String, PlayerTeam>()

    fun getPlayerTeam(name: String): PlayerTeam? = teams[name]

    /** The team [player] is in, if any. */
    fun getPlayersTeam(player: String): PlayerTeam? = teamOf[player]

    fun addPlayerTeam(name: String): PlayerTeam {
        require(name !in teams) { "A team named '$name' already exists!" }
        return PlayerTeam(name).also { teams[name] = it }
    }

    fun addPlayerToTeam(player: String, team: PlayerTeam): Boolean {
        if (teamOf[player] === team) return false
        removePlayerFromTeam(player)
        teamOf[player] = team
        team.players.add(player)
        return true
    }

    fun removePlayerFromTeam(player: String): Boolean {
        val team = teamOf.remove(player) ?: return false
        team.players.remove(player)
        return true
    }
}
