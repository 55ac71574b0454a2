/*
 * Builds a WorldOptionsSnapshot from the world data, the game rules read by GameRulesPlatform and
 * the state from MultiplayerPlatform, and applies a WorldOptionsChanges back to the same places.
 * Both snapshot and apply return early (null or nothing) when m_37046522() yields no server. In
 * apply, most writes are wrapped in lambdas passed to server.m_78135006, and rules and multiplayer
 * settings are handed off last.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_57526564

/** Reads and writes the options of the running server's world. */
object WorldOptionsPlatform {

    /**
     * True only when both m_37046522() and f_26407825 are non-null; snapshot checks only the
     * first, so it can still return a value while this is false.
     */
    val available: Boolean
        get() {
            val minecraft = Minecraft.m_20213497()
            return minecraft.m_37046522() != null && minecraft.f_26407825 != null
        }

    fun snapshot(): WorldOptionsSnapshot? {
        val minecraft = Minecraft.m_20213497()
        val server = minecraft.m_37046522() ?: return null

        val worldData = server.m_54705229(0).m_67440400()
        val level = worldData.m_46472217()
        val integrated = server.m_31649936()

        // The second argument is true whenever the third is, since it ORs m_54777902 with
        // m_17333416; the last argument is always null.
        return WorldOptionsSnapshot(
            level.m_51872024(),
            worldData.m_17333416() || worldData.m_54777902(),
            worldData.m_54777902(),

            integrated,
            true,
            true,
            true,

            server.m_54705229(0).m_67440400().m_64376781()
                .m_96727339(),
            minecraft.f_17639899?.m_01999747()
                ?.m_96727339(),
            worldData.m_51405140(),

            GameRulesPlatform.read(),

            MultiplayerPlatform.state(server),
            null,
        )
    }

    fun apply(changes: WorldOptionsChanges) {
        val minecraft = Minecraft.m_20213497()
        val server = minecraft.m_37046522() ?: return
        // Read once up front; when it is null, a personalMode change is skipped without any error.
        val selfUuid = minecraft.f_28396371?.m_90846921()

        // Each nullable field is applied only when non-null, and lockDifficulty only when true, so
        // false does nothing here.
        changes.difficulty?.let { id ->
            val difficulty = C_57526564.m_64698342(id)
            // The client field is set directly, while the server call is deferred through
            // m_78135006.
            minecraft.f_58088711.f_01615796 = difficulty
            server.m_78135006 { server.m_92698909(difficulty) }
        }
        if (changes.lockDifficulty) {
            server.m_78135006 {
                server.m_54705229(0).m_67440400().m_32723573(true)
            }
            minecraft.f_26407825?.m_67440400()?.m_32723573(true)
        }
        changes.allowCommands?.let { enabled ->
            server.m_78135006 {
                server.m_54705229(0).m_67440400().m_00021375(enabled)
                // Turning commands off also passes false to m_74774286 on m_49852985(); turning
                // them on leaves that untouched.
                if (!enabled) server.m_49852985().m_74774286(false)
            }
        }

        changes.defaultMode?.let { id ->
            server.m_78135006 {
                server.m_64408846(C_06007608.C_36868821.m_02741293(id))
                server.m_54705229(0).m_67440400()
                    .m_62962660(C_06007608.C_36868821.m_02741293(id))
            }
        }
        changes.personalMode?.let { id ->
            server.m_78135006 {
                selfUuid?.let { uuid ->
                    server.m_49852985().m_26937057(uuid)
                        ?.m_51816941(C_06007608.C_36868821.m_02741293(id))
                }
            }
        }

        // MultiplayerPlatform.apply runs on every call that finds a server, even when no field
        // changed.
        if (changes.rules.isNotEmpty()) GameRulesPlatform.write(changes.rules)

        MultiplayerPlatform.apply(server, changes)
    }
}
