package org.melmevik.polyplus.compat

import dynamic_fps.impl.DynamicFPSMod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.mixin.compat.dynamicfps.MixinDynamicFPSMod
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** C5: Dynamic FPS's render checks, wrapped by MixinDynamicFPSMod, are held off while an animation runs and let go after it. */
class DynamicFpsCompatTest {
    private fun check(handler: String): CallbackInfoReturnable<Boolean> = CallbackInfoReturnable<Boolean>(handler, true).also {
        MixinDynamicFPSMod::class.java.getDeclaredMethod(handler, CallbackInfoReturnable::class.java).apply { isAccessible = true }.invoke(null, it)
    }

    @Test
    fun `Dynamic FPS counts as disabled while an animation runs and is told when it ends`() {
        // The screen an earlier test left open holds the animations for a second once seen: let that pass first.
        check("polyplus\$trackAnimations")
        Thread.sleep(1_050)
        check("polyplus\$trackAnimations")
        val before = DynamicFPSMod.statusChanges
        AnimationActivity.hold(0.05)
        check("polyplus\$trackAnimations")
        assertTrue(DynamicFpsCompat.holding())
        assertEquals(true, check("polyplus\$holdDuringAnimations").returnValue)
        assertEquals(before + 1, DynamicFPSMod.statusChanges)

        Thread.sleep(100)
        check("polyplus\$trackAnimations")
        assertFalse(DynamicFpsCompat.holding())
        assertFalse(check("polyplus\$holdDuringAnimations").isCancelled)
        assertEquals(before + 2, DynamicFPSMod.statusChanges)
    }
}
