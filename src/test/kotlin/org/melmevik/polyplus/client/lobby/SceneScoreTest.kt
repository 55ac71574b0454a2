package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.lobby.LobbySceneScore.Rejection

class SceneScoreTest {
    /** Every cell of the survey is [kind], one block below the player's feet; [roof] blocks overhead. */
    private fun survey(kind: Byte, roof: Int = 0) = LobbySurvey(BlockPos(0, 64, 0), -64).apply {
        for (i in 0 until LobbySurvey.CELLS) {
            this.kind[i] = kind
            ground[i] = 63
            top[i] = 63 + roof
            block[i] = i % 20
        }
    }

    @Test
    fun `an open varied field is accepted at the nearest candidate cell`() {
        val verdict = LobbySceneScore.judge(survey(LobbySurvey.NATURAL))
        assertNull(verdict.rejection)
        // Flat 30 + sky 15 + variety 20, less 0.2 a cell of walking: candidates step by 3 from
        // -20, so the nearest is cell (1, 1), two blocks a cell from the player.
        assertEquals(64.6, verdict.score, 1e-9)
        assertEquals(listOf(2, 64, 2), verdict.anchor!!.let { listOf(it.x, it.y, it.z) })
        assertEquals(196, verdict.options.size)
    }

    @Test
    fun `a survey with no good cell reports why`() {
        assertEquals(Rejection.CEILING, LobbySceneScore.judge(survey(LobbySurvey.NATURAL, roof = 5)).rejection)
        assertEquals(Rejection.VOID, LobbySceneScore.judge(survey(LobbySurvey.VOID)).rejection)
        // The player's own cell speaks first: standing in water, the reason is the water.
        assertEquals(Rejection.FLOODED, LobbySceneScore.judge(survey(LobbySurvey.WATER)).rejection)
        // Nothing loaded gives no candidate at all, so the fallback says there was no room.
        assertEquals(Rejection.SMALL, LobbySceneScore.judge(survey(LobbySurvey.UNLOADED)).rejection)
    }
}
