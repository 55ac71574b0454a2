package org.melmevik.polyplus.compat

import dynamic_fps.impl.DynamicFPSMod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.utils.AnimationActivity

/** Dynamic FPS's render checks, wrapped by MixinDynamicFPSMod, are held off while an animation runs and let go after it. */
class DynamicFpsCompatTest {
    @Test
    fun `Dynamic FPS counts as disabled while an animation runs and is told when it ends`() {
        // The screen an earlier test left open holds the animations for a second once seen: let that pass first.
        DynamicFPSMod.checkForRender()
        Thread.sleep(1_050)
        DynamicFPSMod.checkForRender()
        val before = DynamicFPSMod.statusChanges
        AnimationActivity.hold(0.05)
        DynamicFPSMod.checkForRender()
        assertTrue(DynamicFpsCompat.holding())
        assertTrue(DynamicFPSMod.isDisabled())
        assertEquals(before + 1, DynamicFPSMod.statusChanges)

        Thread.sleep(100)
        DynamicFPSMod.checkForRender()
        assertFalse(DynamicFpsCompat.holding())
        assertFalse(DynamicFPSMod.isDisabled())
        assertEquals(before + 2, DynamicFPSMod.statusChanges)
    }
}
