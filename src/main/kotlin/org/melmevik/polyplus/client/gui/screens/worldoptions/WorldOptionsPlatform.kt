/*
 * Builds the world options page's snapshot from the client and its integrated server, and sends
 * the user's changes back. snapshot decides whether the player owns the world and which tabs they
 * may see. It fills the owner-only fields (default and personal mode, cheats, game rules, LAN
 * state) only for the owner and leaves them null or empty otherwise. apply sends difficulty
 * requests over the connection as packets, then writes the rest directly to the integrated server,
 * which exists only in single player. available gates the page with the same owner-or-gamemaster
 * check.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.server.IntegratedServer
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundChangeDifficultyPacket
import net.minecraft.network.protocol.game.ServerboundLockDifficultyPacket
import net.minecraft.server.permissions.Permissions
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.GameType

object WorldOptionsPlatform {

    // Permission levels: 0 gamemaster, 1 owner.
    private const val GAMEMASTER = 0
    /**
     * hasPermission maps OWNER to the owner permission and any other value to the gamemaster
     * permission.
     */
    private const val OWNER = 1

    val available: Boolean
        get() {
            val mc = Minecraft.getInstance()
            val server = mc.singleplayerServer
            val player = mc.player ?: return false
            mc.level ?: return false // no world loaded
            // The singleplayer owner always qualifies. Anyone else, including on a remote server
            // where server is null, needs the gamemaster permission.
            if (server != null && isOwner(server, player)) return true
            return hasPermission(player, GAMEMASTER)
        }

    internal fun snapshot(): WorldOptionsSnapshot? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        val player = mc.player ?: return null
        val server = mc.singleplayerServer
        val owner = server != null && isOwner(server, player)

        val data = level.levelData
        // apply decodes this ordinal with Difficulty.values()[ordinal], so both sides depend on
        // the same enum order.
        val difficulty = level.difficulty.ordinal
        // A hardcore world counts as locked even when the lock flag is unset.
        val difficultyLocked = data.isDifficultyLocked || data.isHardcore
        val hardcore = data.isHardcore
        val demo = server?.isDemo ?: false

        // The owner gets the gamemaster tab even without the permission, but the owner tab needs
        // the owner permission even for the world's owner.
        val gamemasterTab = owner || hasPermission(player, GAMEMASTER)
        val ownerTab = hasPermission(player, OWNER)

        // These are ordinals that apply decodes with GameType.values(). They are null for everyone
        // but the owner.
        val defaultMode = if (owner) server?.worldData?.gameType?.ordinal else null
        val personalMode = if (owner) server?.personalGameMode?.ordinal else null
        val cheats = if (owner) server?.worldData?.isAllowCommands else null

        // Game rules and multiplayer state are only read for the owner.
        return WorldOptionsSnapshot(
            difficulty, difficultyLocked, hardcore, demo,
            owner, gamemasterTab, ownerTab,
            defaultMode, personalMode, cheats,
            if (owner) GameRulesPlatform.read() else emptyList(),
            if (owner && server != null) MultiplayerPlatform.state(server) else null,
            restrictionLines(),
        )
    }

    fun apply(changes: WorldOptionsChanges) {
        val mc = Minecraft.getInstance()
        val connection = mc.connection
        // The difficulty goes out as an ordinary client request and is dropped when there is no
        // connection.
        changes.difficulty?.let { ordinal ->
            connection?.send(ServerboundChangeDifficultyPacket(Difficulty.values()[ordinal]))
        }
        // Only locking is ever sent; a false lockDifficulty sends nothing.
        if (changes.lockDifficulty && connection != null) {
            connection.send(ServerboundLockDifficultyPacket(true))
        }

        // Everything below needs the integrated server, so on a remote server only the difficulty
        // packets above are sent.
        val server = mc.singleplayerServer ?: return
        changes.allowCommands?.let { on -> setCommands(server, on) }
        changes.defaultMode?.let { server.setWorldGameType(GameType.values()[it]) }
        changes.personalMode?.let { server.setPersonalGameType(GameType.values()[it]) }
        // GameRulesPlatform.write applies the rules on the server thread. An empty map skips the
        // call entirely.
        if (changes.rules.isNotEmpty()) GameRulesPlatform.write(changes.rules)
        // This runs even when no multiplayer field is set, because MultiplayerPlatform.apply skips
        // each null one.
        MultiplayerPlatform.apply(server, changes)
    }

    private fun setCommands(server: IntegratedServer, on: Boolean) {
        server.setWorldAllowCommands(on)
    }

    /**
     * The player's chat restriction lines followed by the allowed/denied status of each chat permission.
     * Null when there is no player or no chat abilities.
     */
    private fun restrictionLines(): List<String>? {
        val player: LocalPlayer = Minecraft.getInstance().player ?: return null
        val abilities = player.chatAbilities() ?: return null
        // Restriction texts come first, then one translated line per permission. For example,
        // send_messages allowed uses the key restrictions_screen.permission.send_messages.allowed.
        val restrictions = abilities.restrictions().map { it.display().string }.toList()
        val statuses = listOf(
            "send_messages" to abilities.canSendMessages(),
            "send_commands" to abilities.canSendCommands(),
            "receive_system_messages" to abilities.canReceiveSystemMessages(),
            "receive_player_messages" to abilities.canReceivePlayerMessages(),
        ).map { (id, allowed) ->
            Component.translatable("restrictions_screen.permission.$id.${if (allowed) "allowed" else "denied"}").string
        }
        return restrictions + statuses
    }

    private fun isOwner(server: IntegratedServer, player: Player): Boolean = server.isSingleplayerOwner(player.nameAndId())

    private fun hasPermission(player: Player, level: Int): Boolean = player.permissions().hasPermission(
        if (level == OWNER) Permissions.COMMANDS_OWNER else Permissions.COMMANDS_GAMEMASTER,
    )
}
