package org.melmevik.polyplus.client.gui

import kotlinx.coroutines.runBlocking
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostForInvitesTest {
    @Test
    fun `hosting for friends without peer-to-peer stops the flow's hosting and shows why, inviting nobody`() {
        val flow = HostFlowState(lanChannel = true, onlineChannel = false, initialInvite = true)
        flow.invitees = setOf("friend")
        flow.hosting = true
        val sessions = mutableListOf<String>()
        var hosted = false
        runBlocking { hostForInvites(flow, { sessions += it }, object : Screen(Component.literal("")) {}) { hosted = true } }
        assertFalse(flow.hosting)
        assertEquals("Epic Online Services isn't available in this build", flow.hostError)
        assertFalse(hosted)
        assertTrue(sessions.isEmpty())
    }
}
