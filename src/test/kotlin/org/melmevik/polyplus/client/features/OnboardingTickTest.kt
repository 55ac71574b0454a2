/*
 * Checks that choices made during onboarding are written into other mods' configs on client ticks
 * once onboarding is complete. Each step has an applied flag in PolyPlusConfig that is set only
 * after its write succeeds, and pending options wait per mod id until a config for that id exists.
 * The three config objects here register trees under the ids and option names that the ticks look
 * for.
 */
package org.melmevik.polyplus.client.features

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

class OnboardingTickTest {
    /** Other mods' configs as their OneConfig trees register them. */
    object PolySprint : Config("polysprint.json", "PolySprint", Category.OTHER) {
        @Include var toggleSprint = false
    }

    object PolyBlur : Config("polyblur.json", "PolyBlur", Category.OTHER) {
        @Include var enabled = false
    }

    object Mount : Config("mountopacity.json", "Mount Opacity", Category.OTHER) {
        @Include var opacity = 100
    }

    private fun tick() {
        // The client is started once per run; later calls only tick.
        if (!PolyPlusClient.initialized) KnotClient.start()
        Minecraft.getInstance().tick()
    }

    @Test
    fun `finished onboarding's sprint choice reaches PolySprint on the next tick, once`() {
        PolyPlusConfig.onboardingToggleSprint = true
        PolyPlusConfig.onboardingSprintApplied = false
        // The choice is set and its applied flag cleared, and completion lets the tick run the
        // step.
        PolyPlusConfig.onboardingCompleted = true
        PolySprint.toggleSprint = false
        tick()
        assertTrue(PolySprint.toggleSprint)
        assertTrue(PolyPlusConfig.onboardingSprintApplied)
        // With the flag now set, resetting the field shows that the next tick does not write
        // again.
        PolySprint.toggleSprint = false
        tick()
        assertFalse(PolySprint.toggleSprint)
    }

    @Test
    fun `a mod step that cannot write is retried, and pending options wait for their mod`() {
        PolyPlusConfig.onboardingCompleted = true
        PolyPlusConfig.onboardingMotionBlur = true
        PolyPlusConfig.onboardingPolyBlurApplied = false
        // Worked case: mountopacity has a config here, so its 40.0 is written as the Int 40 and
        // the entry is removed, while lambdabettergrass has none and stays pending.
        PolyPlusConfig.onboardingPendingModOptions = mutableMapOf(
            "mountopacity" to mutableMapOf<String, Any>("opacity" to 40.0),
            "lambdabettergrass" to mutableMapOf<String, Any>("mode" to "fancy"),
        )
        // Both fields start away from their target values so that any write shows up.
        PolyBlur.enabled = false
        Mount.opacity = 100
        tick()
        // PolyBlur's tree has no mode option: nothing is marked, the step runs again.
        assertFalse(PolyPlusConfig.onboardingPolyBlurApplied)
        assertEquals(40, Mount.opacity)
        assertEquals(setOf("lambdabettergrass"), PolyPlusConfig.onboardingPendingModOptions.keys)
    }
}
