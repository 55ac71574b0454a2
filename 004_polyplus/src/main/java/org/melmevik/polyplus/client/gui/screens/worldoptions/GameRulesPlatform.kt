package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_11134548
import net.minecraft.unmapped.C_28707399
import net.minecraft.unmapped.C_29144146
import net.minecraft.unmapped.C_49202226

internal object GameRulesPlatform {
    private const val REDUCED_DEBUG_INFO = "reducedDebugInfo"
    private const val REDUCED_DEBUG_ON: Byte = 22
    private const val REDUCED_DEBUG_OFF: Byte = 23

    private const val CATEGORY = "Game rules"

    /** Reads all boolean and integer game rules from the integrated server's first world, sorted by label. */
    fun read(): List<RuleEntry> {
        // Without a server there are no rules to show, so the list is empty rather than null.
        val server = Minecraft.m_20213497().m_37046522() ?: return emptyList()
        val rules = server.m_54705229(0).m_67440400().m_63981906()
        // Rules that are neither boolean nor integer are dropped by mapNotNull.
        return rules.m_03487659().mapNotNull { name ->
            if (rules.m_64527818(name, C_28707399.C_27959196.f_22540371)) {
                RuleEntry(name, name, CATEGORY, 0, true, rules.m_13095293(name), 0, 1)
            } else if (rules.m_64527818(name, C_28707399.C_27959196.f_27722064)) {
                // Integer rules get the whole Int range as bounds, so no clamping applies.
                RuleEntry(name, name, CATEGORY, 0, false, rules.m_40663927(name), Int.MIN_VALUE, Int.MAX_VALUE)
            } else {
                null
            }
        }.sortedBy { it.label }
    }

    /**
     * Applies the given values to the world rules on the server thread.
     * When `reducedDebugInfo` is among them, every player is also sent the matching entity status
     * so the change takes effect right away.
     */
    fun write(values: Map<String, Any>) {
        // Without a server the values are dropped silently.
        val server = Minecraft.m_20213497().m_37046522() ?: return
        server.m_78135006 {
            val rules = server.m_54705229(0).m_67440400().m_63981906()
            // Each value is stored as its string form, e.g. true becomes "true" and 5 becomes "5".
            values.forEach { (id, value) -> rules.m_96008584(id, value.toString()) }
            if (REDUCED_DEBUG_INFO in values) {
                // The rule is read back after the writes, so the status follows the stored value
                // rather than the raw input.
                val status = if (rules.m_13095293(REDUCED_DEBUG_INFO)) REDUCED_DEBUG_ON else REDUCED_DEBUG_OFF
                server.m_49852985().m_90939046().forEach { player ->
                    player.f_70275341.m_61088315(C_11134548(player, status))
                }
            }
        }
    }
}
