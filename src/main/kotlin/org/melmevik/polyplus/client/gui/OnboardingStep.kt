/*
 * lists the onboarding pages as single objects, except Mods and Guide, which carry the mod cards
 * or the guide they show.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.features.OnboardingFeatures

/** the steps of the onboarding flow */
internal sealed interface OnboardingStep {
    data object Accessibility : OnboardingStep
    data object Terms : OnboardingStep
    data object LookAndFeel : OnboardingStep
    data object Screens : OnboardingStep
    data object ModOrder : OnboardingStep
    data object Sprint : OnboardingStep
    /**
     * as data classes, two Mods or Guide steps are equal only when their card lists or guides are
     * equal.
     */
    data class Mods(val cards: List<OnboardingFeatures.ModCard>) : OnboardingStep
    data object BlockHighlight : OnboardingStep
    data object Watermark : OnboardingStep
    data object MotionBlur : OnboardingStep
    data class Guide(val guide: ModGuide) : OnboardingStep
    data object Done : OnboardingStep
}
