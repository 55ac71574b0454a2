/*
 * Runs at the end of every tick and applies one-time onboarding settings, each guarded by a config
 * flag. The two reset steps run whether or not onboarding is done. The remaining steps wait for
 * onboarding to be completed, then apply core settings, toggle sprint, motion blur and pending mod
 * options. The config is saved only when one of those later steps reports a change.
 */
package org.melmevik.polyplus.client.features

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusConfig

class OnboardingTickHandler : EventHandler<TickEvent.End>() {
    override fun getEventClass() = TickEvent.End::class.java

    @Suppress("RedundantIf")
    override fun handle(e: TickEvent.End): Boolean {
        // This handler never sets either of these two flags, so each call repeats every tick while
        // its flag stays false.
        if (!PolyPlusConfig.animatiumItemPositionReset) {
            OnboardingFeatures.resetAnimatiumItemPosition()
        }
        if (!PolyPlusConfig.itemPhysicDefaultApplied) {
            OnboardingFeatures.disableItemPhysicByDefault()
        }

        if (PolyPlusConfig.onboardingCompleted) {
            var changed = false
            if (!PolyPlusConfig.onboardingFeaturesApplied) {
                OnboardingFeatures.applyCoreSettings()
                changed = true
            }
            // The sprint flag is set no matter what applyToggleSprint did, so it is attempted only
            // once.
            if (OnboardingFeatures.polySprintAvailable && !PolyPlusConfig.onboardingSprintApplied) {
                OnboardingFeatures.applyToggleSprint(PolyPlusConfig.onboardingToggleSprint)
                PolyPlusConfig.onboardingSprintApplied = true
                changed = true
            }
            if (OnboardingFeatures.polyBlurAvailable && !PolyPlusConfig.onboardingPolyBlurApplied) {
                // The blur flag is set only when applyMotionBlur returns true, so a failed attempt
                // is retried on the next tick.
                if (OnboardingFeatures.applyMotionBlur(
                        PolyPlusConfig.onboardingMotionBlurMode,
                        PolyPlusConfig.onboardingMotionBlur,
                    )
                ) {
                    PolyPlusConfig.onboardingPolyBlurApplied = true
                    changed = true
                }
            }
            if (OnboardingFeatures.applyPendingModOptions()) {
                changed = true
            }
            // Saving only on change avoids writing the config on every tick.
            if (changed) {
                PolyPlusConfig.save()
            }
        }

        return false
    }
}
