/*
 * Checks LobbySurvey.surface over a hand-built column, with and without the request for ground,
 * and at the edges of the scan range.
 */
package org.melmevik.polyplus.client.lobby

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LobbySurveyTest {
    @Test
    fun `a column's surface is the first solid shape down, or decor unless ground is asked`() {
        // y 70..64: air, decor (grass), air, solid, solid ...
        val column = mapOf(69 to LobbySurvey.DECOR, 67 to LobbySurvey.SOLID, 66 to LobbySurvey.SOLID)
        // Any height missing from the map reads as air.
        val at = { y: Int -> column[y] ?: LobbySurvey.AIR }
        assertEquals(67, LobbySurvey.surface(70, 60, ground = true, at))
        assertEquals(69, LobbySurvey.surface(70, 60, ground = false, at))
        // The range's lower end, 67, is itself scanned, so the solid block there is found.
        assertEquals(67, LobbySurvey.surface(68, 67, ground = true, at))
        // Scanning 65 down to 60 meets only air, since the solid at 66 lies above the start, so
        // the answer is 59, one below the range.
        assertEquals(59, LobbySurvey.surface(65, 60, ground = true, at))
    }
}
